/*
 * Drives GameScreen directly with the game loop stopped. Phone.level builds a screen at a level,
 * and Phone.hop holds a key until the player has taken off and then landed or fallen, so each
 * assertion reads the state one whole hop later. The tests check the grid, score, lives and
 * pendingAction after short, fixed sequences of hops from the level's start cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * GameScreen's rules: counting cells to the level clear, scoring, extra lives, bubbles and
 * falling.
 */
public class BoardRulesTest {

    @Test
    public void aCellCountsOnceItReachesTheLevelsTileAndTheLastOneClearsTheLevel() {
        // On level 2 a cell takes two visits: the first raises grid slot 0 to 1 without counting,
        // and the second raises it to 2 and lowers remaining.
        GameScreen screen = Phone.level(2);
        assertEquals(26, screen.remaining);
        Phone.hop(screen, 0, Canvas.LEFT);
        assertEquals(1, screen.grid[3][5][0]);
        assertEquals(26, screen.remaining);
        assertEquals(10, screen.score);
        // Hopping back and then left again makes the second visit to cell 3,5; the two hops
        // together add 30 points.
        Phone.hop(screen, 0, Canvas.RIGHT);
        Phone.hop(screen, 0, Canvas.LEFT);
        assertEquals(2, screen.grid[3][5][0]);
        assertEquals(25, screen.remaining);
        assertEquals(40, screen.score);
        Phone.hop(screen, 0, Canvas.RIGHT);
        Phone.hop(screen, 0, Canvas.LEFT);
        assertEquals(2, screen.grid[3][5][0]);
        assertEquals(24, screen.remaining);
        assertEquals(65, screen.score);
        assertEquals(-1, screen.pendingAction);
        // Forces the last cell: with remaining at 1 and cell 3,4 primed at 1, the up hop completes
        // it, remaining reaches 0 and pendingAction becomes 1.
        screen.remaining = 1;
        screen.grid[3][4][0] = 1;
        Phone.hop(screen, 0, Canvas.UP);
        assertEquals(0, screen.remaining);
        assertEquals(1, screen.pendingAction);
    }

    @Test
    public void twoCellHopsScoreTwiceAndPayTenOnAFinishedCell() {
        GameScreen screen = Phone.level(1);
        // Key '2' makes a two-cell hop that lands on row 3 and scores 20.
        Phone.hop(screen, '2', 0);
        assertEquals(3, screen.cursorY);
        assertEquals(20, screen.score);
        // The return with '8' scores 20 again, but landing on the finished cell with '2' pays only
        // 10.
        Phone.hop(screen, '8', 0);
        Phone.hop(screen, '2', 0);
        assertEquals(20 + 20 + 10, screen.score);
    }

    @Test
    public void everyFifteenThousandPointsGiveALifeUpToNineThenFiveThousandPoints() {
        GameScreen screen = Phone.level(1);
        // 14995 plus the hop's 10 crosses 15000, raising lives from five to six and the next
        // threshold to 30000.
        screen.score = 14995;
        Phone.hop(screen, 0, Canvas.LEFT);
        assertEquals(6, screen.lives);
        assertEquals(30000, screen.nextLifeScore);
        // With nine lives, crossing 30000 pays 5000 points instead of a life, and the threshold
        // still moves on by 15000.
        screen.lives = 9;
        screen.score = 29995;
        Phone.hop(screen, 0, Canvas.UP);
        assertEquals(9, screen.lives);
        assertEquals(30005 + 5000, screen.score);
        assertEquals(45000, screen.nextLifeScore);
    }

    @Test
    public void aBubblePaysMoreAfterATwoCellHopAndDoublesPointsUntilItsTimeRunsOut() {
        GameScreen screen = Phone.level(4);
        // Sets up a bubble on cell 2,5 by hand. The '4' hop reaches it: mode becomes 1, the bubble
        // is gone, and the score is 2000 plus the hop's 20 doubled.
        screen.bubbleActive = true;
        screen.targetCol = 2;
        screen.targetRow = 5;
        Phone.hop(screen, '4', 0);
        assertEquals(1, screen.mode);
        assertFalse(screen.bubbleActive);
        assertEquals(2000 + 2 * 20, screen.score);
        // Waits until the player takes keys again before the next hop.
        while (!screen.canMove) {
            screen.update();
        }
        Phone.hop(screen, 0, Canvas.UP);
        assertEquals(2040 + 2 * 10, screen.score);
        // Zeroing bubbleTimer ends mode 1 within a few updates; after that, a hop pays the plain
        // 10.
        screen.bubbleTimer = 0;
        while (screen.mode == 1) {
            screen.update();
        }
        Phone.hop(screen, 0, Canvas.RIGHT);
        assertEquals(2060 + 10, screen.score);
    }

    @Test
    public void landingOnAHoleOrOffTheBoardFallsShakesTheBoardAndCostsALife() {
        GameScreen screen = Phone.level(1);
        // The '4' hop after the step left ends in a fall: frameIndex 4, and onBoard turns false.
        Phone.hop(screen, 0, Canvas.LEFT);
        Phone.hop(screen, '4', 0);
        assertEquals(4, screen.player.frameIndex);
        assertFalse(screen.onBoard);
        while (!screen.shaking) {
            screen.update();
        }
        // Records a cell's x to check that one update moves it by shakeDir.
        short x = screen.grid[0][0][1];
        screen.update();
        assertEquals(x + screen.shakeDir, screen.grid[0][0][1]);
        // After the lost life the player is back at 4,5, cell 0,0's x is back at 32, and
        // pendingAction is 0.
        while (screen.lives == 5) {
            screen.update();
        }
        assertEquals(4, screen.cursorX);
        assertEquals(5, screen.cursorY);
        assertEquals(32, screen.grid[0][0][1]);
        assertTrue(screen.onBoard);
        assertEquals(0, screen.pendingAction);
        // With one life left the next fall ends the game: pendingAction becomes 2 and then dialog
        // type 2 shows. It is closed at the end so later tests start without it.
        screen.lives = 1;
        while (screen.pendingAction != -1) {
            screen.update();
        }
        Phone.hop(screen, 0, Canvas.RIGHT);
        while (screen.lives == 1) {
            screen.update();
        }
        assertEquals(2, screen.pendingAction);
        while (screen.pendingAction != -1) {
            screen.update();
        }
        assertEquals(2, Phone.canvas.dialogType);
        Phone.canvas.dialogType = -1;
    }
}
