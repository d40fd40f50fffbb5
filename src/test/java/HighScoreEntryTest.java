/*
 * Builds a HighScoreEntry on a stopped loop, with the default table and a chosen final score, and
 * reads its private fields by reflection. place reads the rank the score gets. editor takes a
 * first-place score into the initials editor with the left soft key. press feeds one key through
 * the canvas's held-key fields and calls update once, after waiting out delayTicks so that each
 * press is seen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The result screen: where a score is placed in the table, and the initials editor.
 */
public class HighScoreEntryTest {

    @Test
    public void aScoreGoesAboveTheFirstItBeatsBelowATieAndOffTheEndOtherwise() {
        // 16000 beats the top default of 15000 and takes rank 0, pushing the others down; the 14
        // entries now end at 4000.
        assertEquals(0, place(16000));
        assertEquals(16000, GameCanvas.highScores[0]);
        assertEquals(15000, GameCanvas.highScores[1]);
        assertEquals(4000, GameCanvas.highScores[13]);
        // The defaults hold 14500 at rank 1, so an equal score goes just below it, at 2, and the
        // 14000 moves to 3.
        assertEquals(2, place(14500));
        assertEquals(14500, GameCanvas.highScores[1]);
        assertEquals(14500, GameCanvas.highScores[2]);
        assertEquals(14000, GameCanvas.highScores[3]);
        // 3600 takes the last rank, 13, below the 4000. 3500 and 0 get rank -1 and enter nothing.
        assertEquals(13, place(3600));
        assertEquals(4000, GameCanvas.highScores[12]);
        assertEquals(3600, GameCanvas.highScores[13]);
        assertEquals(-1, place(3500));
        assertEquals(-1, place(0));
    }

    @Test
    public void digitsCycleTheirLettersAndTheCursorMovesWithinFourCells() {
        HighScoreEntry entry = editor(20000);
        // The first press of 7 writes 'p'; after four more presses the cell holds the digit
        // itself, and one more wraps back to 'p'.
        press(entry, '7', 0);
        assertEquals("p   ", GameCanvas.playerNames[0].toString());
        for (int i = 0; i < 4; i++) {
            press(entry, '7', 0);
        }
        assertEquals("7   ", GameCanvas.playerNames[0].toString());
        press(entry, '7', 0);
        assertEquals("p   ", GameCanvas.playerNames[0].toString());
        // After these updates with no key, the cursor has moved on to cell 1, so the next 7 starts
        // a new letter there.
        for (int i = 0; i < 5 + 31; i++) {
            entry.update();
        }
        assertEquals(1, Phone.field(entry, "cursor"));
        press(entry, '7', 0);
        assertEquals("pp  ", GameCanvas.playerNames[0].toString());
        // Four rights stop at the last cell, where '0' changes nothing. Each left soft press puts
        // '.' in the current cell and steps back one.
        for (int i = 0; i < 4; i++) {
            press(entry, Phone.canvas.getKeyCode(Canvas.RIGHT), Canvas.RIGHT);
        }
        press(entry, '0', 0);
        assertEquals("pp  ", GameCanvas.playerNames[0].toString());
        press(entry, Phone.LEFT_SOFT, 0);
        assertEquals("pp .", GameCanvas.playerNames[0].toString());
        press(entry, Phone.LEFT_SOFT, 0);
        assertEquals("pp..", GameCanvas.playerNames[0].toString());
        // Four lefts stop at cell 0, where typing '2' still works.
        for (int i = 0; i < 4; i++) {
            press(entry, Phone.canvas.getKeyCode(Canvas.LEFT), Canvas.LEFT);
        }
        assertEquals(0, Phone.field(entry, "cursor"));
        press(entry, '2', 0);
        assertEquals('a', GameCanvas.playerNames[0].charAt(0));
    }

    @Test
    public void deleteAfterMovingRightMarksTheSecondCellOfTheBlankName() {
        HighScoreEntry entry = editor(20000);
        // Moving right on the blank name and then deleting marks cell 1, not cell 0.
        press(entry, Phone.canvas.getKeyCode(Canvas.RIGHT), Canvas.RIGHT);
        press(entry, Phone.LEFT_SOFT, 0);
        assertEquals(" .  ", GameCanvas.playerNames[0].toString());
        press(entry, '2', 0);
        assertEquals('a', GameCanvas.playerNames[0].charAt(1));
    }

    @Test
    public void aLetterErasedWithDeleteStaysErasedWhenTheNextCellIsTyped() {
        // The '.' left by the delete stays in cell 0 after cell 1 is typed.
        HighScoreEntry entry = editor(20000);
        press(entry, '2', 0);
        press(entry, Phone.LEFT_SOFT, 0);
        press(entry, Phone.canvas.getKeyCode(Canvas.RIGHT), Canvas.RIGHT);
        press(entry, '3', 0);
        assertEquals(".d  ", GameCanvas.playerNames[0].toString());
    }

    /** The rank that a result screen gives the score, with the defaults in the table. */
    private static byte place(int score) {
        return (Byte) Phone.field(result(score), "rank");
    }

    private static HighScoreEntry result(int score) {
        Phone.still();
        GameCanvas.loadDefaultRecords();
        GameCanvas.finalScore = score;
        GameCanvas.gameFinished = false;
        GameCanvas.level = 3;
        HighScoreEntry entry = new HighScoreEntry(Phone.canvas);
        entry.enter();
        return entry;
    }

    /** The initials editor for a score that places first. */
    private static HighScoreEntry editor(int score) {
        HighScoreEntry entry = result(score);
        press(entry, Phone.LEFT_SOFT, 0);
        return entry;
    }

    /** One press as the loop sees it, then the updates that wait out the key's pause. */
    private static void press(HighScoreEntry entry, int key, int action) {
        // The field is read as a Long; the loop ends once it is 0 or less.
        while ((Long) Phone.field(entry, "delayTicks") > 0) {
            entry.update();
        }
        // Sets the canvas's key fields directly instead of calling keyPressed, then releases the
        // key after a single update.
        Phone.canvas.keyHeld = 1;
        Phone.canvas.keyCode = key;
        Phone.canvas.gameAction = action;
        entry.update();
        Phone.canvas.keyReleased(key);
    }
}
