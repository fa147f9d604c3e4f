/*
 * Tests the paid-item panels of the pause store: a tap opens an item's panel, confirm taps its buy
 * key and waits for the order's answer, and PurchaseManager and GameState show the outcome.
 * PurchaseManager.state is 0 while a panel is shown and 2 while an order is open. It ends at 3
 * when the order is paid and at 4 when it is not, and a tap on the key after a result brings it
 * back to 0. Purchase.answerPaidForTest switches the answer to paid for a single test and is reset
 * in a finally block, so no later test gets paid orders.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wanfeng.kjysblzs.Demo;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Paid items: a store item opens its panel (PurchaseManager), a confirm orders through SmsSender
 * and the billing stand-in, which answers unpaid unless a test pays; cancel closes the panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class PurchaseTest {
    private Play play;

    @Before
    public void setUp() {
        play = Hub.start();
    }

    /** Confirms the open panel (its buy key below the store) and runs frames until the order is answered. */
    private void confirm() throws InterruptedException {
        Hub.tap(play, 320, 336);
        // Each round sleeps 10 ms and runs one frame, for at most 100 rounds while the state is
        // still 2; whatever state the loop ends with decides the asserts that follow.
        for (int i = 0; i < 100 && PurchaseManager.state == 2; i++) {
            Thread.sleep(10);
            play.frame();
        }
    }

    @Test
    public void storeItemsOpenTheirPanelAndAnUnpaidOrderChangesNothing() throws InterruptedException {
        Hub.tap(play, 614, 17); // Pause: the store, with the TuMo weapon's panel
        assertTrue(GameScreen.audioPlayer.active);
        assertEquals(5, PurchaseManager.currentItem);
        assertNotNull(UiManager.findElement("BuyMaxWeaponKey"));
        confirm();
        assertEquals(4, PurchaseManager.state); // not paid
        // An unpaid order grants nothing: no ultimate weapon, and two frames later the weapon is
        // still locked.
        assertFalse(GameState.ultimateWeapon);
        play.frames(2);
        assertFalse(GameState.weaponUnlocked);

        Hub.tap(play, 175, 200); // HuoDeJinBi: 20000 gold
        assertEquals(2, PurchaseManager.currentItem);
        assertEquals(0, PurchaseManager.state);
        assertNotNull(UiManager.findElement("BuyMoneyKey"));
        confirm();
        assertEquals(4, PurchaseManager.state);
        // The unpaid money pack leaves gold at the 1000 the hub starts with and adds no life
        // potion, item 104.
        assertEquals(1000, GameState.gold);
        assertEquals(0, GameState.getCount(104));

        Hub.tap(play, 184, 37); // ZhuJiao: leaving the store ends the purchase
        assertFalse(GameScreen.audioPlayer.active);
    }

    @Test
    public void cancelClosesThePanelOverThePlay() {
        // With no ZaDi uses left, its button opens the offer instead of casting.
        GameState.skillCharges[0] = 0;
        Hub.tap(play, 528, 280); // Skill_ZaDi without uses: the unlimited skills' panel
        assertEquals(6, PurchaseManager.currentItem);
        assertNotNull(UiManager.findElement("BuyOtherMaxSkillKey"));
        Hub.dismiss(play);
        Hub.tap(play, 400, 258); // ExitMessbuy
        assertNull(UiManager.findElement("BuyOtherMaxSkillKey"));
        assertFalse(GameScreen.audioPlayer.active);
        assertFalse(GameState.unlimitedSkills);
        assertEquals(0, GameState.skillCharges[0]);
    }

    @Test
    public void aPaidOrderGrantsTheItemAndSavesIt() throws InterruptedException {
        // The finally block resets the paid answer even if a tap or the wait throws.
        Purchase.answerPaidForTest(true);
        try {
            Hub.tap(play, 614, 17); // Pause
            Hub.tap(play, 175, 200); // HuoDeJinBi
            confirm();
        } finally {
            Purchase.answerPaidForTest(false);
        }
        assertEquals(3, PurchaseManager.state); // paid
        // 1000 at the start plus the 20000 of HuoDeJinBi gives 21000.
        assertEquals(21000, GameState.gold);
        Hub.tap(play, 320, 336); // the key again closes the result
        assertEquals(0, PurchaseManager.state);

        // Gold is zeroed and a fresh activity is started; reading 21000 again shows the paid
        // result was saved and is loaded at start.
        GameState.gold = 0;
        Robolectric.buildActivity(Demo.class).setup();
        assertEquals(21000, GameState.gold);
    }
}
