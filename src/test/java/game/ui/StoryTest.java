package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home story: on arrival at 701 the merchant walks over and a dialog of several lines with portraits runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class StoryTest {

    @Test
    public void theHomeStoryMovesTheMerchantAndPagesItsDialogToTheEnd() {
        Play play = new Play();
        GameLogic.introSeen[0] = true;
        GameLogic.tutorialDone = false;
        GameScreen.messageOpen = false; // statics outlive a test; an open message would take the first tap
        int merchantX = Integer.MAX_VALUE;
        int lines = 0;
        play.tap(320, 130); // StartGame: the intro was seen, so home
        for (int i = 0; i < 400 && !GameLogic.tutorialDone; i++) {
            play.frame();
            if (Game.sceneId == 701 && Game.actors != null && Game.actors[4] != null) {
                merchantX = Math.min(merchantX, Game.actors[4].x >> 8);
            }
            if (Game.screen.dialogActive) {
                lines = Math.max(lines, Game.screen.lineIndex + 1);
            }
        }
        assertEquals(701, Game.sceneId);
        assertTrue(lines > 2);
        assertFalse(Game.screen.dialogActive);
        assertTrue(GameLogic.tutorialDone);
        assertTrue(merchantX < 960); // he walked over to the hero
    }
}
