/*
 * Opens the hub's pause menu with screen taps through Hub and checks what its tabs show against
 * GameState values set just before. Every tap goes through Play and one frame, so the lookups by
 * findElement and getIfValueByName see the menu as that frame left it. The skill test spends the
 * gold the hub starts with, which pays exactly one level-up, and then expects the second attempt
 * to be refused with one more warning. The weapon test cycles the hero's actor type with QieHuan
 * and closes the locked weapon's offer.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Pause in the hub's HUD: the menu's tabs show the hero's numbers, SkillLvUp raises skills for gold; QieHuan switches weapons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class PauseMenuTest {
    private Play play;

    @Before
    public void setUp() {
        // Every test starts from a fresh Play already in the hub, with the HUD shown.
        play = Hub.start();
    }

    @Test
    public void theTabsShowTheHerosNumbersAndFanHuiReturnsToPlay() {
        // Each stat gets a distinct number, so every assertShows can only match its own field.
        GameState.level = 3;
        GameState.hp = 250;
        GameState.gold = 4321;
        GameState.durability[1][2] = 123;
        GameState.levels[1] = 4;
        GameState.skillCharges[1] = 7;
        GameState.skillCosts[1] = 4000;

        Hub.tap(play, 614, 17); // Pause
        // sceneState 17 is the pause menu; FanHui brings it back to 7, play.
        assertEquals(17, GameScreen.sceneState);
        // The menu opens on its first tab, value 0, and the weapon list's element is already
        // there.
        assertEquals(0, UiManager.getIfValueByName("Menu"));
        assertNotNull(UiManager.findElement("ZhongJiWuQi"));

        Hub.tap(play, 184, 37); // ZhuJiao: the hero
        assertEquals(1, UiManager.getIfValueByName("Menu"));
        Hub.assertShows("GameMenuShop", "Stat22", 3);
        Hub.assertShows("GameMenuShop", "Stat6", 250);
        Hub.assertShows("GameMenuShop", "MaxHp", GameState.getMaxHp(0));
        Hub.assertShows("GameMenuShop", "Stat18", 4321);

        Hub.tap(play, 294, 37); // WuQi
        Hub.tap(play, 115, 170); // LongYuanJian
        assertEquals(1, UiManager.getIfValueByName("WeaponPoint"));
        // WeaponAtk reads column 0 of weapon 1's durability row, the same row whose column 2 is
        // set to 123 above.
        Hub.assertShows("GameMenuShop", "WeaponAtk", GameState.durability[1][0]);
        Hub.assertShows("GameMenuShop", "UI10_NaiJiu", 123);

        Hub.tap(play, 404, 37); // JiNeng
        Hub.tap(play, 115, 160); // Skill_2
        assertEquals(1, UiManager.getIfValueByName("SkillPoint"));
        Hub.assertShows("GameMenuShop", "UI10_skill2", 4);
        Hub.assertShows("GameMenuShop", "UI10_SkillTimes", 7);
        Hub.assertShows("GameMenuShop", "SkillCost", 4000);

        Hub.tap(play, 566, 37); // FanHui
        // Back in play, the menu's elements are gone and the HUD's Pause button has returned.
        assertEquals(7, GameScreen.sceneState);
        assertNull(UiManager.findElement("JiNeng"));
        assertNotNull(UiManager.findElement("Pause"));
    }

    @Test
    public void skillLvUpSpendsItsCostAndIsRefusedWhenGoldIsShort() throws ReflectiveOperationException {
        Hub.tap(play, 614, 17); // Pause
        // Skill_1 is already chosen when the JiNeng tab opens, so the level-up applies to
        // levels[0].
        Hub.tap(play, 404, 37); // JiNeng, Skill_1 chosen
        Hub.tap(play, 520, 276); // SkillLvUp
        // Level 2 with gold at 0: the first level-up cost all the gold held, and the next cost
        // shown is 2000.
        assertEquals(2, GameState.levels[0]);
        assertEquals(0, GameState.gold);
        Hub.assertShows("GameMenuShop", "UI10_skill1", 2);
        Hub.assertShows("GameMenuShop", "Gold", 0);
        Hub.assertShows("GameMenuShop", "SkillCost", 2000);

        // The warning count is taken just before the refused tap, so exactly one more is expected
        // and nothing else may change.
        int warnings = Hub.warnings();
        Hub.tap(play, 520, 276); // SkillLvUp without the gold
        assertEquals(warnings + 1, Hub.warnings());
        assertEquals(2, GameState.levels[0]);
        assertEquals(0, GameState.gold);
    }

    @Test
    public void qieHuanSwitchesTheWeaponAndALockedOneOffersItsUnlock() {
        Actor hero = Game.actors[Game.playerIndex];
        // The hero starts as type 0; one QieHuan makes it type 36.
        assertEquals(0, hero.type);
        Hub.tap(play, 600, 264); // QieHuan: XuanTian to LongYuan
        assertEquals(36, hero.type);
        // selectedChoice is read two frames after the switch.
        play.frames(2);
        assertEquals(1, GameState.selectedChoice);

        Hub.tap(play, 600, 264); // QieHuan: TuMo is locked
        // The next weapon in the cycle is locked: the type stays 36 and the CloseTuMo offer opens
        // instead.
        assertEquals(36, hero.type);
        assertNotNull(UiManager.findElement("CloseTuMo"));
        Hub.dismiss(play);
        Hub.tap(play, 390, 248); // CloseTuMo
        assertNull(UiManager.findElement("CloseTuMo"));
        // Closing the offer puts the hero back on type 0, the first weapon, and leaves
        // weaponUnlocked false.
        assertEquals(0, hero.type);
        assertFalse(GameState.weaponUnlocked);
    }
}
