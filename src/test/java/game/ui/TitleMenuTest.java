/*
 * Builds a fresh Play on the title screen (sceneState 5) for each test and taps buttons by their
 * position on the 640x384 dp landscape screen. Each test checks sceneState, named elements, option
 * flags, or the activity as Robolectric records it.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The title menu's buttons, tapped through the GameView as a player does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class TitleMenuTest {
    /**
     * Recreated in setUp, so each test starts on the title.
     */
    private Play play;

    @Before
    public void setUp() {
        play = new Play();
        GameScreen.messageOpen = false; // statics outlive a test; an open message would take the first tap
    }

    /**
     * Shorthand for play.tap with the same screen coordinates.
     */
    private void tap(int x, int y) {
        play.tap(x, y);
    }

    @Test
    public void helpOpensAndReturns() {
        assertEquals(5, GameScreen.sceneState);
        tap(320, 180); // Help
        assertEquals(11, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("HelpExit"));
        assertNull(UiManager.findElement("StartGame"));
        tap(560, 350); // HelpExit
        assertEquals(5, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("StartGame"));
    }

    @Test
    public void optionFlipsSoundAndItsIndicator() {
        // The second tap must restore the first value, so the check holds whatever an earlier test
        // left in the static.
        boolean before = GameScreen.optionOn;
        tap(320, 230); // Option
        assertEquals(!before, GameScreen.optionOn);
        tap(320, 230);
        assertEquals(before, GameScreen.optionOn);
    }

    @Test
    public void exitAsksAndNoStays() {
        tap(320, 330); // Exit
        assertTrue(GameScreen.exitConfirm);
        tap(395, 227); // ExitNo
        assertFalse(GameScreen.exitConfirm);
        assertNull(UiManager.findElement("ExitNo"));
        // After ExitNo the activity is still running. After ExitYes, Activity.isFinishing must
        // report true.
        assertFalse(play.demo.isFinishing());
        tap(320, 330);
        tap(245, 227); // ExitYes
        assertTrue(play.demo.isFinishing());
    }

    @Test
    public void moreGameOpensTheLink() {
        tap(320, 280); // MoreGame
        // Robolectric's shadow returns the next Intent passed to startActivity. A view intent
        // shows that the link was opened.
        Intent intent = org.robolectric.Shadows.shadowOf(play.demo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    public void startGameShowsTheIntroFirst() {
        // With the intro unseen, StartGame must go to state 3 with CGbutton instead of the hub.
        GameLogic.introSeen[0] = false;
        tap(320, 130); // StartGame
        assertEquals(3, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("CGbutton"));
    }
}
