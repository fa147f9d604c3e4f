/*
 * Walks the hero onto the trigger of the ending in the first gate, waits for scene state 16 and
 * then for the FanHuiZhuCaiDan button. A tap on the button is refused while the ending is still
 * being written out. After 100 more frames, a tap returns to the title.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 29: the story that ends the game scrolls the end text, GameEnd pages the ending, and FanHuiZhuCaiDan leads to the title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class EndingTest {

    @Test
    public void theEndTextLeadsBackToTheTitleOnceTheEndingIsShown() {
        Play play = new Play();
        play.startFirstGate();
        assertEquals(101, GameScreen.sceneId);
        Stage.putHeroAt(60, 330); // the ending's trigger in scene 101 (story 2)
        // The waits are bounded at 100 and 1000 frames, so a missing trigger fails the assertion
        // rather than looping forever.
        for (int i = 0; i < 100 && GameScreen.sceneState != 16; i++) {
            play.frame();
        }
        assertEquals(16, GameScreen.sceneState); // the end text scrolls
        for (int i = 0; i < 1000 && UiManager.findElement("FanHuiZhuCaiDan") == null; i++) {
            play.frame();
        }
        assertNotNull(UiManager.findElement("FanHuiZhuCaiDan"));
        Hub.tap(play, 570, 350); // refused while the ending is still being written out
        assertNotNull(UiManager.findElement("FanHuiZhuCaiDan"));
        play.frames(100);
        Hub.tap(play, 570, 350);
        assertEquals(5, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("StartGame"));
    }
}
