/*
 * Plays whole games through the running MIDlet. Each test sets up with Phone.startFresh,
 * Phone.continueAt or Phone.level, then presses keys or game actions and polls with Phone.waitFor.
 * It then asserts on the GameCanvas statics and on the GameScreen from Phone.game(). The continue
 * test shows that continueAt takes level, score, lives and next-life score, in that order. Tests
 * share static state (level, saved progress, the high-score tables, Connection's paid flag), so
 * every test begins with one of those setup calls. A purchase answers unpaid unless
 * Connection.pay() was called just before RIGHT_SOFT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The jobs of a game in play, from the main menu through the levels to the name entry, played
 * through the running MIDlet.
 */
public class PlayJobsTest {

    @Test
    public void newGameOpensLevelOneIntroThenPlay() {
        Phone.startFresh();
        Phone.pick("新游戏");
        // The intro counts as settled once screenState is 3 and pendingAction is back to -1; the
        // later tests wait on the same pair after a level is cleared.
        Phone.waitFor(() -> Phone.canvas.screenState == 3 && Phone.canvas.pendingAction == -1);
        assertEquals(1, GameCanvas.level);
        assertEquals(3, Phone.game().index);
        Phone.play();
        GameScreen game = Phone.game();
        assertEquals(5, game.lives);
        assertEquals(0, game.score);
        assertEquals(22, game.remaining);
        assertEquals(4, game.cursorX);
        assertEquals(5, game.cursorY);
    }

    @Test
    public void hopsRaiseTilesAndClearingTheBoardOpensTheNextIntro() {
        Phone.continueAt(1, 0, 5, 15000);
        Phone.play();
        GameScreen game = Phone.game();
        // LEFT from column 4 hops to column 3 on row 5 and raises that tile to 1. On level 1 that
        // finishes it, so remaining drops from 22 to 21 and the hop pays 10.
        Phone.pressAction(Canvas.LEFT);
        Phone.waitIdle();
        assertEquals(3, game.cursorX);
        assertEquals(1, game.grid[3][5][0]);
        assertEquals(10, game.score);
        assertEquals(21, game.remaining);
        // Key '2' takes the cursor from row 5 to row 3 and adds 20, so the score goes from 10 to
        // 30.
        Phone.press('2');
        Phone.waitIdle();
        assertEquals(3, game.cursorY);
        assertEquals(30, game.score);
        // With only one tile left, RIGHT onto column 4 of row 3 clears the board and opens the
        // level 2 intro.
        game.remaining = 1;
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor(() -> Phone.canvas.screenState == 3 && Phone.canvas.pendingAction == -1);
        assertEquals(2, GameCanvas.level);
        assertEquals(2, Phone.game().index);
    }

    @Test
    public void textIntroShowsItsItemAndBannerIntroPlaysOnByItself() {
        // Level 8 opens on intro index 2 with the player sprite on frame 10, before any key is
        // pressed.
        Phone.continueAt(8, 0, 5, 15000);
        assertEquals(2, Phone.game().index);
        assertEquals(10, Phone.game().player.frameIndex);
        Phone.play();
        Phone.game().remaining = 1;
        // With remaining at 1, setting the tile left of the start to 7 makes the LEFT hop finish
        // it and clear level 8; the level 15 test sets 14 the same way.
        Phone.game().grid[3][5][0] = 7;
        Phone.pressAction(Canvas.LEFT);
        Phone.waitFor(() -> Phone.canvas.screenState == 3 && Phone.canvas.pendingAction == -1);
        assertEquals(9, GameCanvas.level);
        assertEquals(0, Phone.game().index);
        // Level 9's intro, index 0, goes on to screenState 0 with no further key.
        Phone.waitFor(() -> Phone.canvas.screenState == 0);
    }

    @Test
    public void boardItemsEnterOnTheTopRowAndHop() {
        Phone.continueAt(3, 0, 5, 15000);
        Phone.play();
        GameScreen game = Phone.game();
        assertEquals(1, game.board.items.length);
        // A marked cell below 5 means row 0, since markedCell returns row * 5 + col; after one
        // hop, the same column one row down gives start + 5.
        int start = markedCell(game);
        assertTrue(start >= 0 && start < 5);
        Phone.waitFor(() -> markedCell(game) != start);
        assertEquals(start + 5, markedCell(game));
    }

    @Test
    public void bubblePaysAndTurnsOnBonusMode() {
        GameScreen game = Phone.level(4);
        // bubbleTimer starts at 1 and LEFT is held through keyHeld and gameAction, so update() is
        // stepped by hand until the bubble shows while the player hops.
        game.bubbleTimer = 1;
        Phone.canvas.keyHeld = 1;
        Phone.canvas.gameAction = Canvas.LEFT;
        // The bubble appears while the player is in the air, so it cannot pay before the landing.
        while (!game.bubbleActive) {
            game.update();
        }
        assertEquals(98, game.player.frameIndex);
        game.targetCol = 3;
        game.targetRow = 5;
        // The expected 1020 is written as 1000 + 2 * 10; a plain hop on level 1 paid 10.
        Phone.hop(game, 0, Canvas.LEFT);
        assertEquals(1, game.mode);
        assertEquals(1000 + 2 * 10, game.score);
        assertTrue(game.flip);
    }

    @Test
    public void fallingOffTheBoardCostsALifeAndTheLastOneEndsTheGame() {
        Phone.continueAt(1, 0, 2, 15000);
        Phone.play();
        GameScreen game = Phone.game();
        // With 2 lives, RIGHT from column 4 leaves the board. Frame 4, which the sprite test also
        // sees when an item hits the player, shows, one life goes, and the cursor stays on column
        // 4.
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor(() -> game.player.frameIndex == 4);
        Phone.waitIdle();
        assertEquals(1, game.lives);
        assertEquals(4, game.cursorX);
        // DOWN from row 5 leaves the board again; with the last life gone, dialog 2 opens.
        Phone.pressAction(Canvas.DOWN);
        Phone.waitFor(() -> Phone.canvas.dialogType == 2);
        assertEquals(0, game.lives);
    }

    @Test
    public void paidOffersAnswerUnpaidAndGoBackAsWritten() {
        Phone.startFresh();
        Phone.pick("排行榜");
        // The high-score entry opens dialog 1; RIGHT_SOFT, unpaid, closes it and the main menu
        // returns.
        Phone.waitFor(() -> Phone.canvas.dialogType == 1);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, Phone.canvas.dialogType);
        Phone.waitMenu();
        Phone.continueAt(2, 0, 1, 15000);
        Phone.play();
        // '#' on level 2 opens dialog 3; unpaid, it closes and play goes on at level 2 in
        // screenState 0.
        Phone.press('#');
        Phone.waitFor(() -> Phone.canvas.dialogType == 3);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, Phone.canvas.dialogType);
        assertEquals(0, Phone.canvas.screenState);
        assertEquals(2, GameCanvas.level);
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor(() -> Phone.canvas.dialogType == 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, Phone.canvas.dialogType);
        assertEquals(0, Phone.game().lives);
        // Dialog 2 is reopened by hand because the unpaid answer closed it; LEFT_SOFT from it
        // leads to the result screen, state 2.
        Phone.canvas.dialogType = 2;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.canvas.screenState == 2);
    }

    @Test
    public void boughtSkipAndReviveGoOnPlaying() {
        Phone.continueAt(2, 0, 1, 15000);
        Phone.play();
        Phone.press('#');
        Phone.waitFor(() -> Phone.canvas.dialogType == 3);
        // One pay() covers one purchase: this one moves level 2 on to 3.
        Connection.pay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.canvas.screenState == 3 && Phone.canvas.pendingAction == -1);
        assertEquals(3, GameCanvas.level);
        Phone.play();
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor(() -> Phone.canvas.dialogType == 2);
        // pay() also clears sent, so "TEST" below comes from this revive, which restores 5 lives
        // and returns to play.
        Connection.pay();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("TEST", Connection.sent);
        Phone.waitIdle();
        assertEquals(5, Phone.game().lives);
        assertEquals(0, Phone.canvas.screenState);
    }

    @Test
    public void pauseMenuResumesOrReturnsToTheMainMenuKeepingProgress() {
        // Each soft key waits for game.delay to reach 0. RIGHT_SOFT opens the pause menu and
        // LEFT_SOFT resumes. RIGHT_SOFT then reopens the menu, and a second RIGHT_SOFT leaves to
        // the main menu.
        Phone.continueAt(2, 700, 4, 15000);
        Phone.play();
        GameScreen game = Phone.game();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> game.menuOpen && game.delay == 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !game.menuOpen);
        Phone.waitFor(() -> game.delay == 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> game.delay == 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
        // Leaving keeps level 2 and score 700 as saved progress, and the menu's first line becomes
        // 继续游戏 (continue game).
        assertEquals(2, GameCanvas.savedLevel);
        assertEquals(700, GameCanvas.savedScore);
        assertEquals("继续游戏", Phone.splash().lines[0].toString());
    }

    @Test
    public void continueResumesTheSavedLevelScoreAndLives() {
        Phone.continueAt(5, 1234, 3, 30000);
        assertEquals(5, GameCanvas.level);
        Phone.play();
        assertEquals(1234, Phone.game().score);
        assertEquals(3, Phone.game().lives);
        assertEquals(30000, Phone.game().nextLifeScore);
    }

    @Test
    public void gameOverEntersTheInitialsOfAPlacingScore() {
        // With a score of 20000 on the last life, a fall opens dialog 2, and LEFT_SOFT declines it
        // so the result screen takes initials.
        Phone.continueAt(1, 20000, 1, 30000);
        Phone.play();
        Phone.pressAction(Canvas.RIGHT);
        Phone.waitFor(() -> Phone.canvas.dialogType == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.canvas.screenState == 2 && Phone.canvas.pendingAction == -1);
        waitEntry();
        // By multi-tap, '2' twice gives b, RIGHT moves to the next slot, and '3' gives d; the
        // stored name keeps four characters, padded with spaces.
        typeKey(Phone.LEFT_SOFT);
        typeKey('2');
        typeKey('2');
        typeKey(Phone.canvas.getKeyCode(Canvas.RIGHT));
        typeKey('3');
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
        assertEquals(20000, GameCanvas.highScores[0]);
        assertEquals("bd  ", GameCanvas.playerNames[0].toString());
        assertEquals(15000, GameCanvas.highScores[1]);
    }

    @Test
    public void clearingTheLastLevelShowsTheCongratulation() {
        Phone.continueAt(15, 50000, 3, 60000);
        Phone.play();
        // Clearing level 15 leads to the result screen with entry state 1 instead of a next intro,
        // and the table records the finish flag and level 15.
        Phone.game().remaining = 1;
        Phone.game().grid[3][5][0] = 14;
        Phone.pressAction(Canvas.LEFT);
        Phone.waitFor(() -> Phone.canvas.screenState == 2 && Phone.canvas.pendingAction == -1);
        assertEquals(1, (byte) (Byte) Phone.field(Phone.entry(), "state"));
        assertEquals(1, GameCanvas.highScoreFinished[0]);
        assertEquals(15, GameCanvas.highScoreLevels[0]);
    }

    @Test
    public void leavingDuringPlayOpensThePauseMenu() {
        Phone.continueAt(1, 0, 5, 15000);
        Phone.play();
        // Hiding and showing the canvas in the middle of play opens the pause menu.
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        assertTrue(Phone.game().menuOpen);
        assertTrue(Phone.canvas.resumed);
    }

    /**
     * Waits after each key, so the next key is not sent while delayTicks is still counting.
     */
    private static void typeKey(int key) {
        Phone.press(key);
        waitEntry();
    }

    /** Waits until the result screen takes keys again. */
    private static void waitEntry() {
        Phone.waitFor(() -> (Long) Phone.field(Phone.entry(), "delayTicks") == 0L);
    }

    /** The first cell, as row * 5 + col, that an item has marked; -1 if none. */
    private static int markedCell(GameScreen game) {
        // Scans column first, then row, so with several items the first hit need not be the lowest
        // row * 5 + col; the tests use this only with one item. Layer 4 is -1 where no item
        // stands.
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 6; row++) {
                if (game.grid[col][row][4] != -1) {
                    return row * 5 + col;
                }
            }
        }
        return -1;
    }
}
