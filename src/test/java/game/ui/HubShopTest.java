/*
 * Starts each test in the hub through Hub.start() and buys at the stands by walking onto them and
 * tapping their keys. The tests check gold, counts and durability after each purchase, and the
 * refusal boxes when the gold runs short or nothing needs a repair. One test saves the progress,
 * finishes the activity and starts a new one to see it loaded. The last test builds a MaxSkill box
 * by hand to check that the click handler accepts the name MaxSkillKey.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.wanfeng.kjysblzs.Demo;

/** The hub's stands sell potions, skill uses and repairs for gold; a worn weapon asks for a repair; bought progress outlives a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class HubShopTest {
    private Play play;

    @Before
    public void setUp() {
        play = Hub.start();
    }

    @Test
    public void potionsAreBoughtWithGoldAndShortGoldSaysSo() {
        // The potion stand offers 500 for a pair of stacks: gold goes from 1000 to 500, and items
        // 104 and 115 each reach 10.
        Hub.walkTo(play, 47);
        assertNotNull(UiManager.findElement("BuyYaokey"));
        Hub.assertShows("BuyYao", "Price", 500);
        Hub.assertShows("BuyYao", "Gold", 1000);
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyYaokey
        assertNull(UiManager.findElement("BuyYaokey"));
        assertEquals(10, GameState.getCount(104));
        assertEquals(10, GameState.getCount(115));
        assertEquals(500, GameState.gold);

        // 499 is one short of the 500 price.
        GameState.gold = 499;
        Hub.walkAway(play);
        Hub.walkTo(play, 47);
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyYaokey
        assertEquals(10, GameState.getCount(104));
        assertEquals(499, GameState.gold);
        assertNotNull(UiManager.findElement("BuyNO")); // GameMessBuy: not enough money
        Hub.dismiss(play);
        Hub.tap(play, 390, 248); // BuyNO
        assertNull(UiManager.findElement("BuyNO"));

        Hub.walkAway(play);
        // The stand has to be left and entered again to reopen.
        Hub.walkTo(play, 47); // the stand opens again after a refusal
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyYaokey: refused again
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyYes: the gold offer
        assertNotNull(UiManager.findElement("ExitMessbuy"));
        Hub.tap(play, 400, 258); // ExitMessbuy
        // Gold is refilled before the next arrival so that one purchase succeeds again.
        GameState.gold = 1000;
        Hub.walkAway(play);
        Hub.walkTo(play, 47); // and after the offer
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyYaokey
        assertEquals(500, GameState.gold);
        // The hero still stands on the stand, yet after three frames no new offer appears.
        play.frames(3);
        assertNull(UiManager.findElement("BuyYaokey")); // once per arrival
    }

    @Test
    public void skillUsesAreBoughtWithGold() {
        // The charges start at 0, so the purchase must bring them to exactly 5, for 500 gold.
        GameState.skillCharges[0] = 0;
        Hub.walkTo(play, 49);
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuySkillKey
        assertNull(UiManager.findElement("BuySkillKey"));
        assertEquals(5, GameState.skillCharges[0]);
        assertEquals(500, GameState.gold);
    }

    @Test
    public void aWornWeaponAsksForARepairAndFullWeaponsSaySo() {
        Hub.tap(play, 600, 264); // QieHuan: LongYuan, which wears
        play.frames(2);
        // Index 2 of weapon 1's durability is the value the repair checks. 2500 gold leaves 500
        // after a 2000 repair.
        GameState.durability[1][2] = 0; // worn out
        GameState.gold = 2500;
        Hub.tap(play, 600, 340); // attack: refused until repaired
        assertNotNull(UiManager.findElement("BuyNaiJiuKey"));
        Hub.tap(play, 250, 248); // BuyNaiJiuKey: 2000 gold
        assertNull(UiManager.findElement("BuyNaiJiuKey"));
        assertEquals(GameState.maxDurability[1][2], GameState.durability[1][2]);
        assertEquals(500, GameState.gold);
        Hub.tap(play, 600, 340); // attack
        // After the repair the attack goes through, and the hero enters state 24.
        assertEquals(24, Game.actors[Game.playerIndex].state);
        play.frames(20);

        Hub.walkTo(play, 50); // the repair stand while both weapons are full
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyNaiJiuKey
        assertNotNull(UiManager.findElement("NaiJiuFullKey"));
        Hub.tap(play, 320, 248); // NaiJiuFullKey
        assertNull(UiManager.findElement("NaiJiuFullKey"));
        // The full-durability message charges nothing.
        assertEquals(500, GameState.gold);

        // A single point of wear on weapon 2 makes the stand offer a repair. The 500 gold left is
        // below the 2000 cost.
        GameState.durability[2][2] = 1;
        Hub.walkAway(play);
        Hub.walkTo(play, 50);
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyNaiJiuKey without 2000 gold
        assertEquals(1, GameState.durability[2][2]);
        assertNotNull(UiManager.findElement("BuyNO")); // GameMessBuy
    }

    @Test
    public void boughtProgressIsThereAfterARestart() {
        // 2000 gold pays 500 for the potions and 1000 for the skill level, leaving 500.
        GameState.gold = 2000;
        Hub.walkTo(play, 47);
        Hub.dismiss(play);
        Hub.tap(play, 250, 248); // BuyYaokey: 500 gold
        Hub.walkAway(play);
        Hub.tap(play, 614, 17); // Pause
        Hub.tap(play, 404, 37); // JiNeng
        Hub.tap(play, 520, 276); // SkillLvUp: 1000 gold
        assertEquals(500, GameState.gold);

        // After the purchases, the values in memory are wiped. Only what was saved can bring back
        // 500 gold, 10 of each potion, level 2 and a cost of 2000.
        GameState.gold = 0;
        GameState.counts[104] = GameState.counts[115] = 0;
        GameState.levels[0] = 1;
        GameState.skillCosts[0] = 1000;
        play.demo.finish();
        Robolectric.buildActivity(Demo.class).setup();
        assertEquals(500, GameState.gold);
        assertEquals(10, GameState.getCount(104));
        assertEquals(10, GameState.getCount(115));
        assertEquals(2, GameState.levels[0]);
        assertEquals(2000, GameState.skillCosts[0]);
    }

    /** A MaxSkill box whose button is MaxSkillKey (a name the click handler accepts) closes on it. */
    @Test
    public void theMaxSkillBoxClosesOnItsKey() {
        UiManager.initUI("MaxSkill");
        // The layout's own MaxSkillOK button is removed, so only the added button can close the
        // box.
        UiManager.elements.removeElement(UiManager.findElement("MaxSkillOK"));
        UiButton key = new UiButton();
        key.setCaption("MaxSkill");
        key.setupTwoImage("MaxSkillKey", 37, -1, 270, 230, 2);
        key.setVisible(true);
        key.activate();
        // The button takes the current load depth as its owner, like the elements the layout
        // loaded.
        key.setOwnerId(UiManager.loadDepth);
        UiManager.elements.addElement(key);
        // messageOpen is cleared, so the first tap reaches the button instead of being used to
        // clear the flag.
        GameScreen.messageOpen = false;
        Hub.tap(play, 320, 248); // MaxSkillKey
        assertNull(UiManager.findElement("MaxSkillKey"));
    }
}
