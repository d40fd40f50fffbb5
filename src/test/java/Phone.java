/*
 * Harness shared by the other tests. launch starts MicroEmulator once per JVM and keeps the MIDlet
 * and its canvas in static fields; close and open stop and restart it over the same in-memory
 * record store; still halts the loop so a test can call update itself. waitFor polls a condition
 * with a 20-second limit, and field reads private fields by reflection. Tests share the running
 * MIDlet and its static settings, so each test resets what it changes.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless with RMS in memory, inside the test JVM, and presses
 * its keys the way the phone does: keyPressed, a short hold, keyReleased.
 */
final class Phone {
    /**
     * Key codes passed straight to keyPressed and stored in keyCode for the soft keys.
     */
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    /**
     * Set by launch and kept across tests; canvas is replaced on every open.
     */
    static TheMIDlet midlet;
    static GameCanvas canvas;

    /** Starts the game from the default settings and waits for the main menu. */
    static void startFresh() {
        openFresh();
        waitMenu();
    }

    /** Starts the game with no record store, as on its first start. */
    static void openFresh() {
        // launch and then close make sure the MIDlet is down before the store is deleted; a failed
        // delete, as when no store exists yet, is ignored.
        launch();
        close();
        try {
            RecordStore.deleteRecordStore("CfgDataCP");
        } catch (Exception e) {
        }
        open();
    }

    /** Starts the game with a game saved at the level and continues it, up to the level's intro. */
    static void continueAt(int level, int score, int lives, int nextLife) {
        launch();
        close();
        // Writes a saved game while the MIDlet is closed, so open loads it and the menu offers
        // continue.
        GameCanvas.loadDefaultRecords();
        GameCanvas.savedLevel = (byte) level;
        GameCanvas.savedScore = score;
        GameCanvas.savedLives = (byte) lives;
        GameCanvas.savedNextLife = nextLife;
        TheMIDlet.saveConfig();
        open();
        pick("继续游戏");
        waitFor(() -> canvas.screenState == 3 && canvas.pendingAction == -1);
    }

    /** Leaves the level's intro with a key, closes the tip that follows and waits for play. */
    static void play() {
        // Waits for the intro's delay to reach 0 before FIRE; the tip then shows at screenState 0
        // with dialog type 0 and is closed with right soft.
        waitFor(() -> game().delay == 0);
        pressAction(Canvas.FIRE);
        waitFor(() -> canvas.screenState == 0 && canvas.dialogType == 0);
        press(RIGHT_SOFT);
        waitIdle();
    }

    /** Waits until the player stands on a cell and takes keys. */
    static void waitIdle() {
        waitSettled(() -> game().pendingAction == -1 && game().ready && game().player.frameIndex == -1
            && canvas.pendingAction == -1);
    }

    /** Starts MicroEmulator with the game unless it is running. */
    static void launch() {
        // Returns early while the same MIDlet is current, so tests reuse one emulator.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        TheMIDlet.running = false;
        // The system class loader lets the test and the game share the same classes, so the tests
        // can set static fields such as GameCanvas.savedLevel directly.
        Headless.main(new String[] {"--rms", "memory", "--device", "device/device.xml", "--propertiesjad", "game.jad",
            "--appclassloader", "system", "TheMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TheMIDlet && current() != null);
        midlet = (TheMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = current();
    }

    /** The phone closes the game: destroyApp(true), which saves the settings, then its canvas is hidden. */
    static void close() {
        midlet.destroyApp(true);
        // Showing an empty Form hides the canvas, so current() returns null, which is what the
        // wait checks.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        waitFor(() -> current() == null);
        sleep(100);
    }

    /** The phone starts the game again over the same record store. */
    static void open() {
        TheMIDlet.running = false;
        midlet.startApp();
        waitFor(() -> current() != null);
        canvas = current();
    }

    /** Stops the game's loop, so that a test can drive its screens itself. */
    static GameCanvas still() {
        launch();
        // The 100 ms pause gives the loop time to stop before the test drives the screens.
        canvas.stopThread();
        sleep(100);
        return canvas;
    }

    /**
     * A game screen at the level, driven by the test with the loop stopped: the level is entered
     * as GameCanvas.run does after an intro, and the resume message has played.
     */
    static GameScreen level(int level) {
        GameScreen screen = new GameScreen(still());
        screen.initGame(1);
        GameCanvas.level = (byte) (level - 1);
        screen.nextLevel();
        screen.leaveGame();
        screen.initLevel();
        // Runs updates until nothing is pending and the screen is ready, so the caller's first hop
        // is taken at once.
        while (screen.pendingAction != -1 || !screen.ready) {
            screen.update();
        }
        return screen;
    }

    /** Holds the key until the player takes off, then ticks until the player lands or falls. */
    static void hop(GameScreen screen, int key, int action) {
        canvas.keyHeld = 1;
        canvas.keyCode = key;
        canvas.gameAction = action;
        // A frameIndex of 98 or more counts as mid-hop: the key stays held until it is reached,
        // then is released before waiting for the hop to end.
        while (screen.player.frameIndex < 98) {
            screen.update();
        }
        canvas.keyReleased(key);
        while (screen.player.frameIndex >= 98) {
            screen.update();
        }
    }

    static GameCanvas current() {
        Object c = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Returns null while another displayable, such as close's Form, is current.
        return c instanceof GameCanvas ? (GameCanvas) c : null;
    }

    /** Waits until the main menu takes keys. */
    static void waitMenu() {
        waitSettled(() -> canvas.screenState == 1 && canvas.pendingAction == -1 && splash() != null
            && splash().state == 100 && splash().pauseFrames == 0);
    }

    /** Waits until a menu state (110 and up) takes keys again. */
    static void waitMenuBox() {
        waitSettled(() -> splash().pauseFrames == 0 && !splash().needsRedraw);
    }

    /**
     * Each 60 ms pause gives the loop time to see the press and then the release.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        sleep(60);
        canvas.keyReleased(key);
        sleep(60);
    }

    static void pressAction(int action) {
        press(canvas.getKeyCode(action));
    }

    /** Moves the main menu's cursor down to the item and picks it with the right soft key. */
    static void pick(String item) {
        waitMenu();
        // Tries at most eight downs, the most lines the menu has; if the item was not found, the
        // assertion then fails and shows the label.
        for (int i = 0; i < 8 && !item.equals(splash().lines[splash().selectedIndex + splash().scrollOffset].toString()); i++) {
            pressAction(Canvas.DOWN);
            waitMenu();
        }
        Assert.assertEquals(item, splash().lines[splash().selectedIndex + splash().scrollOffset].toString());
        press(RIGHT_SOFT);
    }

    static SplashScreen splash() {
        return (SplashScreen) field(canvas, "splashScreen");
    }

    static GameScreen game() {
        return (GameScreen) field(canvas, "gameScreen");
    }

    static HighScoreEntry entry() {
        return (HighScoreEntry) field(canvas, "scoreEntry");
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only in the object's own class, not in its superclasses.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures.
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 5 ms and fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    /**
     * Waits until the condition holds, then asks again a few ticks later: the loop may be halfway
     * through the step that makes it hold.
     */
    static void waitSettled(BooleanSupplier condition) {
        waitFor(condition);
        sleep(50);
        waitFor(condition);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test.
            throw new AssertionError(e);
        }
    }
}
