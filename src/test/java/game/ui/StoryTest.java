/*
 * Starts a game from the title, then watches every frame of home scene 701 until the dialog opens.
 * It records the merchant's leftmost position and counts the frames whose centre pixel is black.
 * Then it pages the dialog with one tap per line and waits for GameLogic.tutorialDone. It checks
 * the HUD and tutorial elements by name through UiManager.findElement. The statics are set before
 * the first tap because values from earlier tests carry over.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The home story: on arrival at 701 a fade lifts a black overlay, the merchant walks over, a dialog of several lines with portraits
 * pages on the player's taps, and the tutorials (story and shop) show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class StoryTest {

    @Test
    public void theHomeStoryMovesTheMerchantPagesItsDialogOnTapsAndShowsTheTutorials() {
        Play play = new Play();
        GameLogic.introSeen[0] = true;
        GameLogic.tutorialDone = false;
        GameScreen.messageOpen = false; // statics outlive a test; an open message would take the first tap
        // Starts at Integer.MAX_VALUE so that Math.min keeps the smallest x seen. Actor x is fixed
        // point with 8 fraction bits, so >> 8 turns it into pixels.
        int merchantX = Integer.MAX_VALUE;
        int blackFrames = 0;
        play.tap(320, 130); // StartGame: the intro was seen, so home
        // Ends as soon as the dialog opens. The 200-frame cap makes a dialog that never opens fail
        // the asserts below instead of hanging.
        for (int i = 0; i < 200 && !Game.screen.dialogActive; i++) {
            play.frame();
            // The actors array and slot 4, the merchant followed here, are null-checked because
            // they may not be filled in the scene's first frames.
            if (Game.sceneId == 701 && Game.actors != null && Game.actors[4] != null) {
                merchantX = Math.min(merchantX, Game.actors[4].x >> 8);
                blackFrames += OverlayTest.pixel(320, 200) == 0 ? 1 : 0;
            }
        }
        assertEquals(701, Game.sceneId);
        assertTrue(blackFrames > 0); // the story opens on a black overlay, which a fade lifts
        assertFalse(Game.screen.overlayVisible);
        assertTrue(merchantX < 960); // he walked over to the hero
        assertTrue(Game.screen.dialogActive);
        // Masking with 0xFFFFFF drops alpha, leaving the button image's colour at (28, 28). One
        // frame later the screen pixel at (528, 280) must differ from it.
        int slam = UiManager.buttonImages[16][0].a.getPixel(28, 28) & 0xFFFFFF;
        play.frame();
        assertNotEquals(slam, OverlayTest.pixel(528, 280)); // the HUD's Skill_ZaDi hides while the dialog runs
        int lines = 0;
        // Each pass waits 80 frames, checks that the dialog is still open on line number `lines`,
        // then taps once. The cap of 20 bounds a dialog that never closes.
        for (int i = 0; i < 20 && Game.screen.dialogActive; i++) {
            play.frames(80); // the line is shown whole long before, and waits
            assertTrue(Game.screen.dialogActive);
            assertEquals(lines, Game.screen.lineIndex);
            Hub.tap(play, 320, 200);
            lines++;
        }
        // More than two taps were needed, so the dialog had at least three lines.
        assertTrue(lines > 2);
        assertFalse(Game.screen.dialogActive);
        for (int i = 0; i < 200 && !GameLogic.tutorialDone; i++) {
            play.frame();
        }
        assertTrue(GameLogic.tutorialDone);
        // Two more frames let the tutorial elements be built before they are looked up by name.
        play.frames(2);
        assertNotNull(UiManager.findElement("TeachHint")); // JuQingTeach over the HUD
        assertNotNull(UiManager.findElement("Cancel")); // ShopTeach
        Hub.tap(play, 320, 248); // its Cancel
        assertNull(UiManager.findElement("Cancel"));
        assertNotNull(UiManager.findElement("Pause")); // the HUD stays
    }
}
