/*
 * Runs the end-of-game screens and the high-score table with four-character initial entry. enter()
 * is called first. It takes the final score and picks a summary screen (state 0) or an ending
 * screen with a scrolling sprite (state 1). It then inserts the score into the shared 14-entry
 * tables held statically on GameCanvas. update() and paint() are then called each frame: update()
 * reads the key fields of the game canvas, and a confirm on a ranked score switches to state 10,
 * where number keys cycle letters into the player's table row. delayTicks gates input after each
 * action, and the painted and blink fields coordinate what paint() redraws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreEntry {

    /**
     * Canvas that supplies key state, the message strings, the shared text renderer and soft-key
     * drawing.
     */
    private GameCanvas game;
    public TextRenderer bitmapFont;
    public int textX;
    public int textY;
    /**
     * Reused as a loop counter in the constructor and paint(), and as the character position
     * written on delete.
     */
    public int index;
    /**
     * Frames for update() to skip. It is set to 7 on enter and on entering state 10, and to 5
     * after each key action, so one press is not read again on the following frames.
     */
    private long delayTicks;
    /**
     * Screen being shown: 0, 1 or 10; paint() and update() switch on it.
     */
    private byte state;
    private boolean painted;
    /**
     * Row of keyChars chosen by this frame's key, or -1 when no digit key was read.
     */
    private int pendingDigit;
    /**
     * pendingDigit as it stood at the previous key frame; matching it means the same key was
     * pressed again.
     */
    private int previousDigit;
    /**
     * Position within the current keyChars row, advanced by repeated presses of the same key.
     */
    private int repeatCount;
    /**
     * Character slot being edited, kept within 0..3.
     */
    private int cursor;
    private byte blinkPhase;
    private short blinkTimer;
    /**
     * True until the first edit, delete or cursor move, so clearNewEntry replaces the stored name
     * only once.
     */
    private boolean newEntry;
    /**
     * True while a letter may still be cycled; editTimer counts frames since the last digit and
     * commits the letter at 31.
     */
    private boolean editing;
    private short editTimer;
    private Image[] frames;
    /**
     * Row the score was inserted at, or -1 when it did not rank; used to index the name tables.
     */
    private byte rank;
    /**
     * Top row of the five visible table rows, clamped to 0..9 so rows up to 13 fit.
     */
    private byte firstRow;
    /**
     * Position of the new entry inside the visible window, 0..4.
     */
    private byte selectedRow;
    /**
     * Pixel y of the new entry, matching the 19 + 16 per row layout used by paint().
     */
    private short highlightY;
    private SpriteAnimation scroller;
    private Image fontImage;

    public int score;
    /**
     * Frames counted toward the next one-pixel scroller step.
     */
    private short scrollTicks;
    private boolean scrollStarted;
    private short animTicks;
    /**
     * Message offset shown in state 1, cycling 0, 1, 2; phaseDuration divided by 40 gives the
     * frames each phase lasts.
     */
    private short phase;
    private short phaseDuration;
    // Four characters for the player initials.
    public String[] enteredChars;
    // Character lookup used when entering initials.
    private final String[][] keyChars = new String[][]{
        {"&", "@", "-", "1"},
        {"a", "b", "c", "2"},
        {"d", "e", "f", "3"},
        {"g", "h", "i", "4"},
        {"j", "k", "l", "5"},
        {"m", "n", "o", "6"},
        {"p", "q", "r", "s", "7"},
        {"t", "u", "v", "8"},
        {"w", "x", "y", "z", "9"},
        {" ", "!", ".", ":", "0"}
    };

    // Scroller sprite configuration
    private short[] scrollerTable;
    /**
     * Both scroller arrays are handed to the SpriteAnimation in enter(), and only in state 1.
     */
    private short[] scrollerFrames;

    /**
     * Loads /e0.png to /e2.png: frames[0] tiles the table background, frames[1] is centered on the
     * summary screen, frames[2] heads the ending screen, and the whole array feeds the scroller.
     */
    public HighScoreEntry(GameCanvas game) {
        this.textX = 0;
        this.textY = 0;
        this.index = 0;
        this.enteredChars = new String[]{" ", " ", " ", " "};
        this.scrollerTable = new short[]{0, 1, 0, 0};
        this.scrollerFrames = new short[]{32, 0, 40, 16};
        this.bitmapFont = new TextRenderer();
        this.frames = new Image[3];
        this.game = game;
        try {
            for (this.index = 0; this.index < 3; ++this.index) {
                this.frames[this.index] = Image.createImage("/e" + this.index + ".png");
            }
            this.fontImage = Image.createImage("/ftiny.png");
            this.bitmapFont.load(this.fontImage, "/ftiny.bin");
        }
        catch (Exception ignored) {
            return;
        }
    }

    /**
     * Must run before update() and paint(): it sets state, builds the scroller for state 1, ranks
     * the score and resets the entry fields.
     */
    public final void enter() {
        // State 0 is used when the game ended early and state 1 after level 15; insertScore
        // also records this in highScoreFinished.
        GameCanvas.clearSavedValues();
        this.score = GameCanvas.finalScore;
        if (!GameCanvas.gameFinished) {
            this.state = 0;
        } else {
            this.state = 1;
        }
        if (this.state == 1) {
            this.scroller = new SpriteAnimation(this.frames, (short) 2);
            this.scroller.setFrameData(0, this.scrollerFrames);
            this.scroller.setFrame(0, this.scrollerTable);
            this.scroller.y = 2;
            this.scroller.x = 80;
            
            this.scrollTicks = 0;
            this.animTicks = 0;
            this.phase = 0;
            this.phaseDuration = 0;
            GameCanvas.audio.stop();
        }
        // insertScore changes the shared tables right away, before any initials are typed.
        this.rank = this.insertScore();
        if (this.rank > -1) {
            this.selectedRow = 2;
            // The window tries to show the new row third of five. For rank 0, firstRow is -2, so
            // selectedRow becomes 0 and firstRow 0. For rank 13, firstRow is 11, so selectedRow
            // becomes 4 and firstRow 9.
            this.firstRow = (byte) (this.rank - this.selectedRow);
            if (this.firstRow < 0) {
                this.selectedRow = (byte) (this.selectedRow + this.firstRow);
                this.firstRow = 0;
            }
            if (this.firstRow > 9) {
                this.selectedRow = (byte) (this.selectedRow + (this.firstRow - 9));
                this.firstRow -= (byte) (this.firstRow - 9);
            }
            // For example, selectedRow 2 gives highlightY 51, the third drawn row.
            this.highlightY = (short) (19 + this.selectedRow * 16);
            this.newEntry = true;
            this.blinkPhase = 0;
            this.blinkTimer = 12;
            this.pendingDigit = -1;
            this.cursor = 0;
            this.editing = false;
            this.editTimer = 0;
        }
        this.scrollStarted = false;
        this.painted = false;
        // Ignores input for seven frames so a key still down from play is not taken as a confirm.
        this.delayTicks = 7L;
    }

    public final void update() {
        if (this.delayTicks > 0L) {
            --this.delayTicks;
            return;
        }
        switch (this.state) {
            default:
                break;
            case 0:
            case 1: {
                if (this.state == 1) {
                    // Moves the sprite one pixel left every 18 frames and wraps it to x 138 once
                    // it is fully off the left edge.
                    if (++this.scrollTicks >= 18) {
                        this.scrollTicks = 0;
                        if (--this.scroller.x < -this.scroller.getFrameWidth()) {
                            this.scroller.x = 138;
                        }
                    }
                    // phaseDuration starts at 0, so on the first pass the test passes at once
                    // without advancing phase and sets 1000. After that, 1000 / 40 = 25 frames
                    // pass per phase.
                    if (++this.animTicks >= this.phaseDuration / 40) {
                        this.animTicks = 0;
                        if (this.phaseDuration != 0 && ++this.phase > 2) {
                            this.phase = 0;
                        }
                        if (this.phase == 0) {
                            this.phaseDuration = 1000;
                        }
                        if (this.phase == 1) {
                            this.phaseDuration = 1000;
                        }
                        if (this.phase == 2) {
                            this.phaseDuration = 1000;
                        }
                    }
                    // Requests the ending track once, on the first update after the input delay.
                    if (!this.scrollStarted) {
                        GameCanvas.audio.requestTrack(8);
                        this.scrollStarted = true;
                    }
                }
                if (this.game.keyHeld == 1) {
                    // gameAction 8 is Canvas.FIRE in MIDP; it is rewritten to keyCode -22. Only
                    // keyCode -21 leaves these screens.
                    if (this.game.gameAction == 8) {
                        this.game.keyCode = -22;
                    }
                    if (this.game.keyCode == -21) {
                        // An unranked score goes straight back through the game's message
                        // handling; a ranked one opens the entry table.
                        if (this.rank == -1) {
                            this.game.pendingAction = 0;
                            this.game.showingMessage = true;
                        } else {
                            this.state = 10;
                            this.delayTicks = 7L;
                        }
                        return;
                    }
                }
                break;
            }
            case 10: {
                if (this.game.keyHeld == 1) {
                    this.previousDigit = this.pendingDigit;
                    this.pendingDigit = -1;
                    // Number keys select a row of keyChars; '0' maps to the last row.
                    switch (this.game.keyCode) {
                        // Confirms the entry: copies the edited row into GameCanvas.playerName and
                        // flags a save.
                        case -22: {
                            GameCanvas.playerName.setLength(0);
                            GameCanvas.playerName.append((Object) GameCanvas.playerNames[this.rank]);
                            this.game.showingMessage = true;
                            this.game.saveRequested = true;
                            this.game.pendingAction = 0;
                            break;
                        }
                        // Deletes by writing '.'. If the slot already holds '.' and no letter is
                        // pending, the cursor steps back first, so repeated presses clear
                        // leftward.
                        case -21: {
                            this.clearNewEntry();
                            if (GameCanvas.playerNames[this.rank].charAt(this.cursor) == '.' && !this.editing) {
                                if (this.cursor > 0) {
                                    --this.cursor;
                                }
                                this.index = this.cursor;
                            } else {
                                this.index = this.cursor;
                            }
                            GameCanvas.playerNames[this.rank].setCharAt(this.index, '.');
                            this.enteredChars[this.index] = ".";
                            this.blinkPhase = 0;
                            this.blinkTimer = 12;
                            this.editing = false;
                            this.newEntry = false;
                            this.delayTicks = 5L;
                            break;
                        }
                        // Key codes 49 to 57 are the characters '1' to '9' and pick rows 0 to 8.
                        case 49: {
                            this.pendingDigit = 0;
                            break;
                        }
                        case 50: {
                            this.pendingDigit = 1;
                            break;
                        }
                        case 51: {
                            this.pendingDigit = 2;
                            break;
                        }
                        case 52: {
                            this.pendingDigit = 3;
                            break;
                        }
                        case 53: {
                            this.pendingDigit = 4;
                            break;
                        }
                        case 54: {
                            this.pendingDigit = 5;
                            break;
                        }
                        case 55: {
                            this.pendingDigit = 6;
                            break;
                        }
                        case 56: {
                            this.pendingDigit = 7;
                            break;
                        }
                        case 57: {
                            this.pendingDigit = 8;
                            break;
                        }
                        case 48: {
                            this.pendingDigit = 9;
                            break;
                        }
                    }
                    if (this.pendingDigit != -1) {
                        this.clearNewEntry();
                        // A different key restarts at the row's first character. The same key
                        // steps through the row, for example '2' pressed five times gives a, b, c,
                        // 2, then a again.
                        if (this.previousDigit != this.pendingDigit) {
                            // Another key commits a pending letter, and the cursor moves on as
                            // after the pause.
                            if (this.editing && this.cursor < 3) {
                                ++this.cursor;
                            }
                            this.repeatCount = 0;
                        } else {
                            ++this.repeatCount;
                        }
                        // Wraps past the row's last entry; rows have four or five entries.
                        if (this.repeatCount >= this.keyChars[this.pendingDigit].length) {
                            this.repeatCount = 0;
                        }
                        // The name is rebuilt from all four enteredChars, so the table entry
                        // always holds exactly four characters.
                        this.enteredChars[this.cursor] = this.keyChars[this.pendingDigit][this.repeatCount];
                        GameCanvas.playerNames[this.rank].setLength(0);
                        for (int i = 0; i < 4; ++i) {
                            GameCanvas.playerNames[this.rank].append(this.enteredChars[i]);
                        }
                        this.blinkPhase = 0;
                        this.blinkTimer = 12;
                        this.editing = true;
                        this.editTimer = 0;
                        // Resets the commit timer so the letter stays pending for another 31
                        // frames.
                        this.delayTicks = 5L;
                        System.out.println("paint score input " + GameCanvas.playerNames[this.rank].toString());
                    } else {
                        switch (this.game.gameAction) {
                            default:
                                break;
                            case 2: {
                                // gameAction 2 is Canvas.LEFT; it is ignored when the key was
                                // delete, which the earlier switch already handled.
                                if (this.game.keyCode == -21 || this.cursor <= 0) {
                                    break;
                                }
                                --this.cursor;
                                this.blinkPhase = 0;
                                this.blinkTimer = 12;
                                this.delayTicks = 5L;
                                this.newEntry = false;
                                this.editing = false;
                                break;
                            }
                            // gameAction 5 is Canvas.RIGHT; the cursor stops at slot 3.
                            case 5: {
                                if (this.cursor >= 3) {
                                    break;
                                }
                                ++this.cursor;
                                this.blinkPhase = 0;
                                this.blinkTimer = 12;
                                this.delayTicks = 5L;
                                this.newEntry = false;
                                this.editing = false;
                                break;
                            }
                        }
                    }
                }
                // editTimer counts only while a letter is pending. At 31 the letter is committed
                // and the cursor moves on.
                if (!this.editing || ++this.editTimer < 31) {
                    break;
                }
                if (this.cursor < 3) {
                    ++this.cursor;
                }
                this.blinkPhase = 0;
                this.blinkTimer = 12;
                this.editing = false;
                // Clearing pendingDigit makes the next press of the same key start a fresh letter
                // instead of cycling the committed one.
                this.pendingDigit = -1;
                break;
            }
        }
    }

    /**
     * Draws the screen for the current state; in state 10 the static table is drawn once and only
     * the edited row is refreshed each frame.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            default:
                break;
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 149);
                // Anchor 20 is TOP | LEFT; the x shift by one halves the free width to center the
                // image.
                graphics.drawImage(this.frames[1], 128 - this.frames[1].getWidth() >> 1, 15, 20);
                this.game.textRenderer.drawCenteredText(this.game.messages[11], 0, graphics);
                // The label is right-aligned to x 64 by subtracting its measured width, and the
                // number starts at 64.
                this.textX = 64 - TextRenderer.measureWidth(this.game.messages[10] + " : ");
                this.game.textRenderer.drawText(this.game.messages[10] + " : ", this.textX, 110, graphics);
                this.game.textRenderer.drawNumber(this.score, 64, 110, graphics);
                this.textX = 64 - TextRenderer.measureWidth(this.game.messages[3] + " : ");
                this.game.textRenderer.drawText(this.game.messages[3] + " : ", this.textX, 90, graphics);
                this.game.textRenderer.drawNumber(GameCanvas.level, 64, 90, graphics);
                this.game.drawSoftKeys(this.game.messages[32], null, graphics);
                break;
            }
            case 1: {
                graphics.setColor(0, 0, 0);
                // Clears only the area below the header image, since the image covers the top.
                graphics.fillRect(0, this.frames[2].getHeight(), 128, 149 - this.frames[2].getHeight());
                graphics.drawImage(this.frames[2], 0, 0, 20);
                this.scroller.draw(graphics);
                // Phase 0 text uses the game's renderer; phases 1 and 2 use the tiny bitmap font
                // loaded in the constructor.
                if (this.phase == 0) {
                    this.game.textRenderer.drawCenteredText(this.game.messages[12 + this.phase], 0, graphics);
                } else {
                    this.bitmapFont.drawCenteredText(this.game.messages[12 + this.phase], 0, graphics);
                }
                this.game.drawSoftKeys(null, this.game.messages[30], graphics);
                break;
            }
            case 10: {
                // The full redraw happens on the first paint and again after game.resumed is set,
                // when the screen contents may be lost.
                if (!this.painted || this.game.resumed) {
                    // Tiles frames[0] in 32 by 32 cells, clipping each so the image draws only one
                    // cell.
                    for (this.textX = 0; this.textX < 128; this.textX += 32) {
                        for (this.textY = 0; this.textY < 149; this.textY += 32) {
                            graphics.setClip(this.textX, this.textY, 32, 32);
                            graphics.drawImage(this.frames[0], this.textX, this.textY, 20);
                        }
                    }
                    this.game.textRenderer.drawCenteredText(this.game.messages[9], 1, graphics);
                    graphics.setColor(192, 0, 0);
                    graphics.fillRect(0, this.highlightY - 1, 128, this.game.textRenderer.lineHeight + 2);
                    this.textY = 19;
                    System.out.println("paint high score");
                    // Draws five rows from firstRow: position, name, score, a slash and level, 16
                    // pixels apart starting at y 19.
                    for (this.index = this.firstRow; this.index < this.firstRow + 5; ++this.index) {
                        this.game.textRenderer.drawNumber(this.index + 1, 2, this.textY, graphics);
                        System.out.println("Switcher.hsNames[i].toString() " + GameCanvas.playerNames[this.index].toString());
                        this.game.textRenderer.drawText(GameCanvas.playerNames[this.index].toString(), 20, this.textY, graphics);
                        this.game.textRenderer.drawNumber(GameCanvas.highScores[this.index], 70, this.textY, graphics);
                        this.game.textRenderer.drawText("/", 107, this.textY, graphics);
                        this.game.textRenderer.drawNumber(GameCanvas.highScoreLevels[this.index], 113, this.textY, graphics);
                        this.textY += 16;
                    }
                    this.painted = true;
                    this.game.resumed = false;
                }
                // Repainted each frame: the red strip behind the name, the blinking cursor, then
                // the name over both.
                graphics.setColor(192, 0, 0);
                graphics.fillRect(20, this.highlightY - 1, 50, this.game.textRenderer.lineHeight + 2);
                this.drawCursor(graphics);
                this.game.textRenderer.drawText(GameCanvas.playerNames[this.rank].toString(), 20, this.highlightY, graphics);
                this.game.drawSoftKeys(this.game.messages[7], this.game.messages[32], graphics);
                break;
            }
        }
    }

    /**
     * Finds the first row whose score is strictly lower, so equal scores stay above the new one.
     * For example, with scores 900, 700, 400, a score of 500 lands at row 2 and rows 2 to 12 shift
     * to 3 to 13, dropping row 13. It returns -1 when no row is lower.
     */
    private byte insertScore() {
        byte result = -1;
        for (byte i = 0; i < 14; ++i) {
            if (this.score > GameCanvas.highScores[i] && result == -1) {
                result = i;
                // The shift reuses i, leaving it at result - 1. The outer loop then resumes after
                // result, and the result == -1 test blocks a second insert.
                for (i = 12; i >= result; --i) {
                    GameCanvas.playerNames[i + 1].setLength(0);
                    GameCanvas.playerNames[i + 1].append((Object) GameCanvas.playerNames[i]);
                    GameCanvas.highScores[i + 1] = GameCanvas.highScores[i];
                    GameCanvas.highScoreLevels[i + 1] = GameCanvas.highScoreLevels[i];
                    GameCanvas.highScoreFinished[i + 1] = GameCanvas.highScoreFinished[i];
                }
                GameCanvas.playerNames[result].setLength(0);
                GameCanvas.playerNames[result].append((Object) GameCanvas.playerName);
                GameCanvas.highScores[result] = this.score;
                GameCanvas.highScoreLevels[result] = GameCanvas.level;
                // Records whether the run ended after the last level, stored as 1, or ended early,
                // stored as 0.
                if (!GameCanvas.gameFinished) {
                    GameCanvas.highScoreFinished[result] = 0;
                }
                else {
                    GameCanvas.highScoreFinished[result] = 1;
                }
            }
        }
        return result;
    }

    /**
     * blinkTimer counts paint calls. Actions set it to 12 with phase 0, so the next paint flips
     * the phase to 1 and shows the cursor at once; it then toggles every 12 paints.
     */
    private void drawCursor(Graphics graphics) {
        if (++this.blinkTimer >= 12) {
            this.blinkTimer -= 12;
            this.blinkPhase = (byte) (1 - this.blinkPhase);
        }
        if (this.blinkPhase == 1) {
            // Each character cell is 12 pixels wide from x 20, so slot 3 starts at 56.
            int n = 20 + this.cursor * 12;
            graphics.setColor(255, 255, 64);
            graphics.fillRect(n, this.highlightY - 1, 12, this.game.textRenderer.lineHeight + 2);
        }
    }

    /**
     * On the first edit of a fresh entry with the cursor at slot 0, resets the row's name to the
     * default record text; later edits leave it alone.
     */
    private void clearNewEntry() {
        if (this.newEntry && this.cursor == 0) {
            GameCanvas.playerNames[this.rank].setLength(0);
            GameCanvas.playerNames[this.rank].append(GameCanvas.defaultRecords[14][0]);
            this.newEntry = false;
        }
    }
}
