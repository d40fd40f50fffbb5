/*
 * Moves the level's items over GameScreen's 5 by 6 grid. loadImages builds one animation per item
 * for the level, and setStage then gives each item its kind and places it on row 0. On every tick,
 * move counts each item down to its next hop, and refresh copies cell positions into sprite x, y.
 * collides tests the player against the items, and queueSprites hands the standing ones to the
 * screen. Grid slot 4 is shared state: an item writes its index there and sets it back to -1 when
 * it leaves. Falling items skip refresh, collision and queueing until enter puts them back.
 */
import javax.microedition.lcdui.Image;

/**
 * The board's items, up to three per level, each one of eight kinds. An item hops from cell to
 * cell and marks its cell with its index in grid slot 4; it turns at holes and at other items and
 * falls under the tiles when it hops off the board.
 */
public final class SpriteManager {

    private GameScreen screen;
    /**
     * Empty until loadImages runs, so every loop in this class does nothing before a level is
     * loaded; reset empties it again.
     */
    public SpriteAnimation[] items = new SpriteAnimation[0];
    /**
     * Per kind, the sprite's x, y relative to its cell's grid x, y.
     */
    public short[][] offsets = {{1, -8}, {1, -8}, {1, -8}, {1, -8}, {1, -8}, {3, -4}, {3, -4}, {1, -8}};
    /**
     * Frames on gobj.png as x, y, width, height, below the player's frames: eight per kind 0-4 (two
     * per direction), then two each for kinds 5, 6 and 7.
     */
    public short[] itemFrames = {
        0, 84, 16, 16, 16, 84, 16, 16, 32, 84, 16, 16, 48, 84, 16, 16, 64, 84, 16, 16, 80, 84, 16, 16, 96, 84, 16, 16, 112, 84, 16, 16,
        0, 100, 16, 16, 16, 100, 16, 16, 32, 100, 16, 16, 48, 100, 16, 16, 64, 100, 16, 16, 80, 100, 16, 16, 96, 100, 16, 16, 112, 100, 16, 16,
        0, 116, 16, 16, 16, 116, 16, 16, 32, 116, 16, 16, 48, 116, 16, 16, 64, 116, 16, 16, 80, 116, 16, 16, 96, 116, 16, 16, 112, 116, 16, 16,
        0, 132, 16, 16, 16, 132, 16, 16, 32, 132, 16, 16, 48, 132, 16, 16, 64, 132, 16, 16, 80, 132, 16, 16, 96, 132, 16, 16, 112, 132, 16, 16,
        0, 148, 16, 16, 16, 148, 16, 16, 32, 148, 16, 16, 48, 148, 16, 16, 64, 148, 16, 16, 80, 148, 16, 16, 96, 148, 16, 16, 112, 148, 16, 16,
        0, 164, 12, 12, 12, 164, 12, 12, 24, 164, 12, 12, 36, 164, 12, 12, 48, 164, 16, 16, 64, 164, 16, 16
    };
    /**
     * Animations as start, count, type, delay: 4k to 4k+3 face up, down, left and right for kinds
     * 0-4, then kind 5 (20), kind 7 (21) and kind 6 (22).
     */
    public short[] itemTable = {
        0, 2, 1, 200, 2, 2, 1, 200, 4, 2, 1, 200, 6, 2, 1, 200,
        8, 2, 1, 200, 10, 2, 1, 200, 12, 2, 1, 200, 14, 2, 1, 200,
        16, 2, 1, 200, 18, 2, 1, 200, 20, 2, 1, 200, 22, 2, 1, 200,
        24, 2, 1, 200, 26, 2, 1, 200, 28, 2, 1, 200, 30, 2, 1, 200,
        32, 2, 1, 200, 34, 2, 1, 200, 36, 2, 1, 200, 38, 2, 1, 200,
        40, 2, 1, 200, 44, 2, 1, 240, 42, 2, 1, 160
    };
    // Per kind, the hit box as x, y, width, height relative to the item.
    private short[][] hitBoxes = {{3, 8, 10, 8}, {3, 8, 10, 8}, {3, 8, 10, 8}, {3, 8, 10, 8}, {3, 8, 10, 8}, {1, 4, 10, 8}, {1, 4, 10, 8}, {3, 8, 10, 8}};
    // Per kind, its first animation in itemTable.
    private byte[] firstAnim = {0, 4, 8, 12, 16, 20, 22, 21};
    // Per kind, the ticks between hops.
    private short[] hopTicks = {18, 14, 16, 12, 20, 22, 10, 28};
    //每关的物体种类
    private byte[][] levelKinds = {{}, {}, {5}, {5}, {7}, {4}, {4, 5}, {2}, {0, 2}, {1, 7}, {3}, {6, 3}, {4, 7, 2}, {0, 1, 6}, {3, 6, 7}};
    // Cell steps for the directions up, down, left and right.
    private byte[] stepCol = {0, 0, -1, 1};
    private byte[] stepRow = {-1, 1, 0, 0};
    /**
     * Per-item state, indexed like items. There are three slots because no levelKinds row has more
     * than three entries.
     */
    private byte[] kinds = new byte[3];
    private byte[] cols = new byte[3];
    private byte[] rows = new byte[3];
    private byte[] dirs = new byte[3];
    /**
     * Ticks left before the next hop; hop and turn both reload it from hopTicks.
     */
    private short[] timers = new short[3];
    /**
     * True from the hop off the board until enter brings the item back.
     */
    private boolean[] falling = new boolean[3];

    public SpriteManager(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * level is 1-based: level 1 reads levelKinds[0], and both of the first two rows are empty, so
     * levels 1 and 2 get no items. All items share the one hitBoxes array by reference.
     */
    public void loadImages(int level, Image[] images) {
        items = new SpriteAnimation[levelKinds[level - 1].length];
        for (int i = 0; i < items.length; ++i) {
            items[i] = new SpriteAnimation(images, (short) 2);
            items[i].setFrameData(0, itemFrames);
            items[i].hitBoxes = hitBoxes;
        }
    }

    /**
     * Emptying items makes every loop here run zero times; screen.selected is cleared because hop
     * writes a falling item's index into it.
     */
    public void reset() {
        items = new SpriteAnimation[0];
        screen.selected = -1;
    }

    /**
     * Takes the same 1-based level as loadImages, which must run with it first, since kinds is
     * filled only for items.length entries. Items enter in index order, so each later item avoids
     * the cells that earlier ones have already marked.
     */
    public void setStage(int level) {
        for (int i = 0; i < items.length; ++i) {
            kinds[i] = levelKinds[level - 1][i];
            enter(i);
        }
    }

    /**
     * Puts item i on a random free cell of row 0, facing down. A free cell is no hole, not marked
     * by another item and not the player's.
     */
    private void enter(int i) {
        // Draws columns until one passes all three tests; items always enter on row 0.
        do {
            cols[i] = (byte) TheMIDlet.randomInt(5);
        } while (screen.grid[cols[i]][0][0] == 16 || screen.grid[cols[i]][0][4] != -1 || (cols[i] == screen.cursorX && screen.cursorY == 0));
        rows[i] = 0;
        // Marks the cell at once, so the next item's enter and every hop see it as taken.
        screen.grid[cols[i]][0][4] = (short) i;
        falling[i] = false;
        // hop stores a falling item's index in screen.selected; it is cleared here once that item
        // is back on the board.
        if (screen.selected == i) {
            screen.selected = -1;
        }
        // Direction 1 is down, as stepRow[1] = 1 shows.
        turn(i, 1);
    }

    /**
     * Sets the direction and restarts the countdown at the kind's full wait. Kinds 0-4 play
     * animation firstAnim + dir, one per direction; kinds 5-7 play one animation whatever the
     * direction. For example, kind 2 facing left (2) plays itemTable entry 8 + 2 = 10.
     */
    private void turn(int i, int dir) {
        dirs[i] = (byte) dir;
        timers[i] = hopTicks[kinds[i]];
        if (kinds[i] < 5) {
            items[i].setFrame(firstAnim[kinds[i]] + dir, itemTable);
        } else {
            items[i].setFrame(firstAnim[kinds[i]], itemTable);
        }
    }

    /**
     * Called once per tick. It advances every item's animation, then either drops a falling item
     * or counts its timer down and hops at zero. Because the timer starts at the hopTicks value,
     * kind 0 hops on every 18th tick.
     */
    public void move() {
        for (int i = 0; i < items.length; ++i) {
            items[i].tick();
            if (falling[i]) {
                // Drops 6 px a tick, as the player does, then comes back on row 0.
                items[i].y += 6;
                // Once y passes 149 the item is re-entered on row 0, which also clears falling.
                if (items[i].y > 149) {
                    enter(i);
                }
            } else if (--timers[i] <= 0) {
                hop(i);
            }
        }
    }

    /**
     * Looks one cell ahead in the current direction. Off the board, the item starts a fall; at a
     * hole or a marked cell, it turns; otherwise it moves and moves its slot-4 mark. The timer is
     * reloaded first, so after a turn the item also waits a full period before trying again.
     */
    private void hop(int i) {
        int col = cols[i] + stepCol[dirs[i]];
        int row = rows[i] + stepRow[dirs[i]];
        timers[i] = hopTicks[kinds[i]];
        if (col < 0 || col >= 5 || row < 0 || row >= 6) {
            // Off the board: one step past the edge, then it falls and is drawn under the tiles.
            screen.grid[cols[i]][rows[i]][4] = -1;
            falling[i] = true;
            // Stores the falling item's index in screen.selected; enter clears it again.
            screen.selected = (byte) i;
            // The position is shifted by hand because refresh stops placing falling items.
            // Stepping right adds 18 to x; stepping up adds 5 to x and -15 to y; stepping down
            // gives -5 and +15.
            items[i].x += stepCol[dirs[i]] * 18 - stepRow[dirs[i]] * 5;
            items[i].y += stepRow[dirs[i]] * 15;
        } else if (screen.grid[col][row][0] == 16 || screen.grid[col][row][4] != -1) {
            // Adds 1 + randomInt(3) to the direction modulo 4, and the new heading is only tried
            // at the next hop. For example, facing down (1) with a draw of 2 gives (1 + 1 + 2) % 4
            // = 0, up.
            turn(i, (dirs[i] + 1 + TheMIDlet.randomInt(3)) % 4);
        } else {
            // Moves the mark from the old cell to the new one, so each standing item keeps exactly
            // one slot-4 entry.
            screen.grid[cols[i]][rows[i]][4] = -1;
            cols[i] = (byte) col;
            rows[i] = (byte) row;
            screen.grid[col][row][4] = (short) i;
            // Kind 7 walks the tiles back.
            if (kinds[i] == 7) {
                screen.shrinkCell(col, row);
            }
        }
    }

    /**
     * Places each standing item at its cell's grid x, y (slots 1 and 2) plus its kind's offset.
     * For example, kind 5 on a cell at 40, 60 sits at 43, 56. Falling items keep the position that
     * hop and move gave them.
     */
    public void refresh() {
        for (int i = 0; i < items.length; ++i) {
            if (!falling[i]) {
                items[i].x = screen.grid[cols[i]][rows[i]][1] + offsets[kinds[i]][0];
                items[i].y = screen.grid[cols[i]][rows[i]][2] + offsets[kinds[i]][1];
            }
        }
    }

    /**
     * Returns true at the first standing item that the player's collidesWith reports, passing the
     * kind along; falling items never count.
     */
    public boolean collides() {
        for (int i = 0; i < items.length; ++i) {
            if (!falling[i] && screen.player.collidesWith(items[i], kinds[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only standing items are queued here; falling ones are left out of this pass.
     */
    public void queueSprites() {
        for (int i = 0; i < items.length; ++i) {
            if (!falling[i]) {
                screen.addSprite(items[i], 16);
            }
        }
    }
}
