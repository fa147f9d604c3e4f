/*
 * Drives the task system through the statics of GameState, GameScreen and TaskManager. setUp
 * resets hp, potion count 104, the reward arrays and the kill data, so task 0 is available (state
 * 1). playToTheRewardScreen then plays scene 102 up to reward state 22. Task states as used here
 * are 1 available, 2 accepted, 3 met and 4 handed in. The tests index taskData as six ints per
 * task: index 0 is the state and index 4 a reward item. killTargetData rows hold an enemy id and
 * the kills still to go. The last two tests call TaskManager directly with hand-made tables.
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

/**
 * Job 26: the village chief of scene 102 gives task 0 (kill four of enemy 3), the kills are counted,
 * and the reward screen's TaskFinish hands it in; job 27: the one-time rewards on that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class TaskTest {

    @Before
    public void setUp() {
        // Full hp so the hero lives through the fight in scene 102.
        GameState.hp = GameState.getMaxHp(0);
        GameState.counts[104] = 0;
        GameState.flags[0] = 1;
        GameState.tutorialDone = true;
        // A chained assignment clears all three flags.
        GameScreen.gateRewardPending = GameScreen.menuBlocked = GameScreen.exitPending = false;
        java.util.Arrays.fill(GameScreen.rewardClaimed, false);
        java.util.Arrays.fill(GameScreen.rewardAvailable, false);
        TaskManager.loadKillData(); // task 0 available (state 1)
    }

    @After
    public void tearDown() {
        // Each test ends with the reward screen still open. The statics would otherwise carry it
        // into the next test.
        GameScreen.gateRewardPending = GameScreen.menuBlocked = false; // statics outlive a test: the screen stays open
    }

    /** In scene 102: the chief's dialog, the fight, and the reward screen with TaskFinish over it. */
    private Play playToTheRewardScreen() {
        Play play = Stage.toLastMap();
        assertEquals(102, GameScreen.sceneId);
        // Taps until task 0 reaches state 2. The cap of 100 taps bounds a dialog that never gives
        // the task.
        for (int i = 0; i < 100 && TaskManager.getState(0) != 2; i++) {
            Hub.tap(play, 320, 200); // the chief's lines page on taps
        }
        assertEquals(2, TaskManager.getState(0)); // accepted at the end of the chief's lines
        play.tap(320, 200); // the "accepted" message
        // A fixed sum makes the reward arithmetic exact: 1000 plus the task's 200 gives 1200, and
        // adding the 500 reward gives 1700.
        GameState.gold = 1000;
        Stage.clear(play);
        assertEquals(0, TaskManager.killTargetData[0][1]); // four kills of enemy 3 counted down
        assertEquals(3, TaskManager.getState(0));
        // Steps frames until the reward screen is pending, with at most 100 frames.
        for (int i = 0; i < 100 && !GameScreen.gateRewardPending; i++) {
            play.frame();
        }
        assertEquals(22, GameScreen.sceneState);
        return play;
    }

    @Test
    public void theChiefsTaskIsAcceptedCountedAndHandedIn() {
        Play play = playToTheRewardScreen();
        assertNotNull(UiManager.findElement("TaskFinishKey"));
        Hub.dismiss(play);
        Hub.tap(play, 320, 248); // TaskFinishKey
        assertNull(UiManager.findElement("TaskFinishKey"));
        assertEquals(4, TaskManager.getState(0));
        assertEquals(1200, GameState.gold); // the task's 200 gold
        assertEquals(3, GameState.getCount(104)); // and its award, three life potions
        assertTrue(GameScreen.rewardClaimed[0]); // a one-time reward unlocked
        // Saves, then spoils task 0's state and the gold in memory. The new Play must reload both
        // from the save to pass.
        GameState.saveGame(GameScreen.saveSlot);

        TaskManager.taskData[0] = 1;
        GameState.gold = 0;
        new Play();
        assertEquals(4, TaskManager.getState(0));
        assertEquals(1200, GameState.gold);
    }

    @Test
    public void aRewardUnlockedByATaskIsClaimedOnce() {
        Play play = playToTheRewardScreen();
        Hub.dismiss(play);
        Hub.tap(play, 320, 248); // TaskFinishKey: unlocks reward 0
        Stage.readMessages(play);
        Hub.tap(play, 70, 318); // WuBaiJin: +500 gold
        assertEquals(1700, GameState.gold);
        assertTrue(GameScreen.rewardAvailable[0]);
        // The repeated tap and the still-locked LiangQianJin both leave gold at 1700 and the
        // screen in state 22.
        Hub.tap(play, 70, 318); // taken already
        Hub.tap(play, 320, 318); // LiangQianJin: still locked
        assertEquals(1700, GameState.gold);
        assertEquals(22, GameScreen.sceneState);

        GameState.gold = 0;
        // Cleared so that only the reload in new Play can set it again.
        GameScreen.rewardAvailable[0] = false;
        new Play(); // the claim saved the progress
        assertEquals(1700, GameState.gold);
        assertTrue(GameScreen.rewardAvailable[0]);
    }

    /** An unmet kill task earlier in the list does not stop a later met one from being marked met. */
    @Test
    public void aMetKillTaskAfterAnUnmetOneIsMarkedMet() {
        new Play();
        String[][][] texts = SpriteTable.taskTexts;
        // Two copies of task 0's text give two tasks, so checkTasks walks both.
        SpriteTable.taskTexts = new String[][][] { texts[0], texts[0] };
        // Both tasks start accepted (state 2). Task 0's target row has one kill left and task 1's
        // has none.
        TaskManager.taskData = new int[] { 2, 3, 0, 0, 0, 0, 2, 3, 0, 0, 0, 0 };
        TaskManager.killTargetData = new short[][] { { 3, 1 }, { 3, 0 } };
        try {
            TaskManager.checkTasks();
            assertEquals(2, TaskManager.getState(0)); // one kill still to go
            assertEquals(3, TaskManager.getState(1)); // all kills done
        } finally {
            SpriteTable.taskTexts = texts;
            TaskManager.loadKillData();
        }
    }

    @Test
    public void aTasksRewardItemGoesToTheBag() {
        new Play();
        TaskManager.loadKillData();
        // Slot 0 is zeroed too, so an item that landed there instead of in 104 would show.
        GameState.counts[0] = GameState.counts[104] = 0;
        TaskManager.taskData[4] = 104; // task 0 also rewards one life potion
        TaskManager.completeTask(0);
        // One reward item plus the award of three makes four.
        assertEquals(4, GameState.getCount(104)); // with its award of three
        assertEquals(0, GameState.getCount(0));
    }
}
