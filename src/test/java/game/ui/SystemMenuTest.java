/*
 * Each test starts in scene 101 in play (sceneState 7) and opens the system menu (state 9) in
 * setUp. It then taps one menu button by its screen position and checks the resulting sceneState,
 * scene and named elements. The states seen here are 5 for the title, 7 for play, 9 for the system
 * menu and 11 for settings or help. Positions are in the 640x384 dp landscape mdpi configuration,
 * where one dp is one pixel.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-game system menu (SystemMenuKey in the HUD) and each of its buttons, tapped during play in scene 101. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class SystemMenuTest {
    /**
     * A fresh Play is built by setUp for every test.
     */
    private Play play;

    @Before
    public void setUp() {
        play = new Play();
        play.startFirstGate();
        // Confirms that play has started before the key is tapped. Otherwise the tap at (614, 47)
        // would land on some other screen.
        assertEquals(7, GameScreen.sceneState);
        play.tap(614, 47); // SystemMenuKey
        assertEquals(9, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("ReturnGame"));
        assertNull(UiManager.findElement("SystemMenuKey"));
    }

    @Test
    public void returnGameGoesBackToPlay() {
        play.tap(320, 82); // ReturnGame
        assertEquals(7, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("SystemMenuKey"));
        assertNull(UiManager.findElement("ReturnGame"));
        assertEquals(101, GameScreen.sceneId);
    }

    @Test
    public void settingsAndHelpReturnToTheSystemMenu() {
        // Recorded rather than assumed, because optionOn is static and may be left flipped by an
        // earlier test.
        boolean sound = GameScreen.optionOn;
        play.tap(320, 178); // Seting
        assertEquals(11, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("ExitSystemSeting"));
        assertNull(UiManager.findElement("UI76")); // the sound toggle is the system menu's, which refreshes it
        play.tap(320, 250); // ExitSystemSeting
        assertEquals(9, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("ReturnGame"));
        // Tapped only after settings has closed, so this is the system menu's own Option button,
        // and it must flip the recorded value.
        play.tap(280, 322); // Option in the system menu
        assertEquals(!sound, GameScreen.optionOn);

        play.tap(320, 226); // SystemHelp
        assertEquals(11, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("ExitSystemHelp"));
        play.tap(570, 350); // ExitSystemHelp
        assertEquals(9, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("ReturnGame"));
    }

    @Test
    public void returnHomeWaitsForTheTutorialThenLoadsTheHub() {
        // With the flag false, ReturnHome is refused and the state stays at 9. The flag is then
        // set and the same button is tapped again.
        GameLogic.tutorialDone = false;
        play.tap(320, 130); // ReturnHome: refused
        assertEquals(9, GameScreen.sceneState);
        GameLogic.tutorialDone = true;
        play.tap(320, 130);
        // Two frames let the hub load before its scene and map ids are checked.
        play.frames(2);
        assertEquals(7, GameScreen.sceneState);
        assertEquals(701, GameScreen.sceneId);
        assertEquals(701, GameScreen.mapId);
        assertNotNull(UiManager.findElement("SystemMenuKey"));
    }

    @Test
    public void returnMenuGoesToTheTitle() {
        play.tap(320, 274); // ReturnMenu
        assertEquals(5, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("StartGame"));
        play.tap(320, 130); // StartGame again: the intro was seen, so play starts in the hub
        // Two frames let the scene switch to hub 701 before the checks.
        play.frames(2);
        assertEquals(7, GameScreen.sceneState);
        assertEquals(701, GameScreen.sceneId);
    }
}
