/*
 * Checks that saving and loading slot 0 brings back every kind of progress, and that a worn weapon
 * needs a repair. The save test writes distinct values, saves them, overwrites them and loads
 * them, then reads them back through other accessors. The repair test wears the chosen weapon and
 * checks that owning all three parts removes the need.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wanfeng.kjysblzs.Demo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    @Test
    public void progressIsReadBackFromTheRecordStore() {
        // Starting the activity plays the title music, and Robolectric's MediaPlayer must know the
        // clip first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Robolectric.buildActivity(Demo.class).setup();
        GameState.gold = 1234;
        GameState.level = 7;
        GameState.counts[104] = 3;
        GameState.levels[1] = 3;
        GameState.durability[1][2] = 17;
        GameState.partsOwned[4] = true;
        GameState.introSeen[0] = true;
        GameState.tutorialDone = true;
        GameState.levelsCleared[0] = true;
        Game.rewardAvailable[2] = true;
        GameState.saveGame(0);

        // Each value is changed before the load, so a load that restored nothing fails every
        // assertion.
        GameState.gold = 0;
        GameState.level = 1;
        GameState.counts[104] = 0;
        GameState.levels[1] = 1;
        GameState.durability[1][2] = 300;
        GameState.partsOwned[4] = false;
        GameState.introSeen[0] = false;
        GameState.tutorialDone = false;
        GameState.levelsCleared[0] = false;
        Game.rewardAvailable[2] = false;
        GameState.loadGame(0);

        assertEquals(1234, GameState.gold);
        // The loaded values are read through GameLogic and accessor methods, so they are checked
        // under other names than the ones that were written.
        assertEquals(7, GameLogic.getLevel(0));
        assertEquals(3, GameState.getCount(104));
        assertEquals(3, GameState.getSkillLevel(0, 1));
        assertEquals(17, GameLogic.durability[1][2]);
        assertTrue(GameLogic.partsOwned[4]);
        assertTrue(GameLogic.introSeen[0]);
        assertTrue(GameLogic.tutorialDone);
        // levelsCleared[0] was saved, and the load opens gate 1.
        assertTrue(GameLogic.gateOpen[1]);
        assertTrue(Game.rewardAvailable[2]);
    }

    @Test
    public void aWornWeaponNeedsARepairUnlessAllItsPartsAreOwned() {
        GameState.selectedChoice = 1;
        GameState.durability[1][2] = 1;
        GameState.partsOwned[0] = GameState.partsOwned[1] = GameState.partsOwned[2] = false;
        // Before applyChoice(1), a durability of 1 asks for no repair.
        assertFalse(GameLogic.needsRepair());
        GameState.applyChoice(1);
        assertTrue(GameLogic.needsRepair());
        // The worn weapon also shows in the counts, where countOf(0) is above countLimit(0).
        assertTrue(GameState.countOf(0) > GameState.countLimit(0));

        GameState.partsOwned[0] = GameState.partsOwned[1] = GameState.partsOwned[2] = true;
        assertFalse(GameLogic.needsRepair());
    }
}
