/*
 * Checks persistence and the menu layout with the game loop stopped. The first test writes
 * non-default values into GameCanvas's static settings, saves them, overwrites them and loads,
 * expecting every value back. The second builds a SplashScreen menu directly and checks its lines
 * against savedLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The record store "CfgDataCP" and the main menu built from the settings.
 */
public class ConfigTest {

    @Test
    public void saveConfigAndLoadConfigKeepEverySetting() {
        Phone.still();
        GameCanvas.loadDefaultRecords();
        // The name includes ':', and the assertions below expect it back unchanged after loading.
        GameCanvas.playerNames[3].setLength(0);
        GameCanvas.playerNames[3].append("ab:9");
        GameCanvas.highScores[3] = 13333;
        GameCanvas.highScoreLevels[3] = 12;
        GameCanvas.highScoreFinished[3] = 1;
        GameCanvas.playerName.setLength(0);
        GameCanvas.playerName.append("ab:9");
        GameCanvas.soundMode = 0;
        GameCanvas.vibrateOn = false;
        GameCanvas.language = 2;
        GameCanvas.savedLevel = 7;
        GameCanvas.savedScore = 4321;
        GameCanvas.savedLives = 3;
        GameCanvas.savedNextLife = 45000;
        assertTrue(TheMIDlet.saveConfig());
        // Defaults, flipped settings and cleared saved values overwrite everything before the
        // load, so each assertion can pass only if the value came from the store.
        GameCanvas.loadDefaultRecords();
        GameCanvas.soundMode = 7;
        GameCanvas.vibrateOn = true;
        GameCanvas.language = 0;
        GameCanvas.clearSavedValues();
        assertTrue(TheMIDlet.loadConfig());
        assertEquals("ab:9", GameCanvas.playerNames[3].toString());
        assertEquals(13333, GameCanvas.highScores[3]);
        assertEquals(12, GameCanvas.highScoreLevels[3]);
        assertEquals(1, GameCanvas.highScoreFinished[3]);
        // An entry not written by hand comes back with its default.
        assertEquals(14000, GameCanvas.highScores[2]);
        assertEquals("ab:9", GameCanvas.playerName.toString());
        assertEquals(0, GameCanvas.soundMode);
        assertFalse(GameCanvas.vibrateOn);
        assertEquals(2, GameCanvas.language);
        assertEquals(7, GameCanvas.savedLevel);
        assertEquals(4321, GameCanvas.savedScore);
        assertEquals(3, GameCanvas.savedLives);
        assertEquals(45000, GameCanvas.savedNextLife);
        // language is static, so it is set back for the tests that follow.
        GameCanvas.language = 0;
    }

    @Test
    public void theMainMenuOffersContinueOnlyWithASavedGame() {
        GameCanvas canvas = Phone.still();
        SplashScreen menu = new SplashScreen(canvas, 1);
        // 100 is the state that Phone.waitMenu treats as the main menu.
        menu.state = 100;
        GameCanvas.savedLevel = -1;
        menu.showMenu(canvas.messages, 15, 8, 2);
        // Without a saved game the menu has seven lines and starts with new game. With one it has
        // eight and starts with continue. Either way the selected line is the high score item.
        assertEquals(7, menu.lines.length);
        assertEquals("新游戏", menu.lines[0].toString());
        assertEquals("排行榜", menu.lines[menu.selectedIndex].toString());
        GameCanvas.savedLevel = 4;
        menu.showMenu(canvas.messages, 15, 8, 2);
        assertEquals(8, menu.lines.length);
        assertEquals("继续游戏", menu.lines[0].toString());
        assertEquals("排行榜", menu.lines[menu.selectedIndex].toString());
        // Resets the static saved level for later tests.
        GameCanvas.savedLevel = -1;
    }
}
