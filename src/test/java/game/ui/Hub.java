/*
 * Gives the shop tests a started game in the hub (map 701) with a known hero, and the helpers they
 * use there. start() resets every static a shop touches, because statics outlive a test, then taps
 * StartGame. tap, dismiss, walkTo and walkAway send touches and move the hero, and each runs
 * frames so the game can react. plays reads SoundManager's private map of played streams by
 * reflection. assertShows draws a ShowNumber line by hand and compares it with what the named
 * element draws.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.api.graphics.Graphics;
import android.api.graphics.Image;
import android.view.MotionEvent;

import app.core.Effects;
import app.core.ResourceLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The hub (scene 701) reached from the title with a known hero, and what the shop tests look at there. */
final class Hub {
    private Hub() {
    }

    /**
     * Starts the program, gives the hero the values of a fresh game with the intro and tutorial done
     * (statics outlive a test, so each test sets them), and taps StartGame, which leads to the hub.
     */
    static Play start() {
        Play play = new Play();
        GameState.gold = 1000;
        GameState.level = 1;
        // The life is set to the maximum for hero 0, so each shop test starts with a full bar.
        GameState.hp = GameState.getMaxHp(0);
        GameState.counts[104] = GameState.counts[115] = 0;
        // Four skills each start at level 1, with a cost of 1000 and 5 charges.
        for (int i = 0; i < 4; i++) {
            GameState.levels[i] = 1;
            GameState.skillCosts[i] = 1000;
            GameState.skillCharges[i] = 5;
        }
        // Only index 2 of each weapon's durability entry is refilled, from maxDurability.
        for (int w = 0; w < 3; w++) {
            GameState.durability[w][2] = GameState.maxDurability[w][2];
        }
        java.util.Arrays.fill(GameState.partsOwned, false);
        GameState.ultimateWeapon = GameState.unlimitedSkills = GameState.extraPurchased = false;
        GameState.tradeActive = false;
        Game.shopOpen = Game.messageOpen = false;
        GameLogic.introSeen[0] = true;
        GameLogic.tutorialDone = true;
        // Screen point 320,130 holds the StartGame button. Two frames later the hub is loaded,
        // which the assertions check.
        tap(play, 320, 130); // StartGame
        play.frames(2);
        assertEquals(7, GameScreen.sceneState);
        assertEquals(701, GameScreen.mapId);
        return play;
    }

    /**
     * A tap held for one frame, as a finger does: the tabs of the pause menu act while the touch is
     * down (UiButton's hover), the buttons when it is lifted.
     */
    static void tap(Play play, int x, int y) {
        play.touch(MotionEvent.ACTION_DOWN, x, y);
        play.frame();
        play.touch(MotionEvent.ACTION_UP, x, y);
        play.frame();
    }

    /** A modal opened with messageOpen takes one tap to clear that flag before its buttons react (TouchControls.handleTap). */
    static void dismiss(Play play) {
        assertTrue(GameScreen.messageOpen);
        // Point 320,10 is near the top edge, and the test uses it as an empty spot for the tap
        // that clears the flag.
        tap(play, 320, 10);
    }

    /** Puts the hero on the hub's stand of this actor type (47 potions, 49 skill uses, 50 durability). */
    static void walkTo(Play play, int standType) {
        for (Actor a : Game.actors) {
            // Only actors with behavior 2 count as stands. If several match, the last one in the
            // array decides the position. If none matches, the hero does not move.
            if (a != null && a.type == standType && a.behavior == 2) {
                // Positions are copied raw, with their fraction bits, so the hero stands exactly
                // on the stand.
                Game.actors[Game.playerIndex].x = a.x;
                Game.actors[Game.playerIndex].y = a.y;
            }
        }
        // Two frames let the stand notice the hero and open its layout.
        play.frames(2);
    }

    /** Puts the hero back where the hub starts, away from the stands. */
    static void walkAway(Play play) {
        // The shifts add the 8 fraction bits, so the hero stands at 200,400 in map units.
        Game.actors[Game.playerIndex].x = 200 << 8;
        Game.actors[Game.playerIndex].y = 400 << 8;
        play.frames(2);
    }

    /** How often the refusal sound (id 10, worning.ogg) has played. */
    static int warnings() throws ReflectiveOperationException {
        return plays("sound/worning.ogg");
    }

    /**
     * How often a sound effect was played. Robolectric's SoundPool gives every sound loaded from an asset
     * descriptor the same id and records no path for it, so the effects are seen in SoundManager's own map of
     * played streams.
     */
    static int plays(String path) throws ReflectiveOperationException {
        Field streams = SoundManager.class.getDeclaredField("playingStreams");
        streams.setAccessible(true);
        // The map is keyed by the sound's path. A path never played has no list, which counts as
        // 0.
        List<?> played = (List<?>) ((Map<?, ?>) streams.get(Game.soundPool)).get(path);
        return played == null ? 0 : played.size();
    }

    /**
     * The element of this name in the loaded layout shows the value: drawn alone, it equals the
     * number drawn with the image, place and digit size of its ShowNumber line.
     */
    static void assertShows(String layout, String name, int value) {
        String text = ResourceLoader.loadUtf8Text("/ui_data/" + layout + ".txt");
        // The text from the "ShowNumber:name," entry onward is kept. A layout without that entry
        // makes indexOf return -1, and substring throws.
        String line = text.substring(text.indexOf("ShowNumber:" + name + ","));
        // The fields run up to the next '#'. f[0] is the name, f[1] indexes UiManager.uiImages,
        // and f[2] to f[5] go to drawNumber. "ShowNumber:Gold,5,10,20,8,12#" gives [Gold, 5, 10,
        // 20, 8, 12].
        String[] f = line.substring("ShowNumber:".length(), line.indexOf('#')).split(",");
        // Both images use the full 640x384 game space, so the two drawings line up pixel for
        // pixel.
        Image expected = Image.create(640, 384);
        Effects.drawNumber(expected.getGraphics(), UiManager.uiImages[Integer.parseInt(f[1])], value,
                Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), 0, -1);
        Image shown = Image.create(640, 384);
        Graphics screen = GameScreen.canvas;
        // The real canvas is swapped back in finally, so the frames drawn later still reach the
        // screen even if draw throws.
        GameScreen.canvas = shown.getGraphics(); // numbers draw on GameScreen.canvas
        try {
            UiManager.findElement(name).draw(GameScreen.canvas);
        } finally {
            GameScreen.canvas = screen;
        }
        assertTrue(name + " shows " + value, expected.a.sameAs(shown.a));
    }
}
