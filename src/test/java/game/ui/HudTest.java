/*
 * Starts the first gate and strikes the enemy in slot 1, then reads pixels through
 * OverlayTest.pixel to check the HUD. The hero's bars show at once. The target's bar appears after
 * some hits and goes away after 60 frames with none. A test checks the combo count and that its
 * units digit stays fixed on the screen while the map scrolls.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-play HUD of DialogScreen: the hero's bars, and once an enemy is hit its health bar and the hit combo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class HudTest {
    private Play play;
    private Actor enemy;

    @Before
    public void setUp() {
        GameState.hp = GameState.getMaxHp(0);
        play = new Play();
        play.startFirstGate();
        enemy = Game.actors[1];
        // The enemy gets 100000 life, so eight attacks never kill it and it stays a valid target.
        enemy.hp = enemy.maxHp = 100000;
    }

    private void attack() {
        // Each attack first moves the hero to the left of the enemy. The touch at 590,340 is held
        // for one frame and released on the next.
        Stage.standLeftOf(enemy);
        play.touch(MotionEvent.ACTION_DOWN, 590, 340);
        play.frame();
        play.touch(MotionEvent.ACTION_UP, 590, 340);
        play.frame();
    }

    @Test
    public void theHeroBarsShowAndAHitEnemyGetsItsBar() {
        assertEquals(0xE03030, OverlayTest.pixel(120, 16)); // hp bar (UI14) at 105,13
        assertEquals(0x3070E0, OverlayTest.pixel(120, 37)); // mp bar (UI15) at 97,34
        // The target bar's colour must be missing before any hit, so the later check proves that
        // the hits made it appear.
        assertNotEquals(0xD02020, OverlayTest.pixel(370, 24));
        for (int i = 0; i < 4; i++) {
            attack();
        }
        assertEquals(0xD02020, OverlayTest.pixel(370, 24)); // the target's bar (UI44) at 367,20
        play.frames(70); // no hit for 60 frames: the target bar goes
        assertNotEquals(0xD02020, OverlayTest.pixel(370, 24));
    }

    @Test
    public void chainedHitsCountTheCombo() {
        for (int i = 0; i < 8; i++) {
            attack();
        }
        int combo = Game.screen.hitCombo;
        assertTrue(combo >= 3);
        // helperSlots[0] is the actor slot of the combo's units digit.
        Actor units = Game.actors[Game.stage.helperSlots[0]]; // the units digit, fixed on the screen
        assertTrue(units.flags[3]);
        assertEquals(413 << 8, units.x);
        assertFalse(units.scrollsWithMap);
        // With cameraX above 0 the map has scrolled, so a digit still found near screen x 413 is
        // fixed to the screen.
        assertTrue(GameScreen.cameraX > 0);
        boolean shown = false; // its digit (sheet 16, orange) stands at x 413 of the screen, wherever the map is
        for (int x = 398; x <= 428; x++) {
            for (int y = 100; y < 140; y++) {
                int rgb = OverlayTest.pixel(x, y);
                // A pixel counts as orange if its red is above 0xF0, its green above 0xA0 and its
                // blue below 0x40. The scan covers x 398 to 428 and y 100 to 139.
                shown |= rgb >> 16 > 0xF0 && (rgb >> 8 & 0xFF) > 0xA0 && (rgb & 0xFF) < 0x40;
            }
        }
        assertTrue(shown);
    }
}
