/*
 * Plays scene 101 from a fresh Play started in setUp, and checks the HUD's controls through the
 * hero's state, positions, item counts and sounds. The helpers build on each other: attack is one
 * press of the attack button over two frames, attackFirstEnemy makes the enemy in slot 1
 * unbeatable and stands next to it first, and comboToLastHit repeats that until the combo's last
 * state. Hero states seen here are 0 idle, 1 walking, 24 to 28 the combo, 29 to 31 Ice, 35 ZaDi,
 * 40 BianZi and 32 DaPao. The later tests skip the HUD and call actor, terrain, image, pool and
 * script code directly; some of them reset the shared state they change.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.core.TileMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Play in the first gate (scene 101) and the hub (701) through the HUD: the pad, the attack button, the skill
 * buttons, fights, loot, the door and the gate map. The hero may be put next to a target (actors[playerIndex].x/y).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class StagePlayTest {
    private Play play;
    private Actor hero;

    @Before
    public void setUp() {
        GameState.hp = GameState.getMaxHp(0);
        play = new Play();
        play.startFirstGate();
        // Every test relies on starting in scene 101.
        assertEquals(101, GameScreen.sceneId);
        hero = GameScreen.actors[GameScreen.playerIndex];
    }

    /** The attack button held for one frame, then released: one attack step. */
    private void attack() {
        play.touch(MotionEvent.ACTION_DOWN, 590, 340);
        play.frame();
        play.touch(MotionEvent.ACTION_UP, 590, 340);
        play.frame();
    }

    @Test
    public void padWalksTheHeroAndTheCameraFollows() {
        int x = hero.x;
        int camera = GameScreen.cameraX;
        // Held for 30 frames of 50 ms, 1.5 seconds, the hero must cover more than 100 pixels,
        // which is 25600 in actor units.
        play.touch(MotionEvent.ACTION_DOWN, 150, 308); // right part of the pad
        play.frames(30);
        assertEquals(1, hero.state);
        // flags[0] is clear while walking right and set after the drag to the left.
        assertFalse(hero.flags[0]);
        assertTrue(hero.x > x + (100 << 8));
        assertTrue(GameScreen.cameraX > camera);

        x = hero.x;
        camera = GameScreen.cameraX;
        play.touch(MotionEvent.ACTION_MOVE, 40, 300); // dragged to the left part
        play.frames(10);
        assertTrue(hero.flags[0]);
        assertTrue(hero.x < x);
        assertTrue(GameScreen.cameraX < camera);

        play.touch(MotionEvent.ACTION_UP, 40, 300);
        play.frame();
        // Releasing the pad ends the walk: state 0, and x stays unchanged over five more frames.
        assertEquals(0, hero.state);
        x = hero.x;
        play.frames(5);
        assertEquals(x, hero.x);
    }

    @Test
    public void theAttackButtonHurtsAndKillsEnemies() {
        // The fire key goes straight to the activity's key handler, without a touch.
        play.demo.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        play.frame();
        assertEquals(24, hero.state); // the fire key attacks too
        play.demo.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        play.frames(10);
        // Ten frames after the release the attack step has ended.
        assertEquals(0, hero.state);

        Actor enemy = GameScreen.actors[1];
        int hp = enemy.hp;
        // 60 pixels left of the enemy on its row, facing right toward it.
        Stage.putHeroAt((enemy.x >> 8) - 60, enemy.y >> 8);
        hero.setFacing(false);
        play.touch(MotionEvent.ACTION_DOWN, 590, 340);
        play.frame();
        assertEquals(24, hero.state);
        play.touch(MotionEvent.ACTION_UP, 590, 340);
        play.frames(8);
        assertTrue(enemy.hp < hp);

        int blockers = GameState.blockersLeft;
        assertTrue(Stage.fight(play, 1) < 400);
        assertTrue(enemy.hp <= 0);
        // Killing the enemy in slot 1 lowers blockersLeft by exactly one.
        assertEquals(blockers - 1, GameState.blockersLeft);
    }

    /** Each attack step that hits goes on to the next one (24 to 28) while the button is tapped again, each with its sound. */
    @Test
    public void tappingOnDuringEachStepRunsTheCombo() throws Exception {
        String[] sounds = {"attack5", "attack4", "attack3", "attack6", "attack2"}; // steps 24 to 28
        int[] played = new int[sounds.length];
        for (int s = 0; s < sounds.length; s++) {
            played[s] = Hub.plays("sound/" + sounds[s] + ".ogg");
        }
        int highest = 0;
        // 40 single attacks on the unbeatable enemy; the highest combo state seen among them must
        // reach 28.
        for (int i = 0; i < 40; i++) {
            attackFirstEnemy();
            if (hero.state >= 24 && hero.state <= 28) {
                highest = Math.max(highest, hero.state);
            }
        }
        assertEquals(28, highest);
        // Twelve frames let the last step finish and play its sounds before they are counted.
        play.frames(12);
        for (int s = 0; s < sounds.length; s++) {
            assertTrue(sounds[s], Hub.plays("sound/" + sounds[s] + ".ogg") >= played[s] + (s == 3 ? 4 : 1)); // 27 strikes four times
        }
    }

    @Test
    public void iceAndZaDiCastWhileChargesLast() throws Exception {
        int ice = Hub.plays("sound/Ice.ogg");
        // With both unlock flags cleared, every cast spends a charge: Ice uses skillCharges[1],
        // ZaDi [0], BianZi [2] and DaPao [3].
        GameState.skillUnlocked = GameState.unlimitedSkills = false;
        GameState.skillCharges[0] = GameState.skillCharges[1] = 1;
        play.tap(518, 350); // Skill_Ice
        assertEquals(29, hero.state);
        assertEquals(0, GameState.skillCharges[1]);
        int whiteFrames = 0; // its state 30 tints the screen white, state 31 releases it
        for (int i = 0; i < 40; i++) {
            play.frame();
            whiteFrames += OverlayTest.pixel(320, 200) == 0xFFFFFF ? 1 : 0;
        }
        // The white tint must show in at least one of the 40 frames and in fewer than 10.
        assertTrue(whiteFrames > 0 && whiteFrames < 10);
        // One Ice cast plays its sound four times.
        assertEquals(ice + 4, Hub.plays("sound/Ice.ogg"));
        assertFalse(GameLogic.isBusy());
        // Once the cast is over, nothing may still be marked busy and the tile map must not be
        // disabled.
        assertFalse(TileMap.disabled);

        play.tap(528, 280); // Skill_ZaDi
        assertEquals(35, hero.state);
        assertEquals(0, GameState.skillCharges[0]);
        play.frames(60);
        assertEquals(0, hero.state);
        assertFalse(GameLogic.isBusy());

        play.tap(518, 350); // no charge left: no cast, the offer of unlimited skills (paid item 6)
        assertFalse(hero.state == 29);
        assertEquals(0, GameState.skillCharges[1]);
        assertEquals(6, PurchaseManager.currentItem);
        assertTrue(GameScreen.audioPlayer.active);
    }

    /** Attacks the enemy in slot 1 until the combo's last hit (state 28), which offers the finishers. */
    private void comboToLastHit() {
        // At most 40 attacks are allowed to reach the last hit.
        for (int i = 0; i < 40 && hero.state != 28; i++) {
            attackFirstEnemy();
        }
        assertEquals(28, hero.state);
    }

    @Test
    public void theComboFinisherOffersBianZiAndDaPaoForTwoSeconds() {
        GameState.skillUnlocked = GameState.unlimitedSkills = false;
        GameState.skillCharges[2] = GameState.skillCharges[3] = 1;
        play.tap(448, 350); // Skill_BianZi is hidden outside the offer
        assertEquals(0, hero.state);

        comboToLastHit();
        play.tap(448, 350); // Skill_BianZi
        assertEquals(40, hero.state);
        assertEquals(0, GameState.skillCharges[2]);
        play.frames(60);
        assertFalse(GameLogic.isBusy());

        comboToLastHit();
        // 45 frames are 2.25 seconds at 50 ms each, longer than the two-second offer.
        play.frames(45); // the offer ends unused
        play.tap(458, 280);
        assertFalse(hero.state == 32);

        comboToLastHit();
        play.tap(458, 280); // Skill_DaPao
        assertEquals(32, hero.state);
        assertEquals(0, GameState.skillCharges[3]);
        play.frames(60);
        assertFalse(GameLogic.isBusy());
    }

    @Test
    public void menuAndPauseWaitForARunningSkillAndOpenRightAfterHits() {
        // Unlocked and unlimited skills make DaPao castable without a charge.
        GameState.skillUnlocked = GameState.unlimitedSkills = true;
        comboToLastHit();
        play.tap(458, 280); // Skill_DaPao
        assertEquals(32, hero.state);
        play.tap(614, 17); // Pause: refused while DaPao runs
        assertNull(UiManager.findElement("FanHui"));
        play.tap(614, 47); // SystemMenuKey: likewise
        assertNull(UiManager.findElement("ReturnGame"));
        // Both refused taps leave the scene in its play state 7.
        assertEquals(7, GameScreen.sceneState);
        play.frames(60);

        // Three rounds, each opening the system menu (state 9) and the pause menu (17) right after
        // a hit, and each back in 7 afterwards.
        for (int i = 0; i < 3; i++) {
            attackFirstEnemy(); // its hit numbers still rise behind the menu
            play.tap(614, 47); // SystemMenuKey
            assertEquals(9, GameScreen.sceneState);
            play.tap(320, 82); // ReturnGame
            attackFirstEnemy();
            play.tap(614, 17); // Pause
            assertEquals(17, GameScreen.sceneState);
            play.tap(566, 37); // FanHui
            assertEquals(7, GameScreen.sceneState);
        }
    }

    /** Stands left of the enemy in slot 1 (made unbeatable), facing it, and attacks once. */
    private void attackFirstEnemy() {
        Actor enemy = GameScreen.actors[1];
        // hp and maxHp are both set to 100000 before every attack, so the enemy cannot fall during
        // the tests' 40 attacks.
        enemy.hp = enemy.maxHp = 100000;
        Stage.standLeftOf(enemy);
        attack();
    }

    @Test
    public void lootIsPickedUpAndCounted() {
        int lifePotions = GameState.getCount(104);
        int energyPotions = GameState.getCount(115);
        Stage.putHeroAt(420, 350); // potion, slot 6
        play.frames(3);
        assertEquals(lifePotions + 1, GameState.getCount(104));
        // A picked-up potion's flags[3] is cleared, the same as a beaten actor's.
        assertFalse(GameScreen.actors[6].flags[3]);
        Stage.putHeroAt(1200, 280); // energy potion, slot 7
        play.frames(3);
        assertEquals(energyPotions + 1, GameState.getCount(115));

        int gold = GameState.gold;
        // Up to 40 attacks on the crate until the gold changes.
        for (int i = 0; i < 40 && GameState.gold == gold; i++) {
            Stage.putHeroAt(1040, 450); // at the crate (slot 8): broken, it drops coins onto the hero
            hero.setFacing(false);
            attack();
        }
        assertTrue(GameState.gold > gold);
        assertFalse(GameScreen.actors[8].flags[3]);
    }

    @Test
    public void aClearedGateOpensItsDoorToTheStagesLastMap() {
        for (int k = 1; k <= 5; k++) {
            // The same walk as Stage.clear, but each fight must end within the 400-attack cap.
            Stage.putHeroAt(GameScreen.sceneData[k * 11 + 7] - 60, GameScreen.sceneData[k * 11 + 8]);
            play.frames(2);
            assertTrue(Stage.fight(play, k) < 400);
        }
        assertTrue(GameState.areaCleared);
        Actor door = GameScreen.actors[9];
        play.frames(2);
        assertEquals(1, door.state); // open
        Stage.putHeroAt(door.x >> 8, door.y >> 8);
        play.frames(3);
        // The next scene is whatever GameLogic gives after 101, in play state 7.
        assertEquals(GameLogic.getNextMap(101), GameScreen.sceneId);
        assertEquals(7, GameScreen.sceneState);
    }

    @Test
    public void theHubDoorOpensTheGateMapAndALockedGateSaysSo() {
        // The tutorial is marked done and gate 1 uncleared, so Gate2 is locked; messageOpen is
        // cleared so the next tap reaches the menu key.
        GameState.tutorialDone = true;
        GameState.levelsCleared[0] = false;
        GameScreen.messageOpen = false;
        play.tap(614, 47); // SystemMenuKey
        play.tap(320, 130); // ReturnHome
        play.frames(2);
        assertEquals(701, GameScreen.sceneId);
        hero = GameScreen.actors[GameScreen.playerIndex];
        // The hub's gate-map door is in slot 5; touching it opens the gate map, state 23.
        Stage.putHeroAt(1250, 300); // the gate-map door, slot 5
        play.frames(2);
        assertEquals(23, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("Gate1"));

        play.tap(320, 114); // Gate2, locked until gate 1 is cleared
        assertNotNull(UiManager.findElement("NoOpenGateKey"));
        // The locked-gate notice is shown and noGateActive is set until NoOpenGateKey closes it.
        assertTrue(GameScreen.noGateActive);
        play.tap(320, 248); // NoOpenGateKey
        assertNull(UiManager.findElement("NoOpenGateKey"));
        assertFalse(GameScreen.noGateActive);

        play.tap(530, 282); // GateFanHui: back to the hub
        assertEquals(7, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("SystemMenuKey"));
    }

    /** Slot 1 as the given behavior, with the hero out of its reach, ends the given state's animation: one tick. */
    private static Actor endAnimation(int behavior, int state) {
        Actor actor = GameScreen.actors[1];
        actor.behavior = behavior;
        // The hero is moved 800 pixels to the right of the actor, out of its reach, so one tick
        // only shows where the animation's end leads.
        Stage.putHeroAt((actor.x >> 8) + 800, actor.y >> 8);
        actor.setFacingAndState(state);
        // animDone marks the animation as finished, so the single updateEvent call takes the
        // state's end branch.
        actor.animDone = true;
        actor.updateEvent();
        return actor;
    }

    @Test
    public void aSprungTrapStrikesAfterItsWindUp() {
        // Behavior 14 goes from wind-up state 1 to state 2 when its animation ends.
        assertEquals(2, endAnimation(14, 1).state);
    }

    @Test
    public void aShotWithTheActorPoolFullIsSkipped() {
        // Every slot from actorStart to actorEnd is marked in use, so no free slot is left for a
        // shot.
        for (int k = GameScreen.stage.actorStart; k < GameScreen.stage.actorEnd; k++) {
            GameScreen.actors[k].flags[3] = true;
        }
        // The archer still moves on from 28 to 29 with no shot spawned.
        assertEquals(29, endAnimation(31, 28).state); // the archer's shot
    }

    @Test
    public void aChestsCoinsPayItsMoney() {
        Actor chest = GameScreen.actors[8];
        chest.behavior = 17;
        // -1 in the item fields makes the chest drop money only, 30 of it.
        chest.itemId = chest.subType = chest.args[0] = -1; // no items, money only
        chest.args[1] = 30;
        chest.setFacingAndState(1); // opened
        int gold = GameState.gold;
        // Up to 200 frames, 10 seconds, with the hero put back on the chest every frame while its
        // coins arrive.
        for (int i = 0; i < 200 && GameState.gold < gold + 30; i++) {
            Stage.putHeroAt(chest.x >> 8, chest.y >> 8);
            play.frame();
        }
        assertEquals(gold + 30, GameState.gold);
    }

    @Test
    public void aWalkerSnapsOntoASlopeInTheColumnToItsLeft() throws Exception {
        // terrainTypes and mapWidth are private statics, read by reflection; the terrain is stored
        // row by row, so tile (c, r) is at index w*r + c.
        java.lang.reflect.Field f = TileMap.class.getDeclaredField("terrainTypes");
        f.setAccessible(true);
        byte[] terrain = (byte[]) f.get(null);
        java.lang.reflect.Field fw = TileMap.class.getDeclaredField("mapWidth");
        fw.setAccessible(true);
        int w = (Short) fw.get(null);
        Actor walker = GameScreen.actors[1];
        int tw = TileMap.getTileWidth(), th = TileMap.getTileHeight();
        int[] b = walker.boundsRef(false);
        // lt and rt are the tile columns of the walker's left and right bounds, and row is the
        // tile row of its bottom; with 16-pixel tiles, a left edge at pixel 90 gives lt 5.
        int lt = ((walker.x >> 8) + b[0]) / tw, rt = ((walker.x >> 8) + b[2]) / tw, row = ((walker.y >> 8) + b[3]) / th;
        // Empties a five-row band from column lt-2 to rt+2, so only the two tiles set below can
        // affect the snap.
        for (int c = lt - 2; c <= rt + 2; c++) {
            for (int r = row - 2; r <= row + 2; r++) {
                terrain[w * r + c] = 0;
            }
        }
        terrain[w * row + lt - 1] = 64 | 6; // mirrored 45-degree slope to the left
        terrain[w * (row + 1) + rt] = 9; // floor under the right column, not empty
        // A negative vx moves the walker left, toward the slope column.
        walker.vx = -256;
        walker.vy = 0;
        assertTrue(walker.snapToPlatform(true));
        // The expected y is the last pixel row of tile row row: with row 10 and 16-pixel tiles, 11
        // * 16 - 1 = 175.
        assertEquals((row + 1) * th - 1, walker.y >> 8);
    }

    @Test
    public void anActorImageRetainedAsType8IsReleased() {
        // One retain and one release leave the new reference last in imageRefs with a count of 0;
        // it is then removed so the vector is back as it was.
        ImageRef.retain(8, 0);
        ImageRef.release(8, 0);
        ImageRef ref = (ImageRef) GameScreen.imageRefs.lastElement();
        assertEquals(8, ref.type);
        assertEquals(0, ref.refCount);
        GameScreen.imageRefs.removeElement(ref);
    }

    /** In scene 101 pool entries 0..5 are bound to slots 1, 2, 6, 7, 8 and 10. */
    @Test
    public void clearingTransientSpritesFreesTheirPoolEntries() {
        SceneCamera.clearTransientSprites();
        // Every pool entry up to slotCount must be free afterwards.
        for (int m = 0; m < GameScreen.slotCount; m++) {
            assertFalse("pool entry " + m, GameScreen.poolUsed[m]);
        }
    }

    @Test
    public void createAndSpawnCommandsWaitWhileEveryActorSlotIsInUse() {
        ScriptRunner runner = GameScreen.scriptRunner;
        // Every actor slot the runner can use is marked in use before the script runs.
        for (int n = runner.actorStart; n < runner.actorEnd; n++) {
            GameScreen.actors[n].flags[3] = true;
        }
        GameScreen.scriptTable = new int[][] {
            {17, GameScreen.playerIndex, 0, 0, 0, 0, 2, 0},
            {38, 1, 0, 100, 100, 0, 0, 0}};
        GameScreen.scriptPoint = 0;
        GameScreen.scriptRunning = true;
        runner.runScript();
        // Column 7 of both rows is still 0 after runScript: neither command got past waiting while
        // no slot was free.
        assertEquals(0, GameScreen.scriptTable[0][7]);
        assertEquals(0, GameScreen.scriptTable[1][7]);
        // The script state is reset so it does not carry into later tests.
        ScriptRunner.resetScript();
    }

    @Test
    public void aMissingStoryLeavesTheRunningOneInPlace() {
        // The key flag is set to 1 before the first story loads.
        GameState.flags[GameState.keyFlag] = 1;
        ScriptRunner.loadStory("2");
        int[][] story = GameScreen.scriptTable;
        assertNotNull(story);
        ScriptRunner.loadStory("0"); // no such file
        // assertSame checks that the very same array is still in place after the failed load, not
        // just equal contents.
        assertSame(story, GameScreen.scriptTable);
        // The kept story then runs once through the stage.
        GameScreen.stage.runScript();
    }
}
