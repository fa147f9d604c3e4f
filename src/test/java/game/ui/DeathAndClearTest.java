/*
 * Plays the first gate until the hero dies, then checks what follows. When levelsUnlocked is set,
 * death opens a paid revive offer, and an unpaid order leads back to the title. When it is clear,
 * the hero revives free. A test also clears the last map and checks the reward screen, the step to
 * the hub and the saved gold. setUp and tearDown reset the statics the tests share, because they
 * survive from one test to the next.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 22: the hero's death and the revive offer; job 25: the stage-clear reward screen and the next map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class DeathAndClearTest {

    @Before
    public void setUp() {
        // Full life and no item 104, so the last check of the paid test can see that no revive
        // gift was added.
        GameState.hp = GameState.getMaxHp(0);
        GameState.counts[104] = 0;
        GameState.gold = 1000;
        GameState.flags[0] = 1;
        GameState.tutorialDone = true;
        // These scene flags are reset because a test that stopped during a reward or an exit would
        // leave them set.
        GameScreen.gateRewardPending = GameScreen.menuBlocked = GameScreen.exitPending = false;
        java.util.Arrays.fill(GameScreen.rewardClaimed, false);
        java.util.Arrays.fill(GameScreen.rewardAvailable, false);
        TaskManager.loadKillData();
    }

    @After
    public void tearDown() {
        GameState.levelsUnlocked = false; // statics outlive a test; the other tests play with the gates locked
    }

    /** Lets the enemy of slot 1 hit the hero, who has one life point left, until the hero lies dead. */
    private static void dieAt(Play play) {
        Actor enemy = GameScreen.actors[1];
        // The loop is capped at 300 frames, so a hero that never dies fails the caller's checks
        // instead of hanging.
        for (int i = 0; i < 300 && Stage.hero().state != 22; i++) {
            // Actor positions carry 8 fraction bits, so >> 8 gives the units putHeroAt takes. An
            // enemy at x 25600 puts the hero at 100 - 40 = 60, beside it again on every frame.
            Stage.putHeroAt((enemy.x >> 8) - 40, enemy.y >> 8);
            // Math.min lowers the life to 1 but never raises a lower value, so one hit is enough.
            GameState.hp = Math.min(GameState.hp, 1);
            play.frame();
        }
    }

    @Test
    public void deathOffersThePaidReviveWhichUnpaidLeavesForTheTitle() throws InterruptedException {
        GameState.levelsUnlocked = true; // the later gates are bought: a revive is paid
        Play play = new Play();
        // The flag is set both before and after new Play(), so it holds whatever starting the
        // program does to it.
        GameState.levelsUnlocked = true;
        play.startFirstGate();
        dieAt(play);
        assertEquals(0, GameState.hp);
        // The offer waits for audioPlayer to become active, for at most 100 frames.
        for (int i = 0; i < 100 && !GameScreen.audioPlayer.active; i++) {
            play.frame();
        }
        assertEquals(0, PurchaseManager.currentItem);
        assertNotNull(UiManager.findElement("BuyFuHuoKey"));
        // Forty frames later the element count is unchanged, so the offer was not added twice.
        int shown = UiManager.elements.size();
        play.frames(40); // the dead hero asks once only
        assertEquals(shown, UiManager.elements.size());

        Hub.tap(play, 240, 258); // BuyFuHuoKey: the order goes to billing, which answers unpaid
        // The sleep gives the billing answer wall-clock time to arrive. The loop ends when the
        // state leaves 2, or after 100 rounds.
        for (int i = 0; i < 100 && PurchaseManager.state == 2; i++) {
            Thread.sleep(10);
            play.frame();
        }
        assertEquals(4, PurchaseManager.state);
        // An unpaid order leaves the hero dead.
        assertEquals(0, GameState.hp);
        Hub.tap(play, 240, 258); // again: back to the offer
        assertEquals(0, PurchaseManager.state);
        Hub.tap(play, 400, 258); // ExitFuHuoKey: the title
        assertEquals(5, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("StartGame"));
        assertFalse(GameScreen.audioPlayer.active);
        assertEquals(0, GameState.getCount(104)); // no revive gift
    }

    @Test
    public void deathBeforeTheGatesAreBoughtRevivesFree() {
        GameState.levelsUnlocked = false;
        Play play = new Play();
        GameState.levelsUnlocked = false;
        play.startFirstGate();
        dieAt(play);
        // After the free revive, up to 200 frames are allowed for the hero to reach state 15.
        for (int i = 0; i < 200 && Stage.hero().state != 15; i++) {
            play.frame();
        }
        assertEquals(15, Stage.hero().state);
        assertEquals(GameState.getMaxHp(0), GameState.hp);
        assertFalse(GameScreen.audioPlayer.active);
    }

    @Test
    public void aClearedLastMapShowsTheRewardScreenAndATapGoesHome() {
        Play play = Stage.toLastMap();
        assertEquals(102, GameScreen.sceneId);
        // The unusual amount lets the end of the test tell the saved gold from the default.
        GameState.gold = 1234;
        Stage.clear(play);
        // The reward screen appears only after the clear has played out, so the test polls
        // gateRewardPending for at most 100 frames.
        for (int i = 0; i < 100 && !GameScreen.gateRewardPending; i++) {
            play.frame();
        }
        assertEquals(22, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("Box"));
        assertNotNull(UiManager.findElement("TaskFinishKey")); // the chief's task is met; this player skips it
        play.tap(320, 40); // the first tap only clears the message flag
        assertEquals(22, GameScreen.sceneState);
        play.frames(5);
        Stage.readMessages(play);
        play.tap(320, 40); // anywhere off the buttons
        play.frames(3);
        assertNull(UiManager.findElement("WuBaiJin"));
        assertEquals(701, GameScreen.sceneId);
        assertEquals(7, GameScreen.sceneState);
        assertFalse(GameScreen.exitPending);

        GameState.gold = 0;
        // Zeroing the gold and starting again reads the saved progress, so 1234 proves the clear
        // wrote it.
        new Play(); // the clear story saved the progress
        assertEquals(1234, GameState.gold);
    }
}
