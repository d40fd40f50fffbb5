/*
 * Steps the board's items by hand with board.move() and board.refresh(), and follows item 0
 * through layer 4 of grid, which holds an item's index or -1. Tests change tiles and marks
 * directly to force a turn, a fall or a hit, then check frames, y, marks and remaining.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The board's items: hops, turns at holes and items, falling off and coming back, the walker and
 * hitting the player.
 */
public class SpriteManagerTest {

    @Test
    public void anItemHopsDownFromTheTopRowAndTurnsAtAHoleOrAnotherItem() {
        GameScreen screen = Phone.level(6);
        int col = markedCol(screen, 0);
        assertEquals(17, screen.board.items[0].frameIndex);
        moveUntil(screen, () -> screen.grid[col][1][4] == 0);
        assertEquals(-1, screen.grid[col][0][4]);
        // With the tile below set to 16, the item's frame leaves 17 while it stays on row 1.
        screen.grid[col][2][0] = 16;
        moveUntil(screen, () -> screen.board.items[0].frameIndex != 17);
        assertEquals(0, screen.grid[col][1][4]);
        screen.layoutGrid();
        screen.board.setStage(6);
        int top = markedCol(screen, 0);
        // After a fresh layout, marking the cell below with item 1 keeps item 0 on the top row.
        screen.grid[top][1][4] = 1;
        moveUntil(screen, () -> screen.board.items[0].frameIndex != 17);
        assertEquals(0, screen.grid[top][0][4]);
    }

    @Test
    public void anItemThatHopsOffTheBoardFallsUnderTheTilesAndComesBackOnTheTopRow() {
        GameScreen screen = Phone.level(6);
        int col = markedCol(screen, 0);
        // selected becomes 0 once item 0 leaves row 5; each move then lowers it by 6 until
        // selected is -1 again and a top-row cell is marked.
        moveUntil(screen, () -> screen.selected == 0);
        assertEquals(-1, screen.grid[col][5][4]);
        int y = screen.board.items[0].y;
        screen.board.move();
        assertEquals(y + 6, screen.board.items[0].y);
        moveUntil(screen, () -> screen.selected == -1);
        assertTrue(screen.board.items[0].y < 149);
        assertTrue(markedCol(screen, 0) >= 0);
    }

    @Test
    public void theWalkerTurnsAFinishedTileBack() {
        GameScreen screen = Phone.level(5);
        int col = markedCol(screen, 0);
        // On level 5, a tile at 5 is lowered by the walker and counts as remaining again.
        screen.grid[col][1][0] = 5;
        int remaining = screen.remaining;
        moveUntil(screen, () -> screen.grid[col][1][4] == 0);
        assertTrue(screen.grid[col][1][0] < 5);
        assertEquals(remaining + 1, screen.remaining);
    }

    @Test
    public void anItemOnThePlayersCellMakesThePlayerFall() {
        GameScreen screen = Phone.level(3);
        int col = markedCol(screen, 0);
        // A player one column beside the item leaves frame -1; the player on the item's column
        // gets frame 4.
        screen.cursorX = (short) (col == 0 ? 1 : col - 1);
        screen.cursorY = 0;
        screen.update();
        assertFalse(screen.board.collides());
        assertEquals(-1, screen.player.frameIndex);
        screen.cursorX = (short) col;
        screen.update();
        assertEquals(4, screen.player.frameIndex);
    }

    private static void moveUntil(GameScreen screen, java.util.function.BooleanSupplier done) {
        // The 500-step cap turns a condition that never holds into a failed assert instead of an
        // endless loop.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            screen.board.move();
            screen.board.refresh();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The column of the row's cell marked by item 0, or -1. */
    private static int markedCol(GameScreen screen, int row) {
        for (int col = 0; col < 5; col++) {
            if (screen.grid[col][row][4] == 0) {
                return col;
            }
        }
        return -1;
    }
}
