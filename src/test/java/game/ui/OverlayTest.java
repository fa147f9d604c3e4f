/*
 * Opens DialogScreen's overlays over the first scene and checks them through the back buffer's
 * pixels or the screen's visible flags. setUp resets the hero's hp, builds a Play and starts the
 * first gate before each test, because GameState's statics carry over from earlier tests. Each
 * test calls a show or add method on the screen, advances frames, answers with a tap or a key, and
 * then reads the result. pixel and count drop the alpha byte, so colors are compared as 0xRRGGBB.
 * The last three tests draw UiButtons into a 640x384 buffer of their own, and empty the UiManager
 * image slots they filled.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.api.graphics.Image;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * DialogScreen's boxes over play in scene 101: the message box (closed by a tap), the notice banner (runs its
 * course), the yes/no prompt and the option box (answered with the phone's keys), as the back buffer shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class OverlayTest {
    private Play play;
    private DialogScreen screen;

    @Before
    public void setUp() {
        // hp is a static left by the previous test, so it is set back to the maximum before the
        // scene starts.
        GameState.hp = GameState.getMaxHp(0);
        play = new Play();
        play.startFirstGate();
        screen = Game.screen;
    }

    /**
     * Masks off the alpha byte, so an opaque pixel compares equal to a plain 0xRRGGBB constant;
     * StagePlayTest uses this helper too, to spot a white screen.
     */
    static int pixel(int x, int y) {
        return GameView.surface.a.getPixel(x, y) & 0xFFFFFF;
    }

    /** How many pixels of this color the back buffer holds between the rows y0 and y1. */
    static int count(int color, int y0, int y1) {
        // Scans all 640 columns of every row from y0 up to y1, excluding y1; count(c, 150, 200)
        // therefore looks at 50 rows, 32000 pixels.
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < 640; x++) {
                n += pixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * A key takes two frames: one frame runs with the key held, so the game sees it down, and a
     * second frame runs after the release.
     */
    private void press(int keyCode) {
        play.demo.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        play.frame();
        play.demo.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        play.frame();
    }

    @Test
    public void aMessageShowsInItsBoxUntilATap() {
        screen.addMessage("Hello");
        play.frames(5); // the box grows to full width in four frames
        assertEquals(0x50CADF, pixel(11, 180)); // inner ring of the one-line box, rows 176-207
        // The tap at 320,40 lies well above the box's rows, so closing does not depend on touching
        // the box itself.
        Hub.tap(play, 320, 40);
        assertFalse(screen.messageVisible);
        assertNotEquals(0x50CADF, pixel(11, 180));
    }

    @Test
    public void aNoticeBannerRollsOutAndCloses() {
        screen.showNotice("Notice", 1);
        // Fourteen frames let the banner roll out before its ring is read; the 60 after that carry
        // it through to the end of its course.
        play.frames(14);
        assertEquals(0x441D02, pixel(320, 20)); // outer ring of the banner at row 20
        play.frames(60);
        // noticeState back at 0 marks the banner as closed.
        assertEquals(0, screen.noticeState);
        assertNotEquals(0x441D02, pixel(320, 20));
    }

    @Test
    public void theTownPromptIsAnsweredWithTheFireKey() {
        screen.showPrompt(0); // script command 3: go back to town?
        play.frames(5);
        assertTrue(count(0x46314F, 150, 200) > 0); // its text pages in, in the box's text color
        // The fire key answers yes: the game leaves for the hub, scene 701, in its play state 7.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Two frames after the press let the scene change take place before it is checked.
        play.frames(2);
        assertFalse(screen.promptVisible);
        assertEquals(701, Game.sceneId);
        assertEquals(7, Game.sceneState);
    }

    @Test
    public void theDifficultyOptionsTakeRightAndFire() {
        // Difficulty starts at 0, so one step right and a confirm must give exactly 1.
        GameState.difficulty = 0;
        screen.showOptions(0);
        play.frame();
        // Rows 171 to 212 hold 42 x 640 = 26880 pixels; more than 1000 in the box color means the
        // box is drawn, and fewer than 1000 afterwards means it is gone.
        assertTrue(count(0x2A2A40, 171, 213) > 1000); // the box (UI36)
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(screen.optionsVisible);
        assertEquals(1, GameState.difficulty);
        assertTrue(count(0x2A2A40, 171, 213) < 1000);
    }

    @Test
    public void aFallingImageLandsAtItsTarget() {
        // A 4x4 solid red image in slot 127 makes the landing spot easy to test with a single
        // pixel.
        Image red = Image.create(4, 4);
        red.a.eraseColor(0xFFFF0000);
        UiManager.uiImages[127] = red;
        Image buffer = Image.create(640, 384);
        UiButton fall = new UiButton();
        fall.setupFallingImage("Fall", 127, 100, 30, 0, 0, 0);
        fall.setVisible(true);
        // fallPhase is static, so it is reset to start the fall from its beginning.
        UiButton.fallPhase = 0;
        // Ten draws, each on a cleared buffer, so only the last drawn position is left to check.
        for (int i = 0; i < 10; i++) {
            buffer.a.eraseColor(0);
            fall.draw(buffer.getGraphics());
        }
        // The slot is emptied before the asserts run, so a failing assert still leaves no red
        // image behind for other tests.
        UiManager.uiImages[127] = null;
        // Drawn at 100,30, the 4x4 image covers columns 100 to 103 and rows 30 to 33, so 101,31
        // lies inside it.
        assertEquals(0xFFFF0000, buffer.a.getPixel(101, 31)); // landed at 100,30
        assertEquals(0, buffer.a.getPixel(101, 61)); // not at twice its height
    }

    @Test
    public void anIconButtonCentresItsOverlayOnItsOwnImage() {
        Image item = Image.create(10, 10);
        item.a.eraseColor(0xFF00FF00);
        // The button's own 40x40 image is blank, so only the 10x10 green overlay can paint pixels.
        UiManager.zoomButtonImages[30] = Image.create(40, 40);
        UiManager.itemImages[20] = new Image[] { item, item };
        UiButton icon = new UiButton();
        icon.setupOneImageZoomButton("Icon", 30, 20, 100, 100, 0);
        icon.setVisible(true);
        Image buffer = Image.create(640, 384);
        icon.draw(buffer.getGraphics());
        UiManager.zoomButtonImages[30] = null;
        UiManager.itemImages[20] = new Image[2];
        assertEquals(0xFF00FF00, buffer.a.getPixel(115, 115)); // 100 + (40 - 10) / 2
        // 112,112 lies inside the blank button but before the overlay's start at 115, so it stays
        // 0.
        assertEquals(0, buffer.a.getPixel(112, 112));
    }

    @Test
    public void theRightSoftKeyPutsAPickedUpItemInTheBag() {
        // Count 0 and not equipped at the start, so a count of 1 with equipped still false shows
        // the item went to the bag rather than being worn.
        GameState.counts[104] = 0;
        GameState.equipped[104] = false;
        Game.setInputTimers(0);
        screen.pickupItem = 104;
        screen.boxWidth = 176;
        Game.keyDown(65536); // right soft key
        // updatePickup runs between keyDown and keyUp, while the soft key is still held.
        screen.updatePickup();
        Game.keyUp(65536);
        assertEquals(1, GameState.getCount(104)); // stored in the bag
        assertFalse(GameState.isEquipped(104));
    }
}
