/*
 * Drives DialogScreen's shop with key presses during play and checks menuState, gold and item
 * counts after each step. MENU opens the buy side and BACK the sell side. STAR opens the goods
 * list and POUND the upgrades. DPAD moves, CENTER confirms, and BACK leads out one level at a
 * time. Each press() holds a key for one frame and releases it on the next, so every step gets two
 * frames. The last test starts in the hub and opens the merchant's store with the fire key.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * DialogScreen's key-driven shop in play: MENU opens it on the buy side, BACK on the sell side; and the hub's
 * merchant, whose mark asks for the fire key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class KeyShopTest {
    private Play play;

    private void startFirstGate() {
        GameState.hp = GameState.getMaxHp(0);
        // Life is reset before new Play(), since the value survives earlier tests.
        play = new Play();
        play.startFirstGate();
    }

    private void press(int keyCode) {
        play.demo.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        play.frame();
        play.demo.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        play.frame();
    }

    /**
     * The menu level is read from GameScreen.game.menuState. 2 is the buy side, 20 the grid, and
     * 2000 the confirm box.
     */
    private int menuState() {
        return GameScreen.game.menuState;
    }

    @Test
    public void buyingTakesGoldForTheChosenQuantity() {
        startFirstGate();
        GameState.gold = 1000;
        int potions = GameState.getCount(104);
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(2, menuState());
        assertEquals(0x2E3440, OverlayTest.pixel(236, 296)); // the shop's panel (UI sprite set 12)
        int x = Stage.hero().x;
        press(KeyEvent.KEYCODE_DPAD_DOWN); // into the grid, on the life potion
        press(KeyEvent.KEYCODE_DPAD_RIGHT); // held steady: the shop holds the world
        // The hero's x is unchanged after a direction press, so the world stands still while the
        // shop is open.
        assertEquals(x, Stage.hero().x);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(20, menuState());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_RIGHT); // quantity 2
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2000, menuState());
        press(KeyEvent.KEYCODE_DPAD_CENTER); // yes
        assertEquals(20, menuState());
        assertEquals(potions + 2, GameState.getCount(104));
        // Two life potions cost 100, so one costs 50 here.
        assertEquals(900, GameState.gold);
        assertTrue(GameScreen.screen.messageVisible);
        play.frames(4);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // the message goes

        GameState.gold = 10;
        // The same path is repeated: the item, the quantity, then yes. With 10 gold nothing is
        // bought.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // too little gold: nothing bought
        assertEquals(potions + 2, GameState.getCount(104));
        assertEquals(10, GameState.gold);
        play.frames(4);
        press(KeyEvent.KEYCODE_BACK); // the message goes

        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, menuState());
        // BACK closed the shop level by level and did not ask to quit.
        assertFalse(GameScreen.exitConfirm);
    }

    /** The sell side: half the price, as many as held at most; an empty bag shows an empty grid. */
    @Test
    public void sellingGivesHalfThePriceForAtMostTheStackHeld() {
        startFirstGate();
        // A fresh counts array empties the bag except for the two of item 115 set below.
        GameState.counts = new int[GameState.counts.length];
        GameState.counts[115] = 2;
        GameState.gold = 0;
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, menuState());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, menuState());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, menuState());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < 3; i++) {
            // Three right presses would ask for 4, but the quantity stops at the 2 held.
            press(KeyEvent.KEYCODE_DPAD_RIGHT); // stops at the two held
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // yes
        assertEquals(10, menuState());
        assertEquals(0, GameState.getCount(115));
        // Selling both brings 50 gold, half the price for each.
        assertEquals(50, GameState.gold);
        play.frames(4); // the grid, now empty, draws under the message
        press(KeyEvent.KEYCODE_BACK); // the message goes
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, menuState());

        // The bag is now empty, yet the sell side still opens and CENTER stays at level 10.
        press(KeyEvent.KEYCODE_BACK); // the empty bag
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(10, menuState());
        press(KeyEvent.KEYCODE_DPAD_CENTER); // nothing to sell
        assertEquals(10, menuState());
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, menuState());
    }

    /** STAR: a category, a goods list, its detail and a confirm box; yes buys one and goes back to the detail. */
    @Test
    public void theGoodsMenuBuysOneOfTheChosenGoods() {
        startFirstGate();
        GameState.gold = 1000;
        int potions = GameState.getCount(GameState.goodsAt(0));
        press(KeyEvent.KEYCODE_STAR);
        assertEquals(4, menuState());
        // The category box grows in over six frames, and the first CENTER comes only after it is
        // fully shown.
        play.frames(6); // the category box grows in first
        press(KeyEvent.KEYCODE_DPAD_CENTER); // all goods
        assertEquals(40, menuState());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(4000, menuState());
        press(KeyEvent.KEYCODE_DPAD_CENTER); // yes
        assertEquals(400, menuState());
        assertEquals(potions + 1, GameState.getCount(GameState.goodsAt(0)));
        // The gold check reads the price from GameState.buyPrice instead of a fixed number.
        assertEquals(1000 - GameState.buyPrice(GameState.goodsAt(0)), GameState.gold);
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, menuState());
    }

    /** POUND: the items held; an upgrade costs gold and raises the level, and too little gold leaves both. */
    @Test
    public void anUpgradeSpendsGoldAndRaisesTheItemLevel() {
        startFirstGate();
        GameState.counts = new int[GameState.counts.length];
        GameState.counts[115] = 1;
        // The item levels are reset to 0, so the upgrade has to bring item 115 to exactly level 1.
        GameState.itemLevels = new int[GameState.itemLevels.length];
        GameState.gold = 600;
        press(KeyEvent.KEYCODE_POUND);
        assertEquals(5, menuState());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(500, menuState());
        press(KeyEvent.KEYCODE_DPAD_CENTER); // yes
        assertEquals(50, menuState());
        assertEquals(1, GameState.itemLevels[115]);
        // 600 gold less the 500 upgrade leaves 100.
        assertEquals(100, GameState.gold);
        play.frames(4);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // the message goes
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // 1000 asked, 100 held
        assertEquals(1, GameState.itemLevels[115]);
        assertEquals(100, GameState.gold);
    }

    /** The hub's merchant: standing at him shows the guide mark, and the fire key opens the store. */
    @Test
    public void theMerchantMarksHimselfAndTheFireKeyOpensTheStore() {
        play = Hub.start();
        // Point 960,330 in the hub is where the merchant stands.
        Stage.putHeroAt(960, 330);
        play.frames(3);
        assertTrue(GameScreen.screen.markVisible);
        boolean marked = false;
        // Any one of six frames may show the mark's colour, so the test does not depend on which
        // frame draws it.
        for (int i = 0; i < 6; i++) {
            play.frame();
            marked |= OverlayTest.pixel(320, 95) == 0xEBCB8B; // the mark (UI sprite set 17)
        }
        assertTrue(marked);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(17, GameScreen.sceneState);
        assertTrue(GameScreen.menuOpen);
        // The Menu element's value of 0 selects the Store tab.
        assertEquals(0, UiManager.getIfValueByName("Menu")); // the Store tab
    }
}
