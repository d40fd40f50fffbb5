/*
 * Plays the menus through the running MIDlet in MicroEmulator. Each test starts from a fresh
 * record store through Phone, presses keys with real pauses, and waits on SplashScreen and
 * GameCanvas fields before asserting, because the game's own thread changes them. Items are found
 * by their label text, so the tests also check labels that change with the settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/**
 * The jobs of the splash screen and its menus, played through the running MIDlet.
 */
public class MenuJobsTest {

    @Test
    public void startUpShowsLogoThenTitleThenMainMenu() {
        // Records each new state once, in the order seen, polling every 2 ms until the main menu
        // state 100 appears.
        List<Integer> seen = new ArrayList<Integer>();
        Phone.openFresh();
        while (seen.isEmpty() || seen.get(seen.size() - 1) != 100) {
            SplashScreen s = Phone.splash();
            if (s != null && (seen.isEmpty() || seen.get(seen.size() - 1) != s.state)) {
                seen.add((int) s.state);
            }
            Phone.sleep(2);
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 100), seen);
        assertEquals(2, Phone.splash().title.y);
        assertEquals("新游戏", Phone.splash().lines[0].toString());
    }

    @Test
    public void mainMenuCursorScrollsTheFiveRowWindow() {
        Phone.startFresh();
        // Four downs from item 0 give selectedIndex 3 with scrollOffset 1: the five-row window has
        // scrolled by one, and the index is counted within it, so the item is 4.
        for (int i = 0; i < 4; i++) {
            Phone.pressAction(Canvas.DOWN);
            Phone.waitMenu();
        }
        assertEquals(3, Phone.splash().selectedIndex);
        assertEquals(1, Phone.splash().scrollOffset);
        // Three ups go from item 4 to item 1, and the window scrolls back to 0. FIRE then opens
        // state 110 with dialog type 1.
        for (int i = 0; i < 3; i++) {
            Phone.pressAction(Canvas.UP);
            Phone.waitMenu();
        }
        assertEquals(1, Phone.splash().selectedIndex);
        assertEquals(0, Phone.splash().scrollOffset);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitFor(() -> Phone.splash().state == 110 && Phone.canvas.dialogType == 1);
    }

    @Test
    public void highScoreTablePagesAndResetsOnceBought() {
        Phone.startFresh();
        Phone.pick("排行榜");
        // The table opens with dialog type 1. After Connection.pay, the right soft key sends
        // "TEST" and closes the dialog, leaving state 110.
        Phone.waitFor(() -> Phone.canvas.dialogType == 1);
        Connection.pay();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("TEST", Connection.sent);
        assertEquals(-1, Phone.canvas.dialogType);
        assertEquals(110, Phone.splash().state);
        // A top entry is written by hand so the reset can be seen. The right soft key pages from 0
        // to 1 to 2, left returns to 1, and two more rights reach the reset, which restores 15000,
        // clears the flag and returns subState to 0.
        GameCanvas.highScores[0] = 99999;
        GameCanvas.highScoreFinished[0] = 1;
        Phone.waitMenuBox();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenuBox();
        assertEquals(1, Phone.splash().subState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenuBox();
        assertEquals(2, Phone.splash().subState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenuBox();
        assertEquals(1, Phone.splash().subState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenuBox();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenuBox();
        assertEquals(0, Phone.splash().subState);
        assertEquals(15000, GameCanvas.highScores[0]);
        assertEquals(0, GameCanvas.highScoreFinished[0]);
        // A right and then a left soft press lead back to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenuBox();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
    }

    @Test
    public void helpPagesGoForwardAndBack() {
        Phone.startFresh();
        Phone.pick("帮助");
        Phone.waitMenuBox();
        // Help is state 111. The left soft key goes forward and the right goes back. Seven more
        // lefts reach page 7, and one more returns to the menu with help still under the cursor.
        assertEquals(111, Phone.splash().state);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenuBox();
        assertEquals(1, Phone.splash().subState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenuBox();
        assertEquals(0, Phone.splash().subState);
        for (int page = 0; page < 7; page++) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitMenuBox();
        }
        assertEquals(7, Phone.splash().subState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        assertEquals("帮助", Phone.splash().lines[Phone.splash().selectedIndex + Phone.splash().scrollOffset].toString());
    }

    @Test
    public void soundItemFlipsItsLabelAndTheSetting() {
        Phone.startFresh();
        Phone.pick("声音 开");
        Phone.waitMenu();
        assertEquals(0, GameCanvas.soundMode);
        assertEquals("声音 关", Phone.splash().lines[3].toString());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu();
        assertEquals(7, GameCanvas.soundMode);
        assertEquals("声音 开", Phone.splash().lines[3].toString());
    }

    @Test
    public void vibrationItemFlipsItsLabelAndTheSetting() {
        Phone.startFresh();
        Phone.pick("振动 开");
        Phone.waitMenu();
        assertFalse(GameCanvas.vibrateOn);
        assertEquals("振动 关", Phone.splash().lines[4].toString());
    }

    @Test
    public void aboutScrollsItsLines() {
        Phone.startFresh();
        Phone.pick("关于");
        Phone.waitFor(() -> Phone.splash().state == 113);
        // Nine downs stop at scrollIndex 7; an up moves it back one, and leaving resets it to 0.
        for (int i = 0; i < 9; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        assertEquals(7, Phone.splash().scrollIndex);
        Phone.pressAction(Canvas.UP);
        assertEquals(6, Phone.splash().scrollIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        assertEquals(0, Phone.splash().scrollIndex);
    }

    @Test
    public void exitAsksThenSavesAndQuits() {
        Phone.startFresh();
        // The first exit dialog, state 105, is refused with left soft. The second is accepted with
        // right soft after vibrateOn is set false, and the MIDlet leaves the bridge.
        Phone.pick("退出");
        Phone.waitMenuBox();
        assertEquals(105, Phone.splash().state);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitMenu();
        Phone.pick("退出");
        Phone.waitMenuBox();
        GameCanvas.vibrateOn = false;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        // Setting the flag true in memory and then loading proves that false was saved on exit.
        GameCanvas.vibrateOn = true;
        assertTrue(TheMIDlet.loadConfig());
        assertFalse(GameCanvas.vibrateOn);
    }

    @Test
    public void settingsSurviveARestart() {
        Phone.startFresh();
        Phone.pick("声音 开");
        Phone.waitMenu();
        Phone.pick("振动 开");
        Phone.waitMenu();
        // The statics are set back between close and open over the same in-memory store, so only
        // loaded values can pass.
        Phone.close();
        GameCanvas.soundMode = 7;
        GameCanvas.vibrateOn = true;
        Phone.open();
        Phone.waitMenu();
        assertEquals(0, GameCanvas.soundMode);
        assertFalse(GameCanvas.vibrateOn);
        assertEquals("声音 关", Phone.splash().lines[3].toString());
        assertEquals("振动 关", Phone.splash().lines[4].toString());
    }

    @Test
    public void leavingLaysTheMenuOutAgain() {
        Phone.startFresh();
        Phone.pressAction(Canvas.DOWN);
        Phone.waitMenu();
        // hideNotify resets the selection to 0; showNotify sets resumed, which the running loop
        // later clears.
        Phone.canvas.hideNotify();
        assertEquals(0, Phone.splash().selectedIndex);
        Phone.canvas.showNotify();
        assertTrue(Phone.canvas.resumed);
        Phone.waitFor(() -> !Phone.canvas.resumed);
    }

    @Test
    public void applyLanguageReloadsTheWordsAtTheNextAction() {
        Phone.startFresh();
        String[] before = Phone.canvas.messages;
        // By the time a new game is under way, messages is a new array with the same entry 16 and
        // reloadRequested is cleared.
        Phone.canvas.applyLanguage();
        Phone.pick("新游戏");
        Phone.waitFor(() -> Phone.canvas.screenState == 3);
        assertNotSame(before, Phone.canvas.messages);
        assertEquals(before[16], Phone.canvas.messages[16]);
        assertFalse(Phone.canvas.reloadRequested);
    }
}
