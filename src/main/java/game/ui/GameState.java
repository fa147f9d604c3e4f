/*
 * Keeps the hero's stats, items, skills, weapons, story flags and stage progress in static fields,
 * and works out the numbers the rest of the game asks for. Many methods are several names for one
 * value. Several arrays are shared under two names, so writing through one name changes the other.
 * Derived fields (the menu names of paid items, open gates, the selected weapon) are rebuilt by
 * sync, which updateLogic runs every frame and saveGame and loadGame run around the record. The
 * save is a flat stream of ints, booleans and shorts, whose order and array lengths saveGame and
 * loadGame must keep in step.
 */
package game.ui;

import android.api.b.a_2;
import android.util.Log;

import app.core.MathUtil;
import app.core.TileMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;

/**
 * The game's own rules and the hero's progress, all static. There is one hero, so the hero index
 * that callers pass (a hero id, an actor slot or 0) always selects that hero. Half the files reach
 * this class as GameLogic. Progress is kept in the record store "GAME_<slot>" (saveGame) and read
 * back at start by loadGame.
 */
public class GameState {

	// ── The hero ──
	static int hpBase = 300, mpBase = 100, atkBase = 30, defBase = 10, spdBase = 10, luckBase = 5;
	static int level = 1, exp, gold = 1000;
	/**
	 * Static initializers run top to bottom, so these read hpBase 300 and mpBase 100 and start at
	 * hpAt(300, 1) = 300 and 100; placed above the bases, they would read 0.
	 */
	static int hp = hpAt(hpBase, 1), mp = mpAt(mpBase, 1);
	static int playerId, heroIndex, currentHero, currentSlot, stage;

	// ── Items: counts by item id (104 life potion, 115 energy potion) ──
	static final int[] GOODS = { 104, 115 };
	/**
	 * Same order as GOODS: index 0 names item 104 and index 1 names item 115. goodsIndex turns an
	 * item id into this index, and the GOODS_DATA rows use it too.
	 */
	static final String[] GOODS_NAMES = { "生命药", "能量药" };
	/** Per good: life restored, energy restored, price. */
	static final int[][] GOODS_DATA = { { 100, 0, 50 }, { 0, 50, 50 } };
	/**
	 * Indexed directly by item id, so ids run 0 to 255; itemLevels and equipped share that index.
	 */
	static int[] counts = new int[256];
	static int[] itemLevels = new int[256];
	static boolean[] equipped = new boolean[256];
	static int inventory, maxItemLevel = 9;
	static boolean autoUse;

	// ── Skills: index 0 ZaDi, 1 Ice, 2 BianZi, 3 DaPao (the Skill_1..4 tabs); 4 and 5 are passive ──
	static int[] levels = { 1, 1, 1, 1, 1, 1 };
	/**
	 * The same array as levels: levelUpSkill raises levels, and getSkillLevel reads it through
	 * this name.
	 */
	static int[] skillLevels = levels;
	static int[] skillCharges = { 5, 5, 5, 5 };
	static int[] skillCosts = { 1000, 1000, 1000, 1000 };
	/** Script command 64 switches the skill buttons on and off. */
	static boolean[] skillEnabled = { true, true, true, true, true, false, false, false };
	/**
	 * The same array as skillEnabled, so a write through either name shows in both and in the
	 * save.
	 */
	static boolean[] switchSet = skillEnabled;

	// ── Weapons: 0 XuanTian, 1 LongYuan, 2 TuMo (hero types 0, 36, 35); per weapon attack, crit, uses ──
	static int[][] maxDurability = { { 10, 0, 0 }, { 30, 10, 300 }, { 60, 20, 300 } };
	/**
	 * Starts with the same values as maxDurability but is a separate array. Only column 2, the
	 * uses left, wears down (applyChoice), and all three rows are saved.
	 */
	static int[][] durability = { { 10, 0, 0 }, { 30, 10, 300 }, { 60, 20, 300 } };
	static int[] weaponLevels = { 1, 1, 1 };
	/** LongYuan parts 0 to 2 and TuMo parts 3 to 5; all three make that weapon's durability unlimited. */
	static boolean[] partsOwned = new boolean[6];
	/**
	 * selectedChoice picks the durability row (0 to 2); sync copies it to selectedWeapon.
	 */
	static int selectedChoice, selectedWeapon, selectedItem = -1;

	// ── Paid items (PurchaseManager names) and the names the menus read them under (see sync) ──
	static boolean levelsUnlocked, extraPurchased, ultimateWeapon, unlimitedSkills, vipUnlocked;
	static int attackMultiplier = 1, profileId;
	static boolean stageCleared, naiJiuUnlocked, weaponUnlocked, skillUnlocked;
	static int attackLevel = 1;

	// ── Story and stages ──
	/** Intro 0 is the first CG (Game sets it when the CG ends). */
	static boolean[] introSeen = new boolean[8];
	static boolean[] switchOn = new boolean[8];
	static boolean tutorialDone;
	/** Story flags (script command 45). Flag 0 is the key flag: stories start during play only while it is set. */
	static int[] flags = new int[32];
	static int keyFlag;
	static {
		// A new game starts with the key flag set; loadGame replaces every flag with the saved
		// ones.
		flags[0] = 1;
	}
	static final int TUTORIAL_FLAG = 1;
	static boolean[] levelsCleared = new boolean[7];
	static boolean[] gateOpen = { true, false, false, false, false, false };
	/**
	 * The same array as gateOpen. Entry 0 stays true, and sync sets every later entry from the
	 * clear of the stage before it.
	 */
	static boolean[] slotAvailable = gateOpen;
	static boolean[] fragments = new boolean[5];
	static boolean[] itemSold = new boolean[7];
	/**
	 * Keys are levelId * 1000 + slot: slot 7 in level 203 is 203007, which stays distinct while
	 * slots stay below 1000. The marks are not saved.
	 */
	static HashSet<Integer> marks = new HashSet<Integer>();
	/**
	 * The home map is 701, where getNextMap sends finished stages.
	 */
	static int townMapId = 701, townEntry, bossScene, bossSceneId, dateIndex, stageNumber;
	static boolean resetOnPass = true, debugMode;

	// ── Per scene ──
	static int blockersLeft, enemyCount, waitTimer, hitCount, lastHitActor, carryActor = -1;
	static boolean areaCleared, carryActive, tradeActive, taskDone, popupShown, locked, mapLocked, pendingSkip;
	static boolean freezeTime, freezeCamera, showBars, showIcons;
	static int currentIcon, controlMode, difficulty;
	static int teleportX, teleportY, entryX, entryY;
	static int returnMap, returnState, returnX, returnY, savedLevel, savedDoor, savedState, savedType;
	static int savedX, savedY, savedPosX, savedPosY, savedHeight;
	static boolean savedActive;
	static int pendingX, pendingY, pendingDir, pendingAlt, pendingSpeed;
	/**
	 * The actors array seen by the last tickLogic, compared by reference to spot a scene load.
	 */
	private static Actor[] loadedActors;
	static int[] orbitActors = new int[4], orbitAngle = new int[4], orbitRadius = new int[4];
	/** Buff 0 raises attack, buff 1 defence, by their value in percent. Both auras count the seconds down. */
	static final int BUFF_SECONDS = 30;
	static int[] buffValues = new int[2];
	/**
	 * Both start full, and clearBuffs sets them back to this value.
	 */
	static int[] buffTimes = { BUFF_SECONDS, BUFF_SECONDS };

	static void log(Object o) {
		Log.d("Game", String.valueOf(o));
	}

	// ── Stats. Every stat grows by a tenth of its base per level. ──
	static int hpAt(int base, int lv) { return base * (9 + lv) / 10; }
	/**
	 * hpAt, which every stat uses, is base * (9 + lv) / 10 in integer arithmetic. Level 1 gives
	 * the base itself, level 10 gives 300 * 19 / 10 = 570 life, and attack 30 at level 2 gives 33.
	 */
	static int mpAt(int base, int lv) { return hpAt(base, lv); }
	static int attackAt(int base, int lv) { return hpAt(base, lv); }
	static int defenseAt(int base, int lv) { return hpAt(base, lv); }
	static int agilityAt(int base, int lv) { return hpAt(base, lv); }
	static int luckAt(int base, int lv) { return hpAt(base, lv); }

	/**
	 * None of these reads the hero argument. GameLogic declares its own getCount and itemCount,
	 * and a static call binds to the class named in it. So GameLogic.itemCount gives the level,
	 * while GameState.itemCount gives the life.
	 */
	static int getHp(int hero) { return hp; }
	static int hp(int hero) { return hp; }
	/** StageScene's name for the hero's life. */
	static int itemCount(int hero) { return hp; }
	static int mp(int hero) { return mp; }
	static int getMaxHp(int hero) { return hpAt(hpBase, level); }
	static int maxHp(int hero) { return getMaxHp(hero); }
	static int getMaxMp(int hero) { return mpAt(mpBase, level); }
	static int maxMp(int hero) { return getMaxMp(hero); }
	static int getLevel(int hero) { return level; }
	static int level(int hero) { return level; }
	static void setHp(int hero, int value) { hp = value; }
	static void setMp(int hero, int value) { mp = value; }

	static int getPlayerAttack(int hero) {
		int w = selectedChoice;
		// Weapon 0 always adds its attack. The others add theirs only while uses remain or
		// durability is unlimited, and add 0 otherwise.
		int weapon = w == 0 || durability[w][2] > 0 || unlimited(w) ? durability[w][0] : 0;
		// Example at level 1 with weapon 1 and uses left: 30 + 30 is 60, and buff 20 makes 60 *
		// 120 / 100 = 72, times attackMultiplier 1. The percentage is truncated before the
		// multiplier applies.
		return (attackAt(atkBase, level) + weapon) * (100 + buffValues[0]) / 100 * attackMultiplier;
	}

	static int getAtk(int hero) { return getPlayerAttack(hero); }
	static int getDefense(int hero) { return defenseAt(defBase, level) * (100 + buffValues[1]) / 100; }
	static int getDef(int hero) { return getDefense(hero); }
	static int getSpd(int hero) { return agilityAt(spdBase, level); }
	static int getLuck(int hero) { return luckAt(luckBase, level); }
	/**
	 * Integer division: luck 5 gives 1.
	 */
	static int getAccuracy(int hero) { return getLuck(hero) / 4; }

	/** 200 (a double hit) with the hero's luck plus the weapon's crit as the chance in percent, else 100. */
	static int getCritRoll(int hero) {
		// At level 1 with weapon 1, luck 5 plus crit 10 gives a 15 percent chance of 200.
		return MathUtil.chancePercent(getLuck(hero) + durability[selectedChoice][1]) ? 200 : 100;
	}

	/** experience / experience for the next level / gold, as the hero tab shows them. */
	static int getStat(int i) { return new int[] { exp, level * 100, gold }[i]; }

	/**
	 * Life stops at 0 for any damage above it.
	 */
	static void applyDamage(int hero, int damage) { hp = Math.max(0, hp - damage); }
	/**
	 * Capped at the maximum for the current level.
	 */
	static void addEnergy(int hero, int amount) { mp = Math.min(getMaxMp(hero), mp + amount); }

	/** Paid item 7: ten levels more, at most 99, with life and energy refilled. */
	static void levelUp(int hero) {
		// Level 95 becomes 99, not 105, and life and energy refill to the new maxima.
		level = Math.min(99, level + 10);
		hp = getMaxHp(hero);
		mp = getMaxMp(hero);
	}

	// ── Enemies: their itemId is their strength ──
	static int getEnemyHp(int id, boolean special) { return (400 + 60 * id) * (special ? 3 : 1); }
	/**
	 * Enemy numbers grow linearly with the id or itemId. itemId 5 hits for 20 + 60 = 80, twice
	 * that when special, and getEnemyHp for id 5 special is (400 + 300) * 3 = 2100.
	 */
	static int getEnemyAttack(Actor enemy) { return (20 + 12 * enemy.itemId) * (enemy.isSpecial ? 2 : 1); }
	static int getEnemyDefense(int id, boolean special) { return (5 + 6 * id) * (special ? 2 : 1); }
	static int getDodge(int id, boolean special) { return special ? 15 : 5; }
	static void initStats(Actor actor) { actor.hp = actor.maxHp = 0; }
	/** Chests and breakables count the drops they gave in counter, from 0. */
	static void initDrops(Actor actor) { actor.counter = 0; }

	/** Experience for the kill, levels gained from it, and the kill tasks. */
	static void onEnemyDeath(Actor enemy) {
		exp += 10 + 5 * enemy.itemId;
		// A loop, so one kill can give several levels. Example: level 1 with 90 exp and an enemy
		// of itemId 2 adds 20, making 110. Then 100 is paid for level 2 and 10 is left. At level
		// 99, exp keeps growing and no level is added.
		while (level < 99 && exp >= level * 100) {
			exp -= level * 100;
			level++;
			hp = getMaxHp(0);
			mp = getMaxMp(0);
		}
		TaskManager.onEnemyKilled(enemy.type);
	}

	// ── Money ──
	static void addGold(int amount) { gold += amount; }
	static void addMoney(int amount) { gold += amount; }
	static boolean hasGold(int amount) { return gold >= amount; }
	static boolean hasMoney(int amount) { return gold >= amount; }
	static void spendGold(int amount) { gold -= amount; }
	static void spendMoney(int amount) { gold -= amount; }

	/** The price of the shop stands: 500 times the stage number, 500 at home. */
	static int getCostForScene(int sceneId) { return 500 * Math.max(1, sceneId / 100 % 7); }

	/** Pays kind 0 (ten of each potion, or skill uses) or kind 1 (a repair, twice that) when the gold suffices. */
	static boolean canAfford(int kind) {
		// The stage digit sets the price. Scene 305 gives 3, so 1500; scene 701 gives 7 % 7 = 0,
		// raised to 1, so 500. Kind 1 doubles it: 3000 at 305.
		int cost = getCostForScene(Game.sceneId) * (kind + 1);
		if (gold < cost) {
			return false;
		}
		// Paid here: a true result means the gold is already gone, and a false one spends nothing.
		gold -= cost;
		return true;
	}

	// ── Items ──
	static void addItem(int id, int n) { counts[id] += n; }
	static void addItems(int id, int n) { counts[id] += n; }
	static void removeItems(int id, int n) { counts[id] -= n; }
	static void grantItem(int id, int n) { if (id >= 0) counts[id] += n; }
	static int getCount(int id) { return counts[id]; }
	static int getCount(int bag, int id) { return counts[id]; }
	static void setCounter(int id, int n) { counts[id] = n; }
	/** Takes n of item id: a finished collect task hands its items in (TaskManager.completeTask re-checks after it). */
	static void addCount(int id, int n) { counts[id] = Math.max(0, counts[id] - n); }
	static boolean isOwned(int id) { return counts[id] > 0; }
	/** Life restored by the item. */
	static int getStock(int id) { int g = goodsIndex(id); return g < 0 ? 0 : GOODS_DATA[g][0]; }
	/** Energy restored by the item. */
	static int getRareStock(int id) { int g = goodsIndex(id); return g < 0 ? 0 : GOODS_DATA[g][1]; }
	/**
	 * Only the two goods restore anything, so only 104 and 115 are usable.
	 */
	static boolean isUsable(int id) { return getStock(id) + getRareStock(id) > 0; }
	static int baseHp(int id) { return getStock(id); }
	static int baseMp(int id) { return getRareStock(id); }
	static int baseAttack(int id) { return 0; }
	static int baseDefense(int id) { return 0; }
	static int baseAgility(int id) { return 0; }
	static int baseLuck(int id) { return 0; }

	/** Drinks one of the item: its life and energy, up to the maxima. */
	static void useItem(int id) {
		if (counts[id] > 0) {
			counts[id]--;
			// Each value is capped at its maximum for the current level, and the item is used up
			// even when both are already full.
			hp = Math.min(getMaxHp(0), hp + getStock(id));
			mp = Math.min(getMaxMp(0), mp + getRareStock(id));
		}
	}

	/** A type 24 drop shows the life potion in state 0 and the energy potion in state 1. */
	static int getItemFrame(int id) { return id == 115 ? 1 : 0; }

	static int goodsIndex(int id) {
		for (int i = 0; i < GOODS.length; i++) {
			if (GOODS[i] == id) {
				return i;
			}
		}
		return -1;
	}

	static String itemName(int id) { int g = goodsIndex(id); return g < 0 ? "???" : GOODS_NAMES[g]; }
	static String getItemLabel(int id) { return itemName(id); }
	static String getItemName(int bag, int index) { return itemName(itemAt(bag, index)); }
	/** No text for no item (-1, the slot of an empty bag): DialogScreen then draws no description. */
	static String describe(int id, int lv, boolean full, boolean pickup) {
		if (id < 0) {
			return null;
		}
		// Example: item 104 at level 2 with full set gives its name, then +2, then 100/0.
		return itemName(id) + (lv > 0 ? "+" + lv : "") + (full && isUsable(id) ? " " + getStock(id) + "/" + getRareStock(id) : "");
	}
	static String getDescription(int id, int lv, boolean full) { return describe(id, lv, full, false); }
	static String goodsInfo(int index) { return describe(goodsAt(index), 0, true, false); }
	static int iconIndex(int id) { return goodsIndex(id); }
	static int iconFor(int icon) { return icon; }
	/** Usable goods are 0x80 and 4 (DialogScreen's shop category 0 asks both). */
	static int itemFlags(int id) { return isUsable(id) ? 0x84 : 0; }
	static int itemTypeCount() { return counts.length; }
	static short goodsAt(int index) { return (short) GOODS[index]; }
	static int goodsCount() { return GOODS.length; }
	static int buyPrice(int id) { int g = goodsIndex(id); return g < 0 ? 0 : GOODS_DATA[g][2]; }
	/**
	 * Half the buy price, rounded down: 50 gives 25.
	 */
	static int sellPrice(int id) { return buyPrice(id) / 2; }

	static boolean buyGoods(int index) {
		// index is a position in GOODS, not an item id.
		int price = buyPrice(goodsAt(index));
		if (!hasGold(price)) {
			return false;
		}
		spendGold(price);
		addItem(goodsAt(index), 1);
		return true;
	}

	/** The items held, in id order. */
	static int bagCount() {
		int n = 0;
		for (int c : counts) {
			if (c > 0) {
				n++;
			}
		}
		return n;
	}

	static int bagSize(int bag) { return bagCount(); }

	static short itemAt(int bag, int index) {
		for (int id = 0; id < counts.length; id++) {
			// index-- compares the old value and counts down only on held items, so it stops at
			// the index-th held id. Example: with counts[104] 3 and counts[115] 1, index 0 gives
			// 104, 1 gives 115 and 2 gives -1.
			if (counts[id] > 0 && index-- == 0) {
				return (short) id;
			}
		}
		return -1;
	}

	static int indexOf(int bag, int id) {
		for (int i = 0; i < bagCount(); i++) {
			if (itemAt(bag, i) == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * index must be below bagCount, since an itemAt of -1 would index itemLevels at -1 and throw.
	 */
	static int itemLevel(int bag, int index) { return itemLevels[itemAt(bag, index)]; }
	static boolean isEnhanced(int id) { return id >= 0 && itemLevels[id] > 0; }
	/**
	 * Level 0 costs 500 to raise, and level 2 costs 1500.
	 */
	static int upgradeCost(int lv) { return (lv + 1) * 500; }
	static void upgradeItem(int index) { itemLevels[itemAt(0, index)]++; }
	/**
	 * baseAttack and baseDefense return 0 for every id, so this is false for every item.
	 */
	static boolean canEquip(int hero, int id) { return baseAttack(id) + baseDefense(id) > 0; }
	static void equip(int hero, int id, boolean on) { equipped[id] = on; }
	static boolean isEquipped(int id) { return equipped[id]; }

	// ── Skills ──
	static int getSkillLevel(int hero, int skill) { return skillLevels[skill]; }

	/** Raises a skill by one level, up to 5, for its cost in gold; the next level costs 1000 more. */
	static void levelUpSkill(int skill) {
		// At level 5, or when the gold is short, only sound 10 plays and nothing changes.
		if (levels[skill] >= 5 || !hasGold(skillCosts[skill])) {
			DialogScreen.playSound(10);
			return;
		}
		spendGold(skillCosts[skill]);
		levels[skill]++;
		// Example: level 1 pays 1000 and reaches 2, so the next level costs 2000.
		skillCosts[skill] = levels[skill] * 1000;
		// Saved at once to currentSlot.
		saveGame(currentSlot);
	}

	/** Five more uses of every skill. */
	static void buySkillTimes() {
		for (int i = 0; i < skillCharges.length; i++) {
			skillCharges[i] += 5;
		}
	}

	/**
	 * Skill index, flag and hero state differ per skill. Ice is skill 1, flag 0, state 29; ZaDi is
	 * 0, 1, 35; DaPao is 3, 2, 32; BianZi is 2, 3, 40.
	 */
	static void castIce() { cast(1, 0, 29); }
	static void castZaDi() { cast(0, 1, 35); }
	static void castDaPao() { cast(3, 2, 32); }
	static void castBianZi() { cast(2, 3, 40); }

	/**
	 * Uses a charge (none with unlimited skills) and starts the hero's skill state. The map goes
	 * dark and the glow runs until the skill ends (StageScene: stopBgm, or states 32 and 40);
	 * Game.pendingFlags[flag] marks the skill running until its last state.
	 */
	private static void cast(int skill, int flag, int state) {
		if (!skillUnlocked) {
			// With skillUnlocked, which sync copies from unlimitedSkills, no charge is taken.
			skillCharges[skill]--;
		}
		Game.pendingFlags[flag] = true;
		Game.effectActive = true;
		TileMap.disabled = true;
		// The flags are set before the state changes, so isBusy already reports the skill when its
		// first state runs.
		Game.actors[Game.playerIndex].setFacingAndState(state);
	}

	/** Ends the dark map and glow of the Ice and ZaDi skills. */
	static void stopBgm() {
		TileMap.disabled = false;
		Game.effectActive = false;
	}

	static void playBgmA() { DialogScreen.playSound(2); }
	static void playBgmB() { DialogScreen.playSound(14); }

	static void setSceneMusic(int id) { DialogScreen.playSound(id); }

	/** A skill runs (the pad does not move the hero meanwhile). */
	static boolean isBusy() {
		for (boolean running : Game.pendingFlags) {
			if (running) {
				return true;
			}
		}
		return false;
	}

	static boolean isLocked() { return locked; }

	/** The tutorial's forced action (script command 58) is on. */
	static boolean isTutorialActive() { return Game.pendingFlag; }

	// ── Weapon durability ──
	private static boolean unlimited(int w) {
		// Weapon w uses parts w*3-3 to w*3-1: w 1 needs parts 0, 1 and 2, and w 2 needs 3, 4 and
		// 5. It must not be given 0, which would index -3; wears and getPlayerAttack test for 0
		// first.
		return naiJiuUnlocked || partsOwned[w * 3 - 3] && partsOwned[w * 3 - 2] && partsOwned[w * 3 - 1];
	}

	/**
	 * Weapon 0 never wears.
	 */
	private static boolean wears(int w) { return w > 0 && !unlimited(w); }

	/** One attack step with weapon w uses one of its uses. */
	static void applyChoice(int w) {
		// Stops at 0 and never goes below it.
		if (wears(w) && durability[w][2] > 0) {
			durability[w][2]--;
		}
	}

	/** Uses the next attack step needs, and uses left: the prompt is raised when they are short. */
	static int countOf(int hero) { return wears(selectedChoice) ? 1 : 0; }
	/**
	 * countOf is 1 for a weapon that wears and 0 otherwise, and countLimit is its uses left. So a
	 * wearing weapon at 0 uses needs 1 against 0 left.
	 */
	static int countLimit(int hero) { return durability[selectedChoice][2]; }

	static boolean needsRepair() { return wears(selectedChoice) && durability[selectedChoice][2] <= 0; }
	static boolean canBuy() { return needsRepair(); }

	// ── Buffs ──
	/** Clears both buffs and sets their time full again for the next pickup. */
	static void clearBuffs() {
		buffValues[0] = buffValues[1] = 0;
		buffTimes[0] = buffTimes[1] = BUFF_SECONDS;
	}

	// ── Stages and scenes ──
	static int getLevelIndex(int mapId) { return mapId / 100 - 1; }
	/**
	 * getLevelIndex is mapId / 100 - 1: scene 305 is index 2.
	 */
	static int slotOf(int sceneId) { return getLevelIndex(sceneId); }
	static int slotIndex(int selection) { return selection + 1; }
	/** Maps 209 to 609 end stages 2 to 6 with a boss; fragment n - 1 opens the boss door of stage n. */
	static boolean isBossLevel(int mapId) { return mapId > 200 && mapId < 700 && mapId % 100 == 9; }
	/**
	 * isBossLevel holds for 209, 309 and so on up to 609, but not for 109 or 709. Map 309's
	 * fragment index is 2.
	 */
	static int getFragmentIndex(int mapId) { return mapId / 100 - 1; }
	/**
	 * Map 305 gives 309, the boss map of its stage.
	 */
	static int getKEY_MAP_ID(int mapId) { return mapId / 100 * 100 + 9; }
	/**
	 * 102 and any boss map lead home to 701; any other map leads to the next number, so 305 leads
	 * to 306.
	 */
	static int getNextMap(int mapId) { return mapId == 102 || isBossLevel(mapId) ? townMapId : mapId + 1; }
	/** Home plays its tutorial story (/story_data/701.bin) until the tutorial is done. */
	static int getMapScene(int sceneId) { return tutorialDone ? -1 : sceneId; }

	static void loadMapScene(int story) {
		// getMapScene gives -1 once the tutorial is done, and -1 loads no story.
		if (story >= 0) {
			ScriptRunner.loadStory(String.valueOf(story));
		}
	}

	static boolean allGatesDone() {
		// Only the first six stages count, although levelsCleared has seven entries.
		for (int i = 0; i < 6; i++) {
			if (!levelsCleared[i]) {
				return false;
			}
		}
		return true;
	}

	static void setStage(int s) { stage = s; }

	static void enterGate(int mapId) {
		// stage is the hundreds digit: 305 is stage 3.
		stage = mapId / 100;
		ScriptRunner.passGate(mapId, 0);
	}

	static void enterMap(int mapId) { ScriptRunner.passGate(mapId, 0); }
	static void changeScene(int sceneId, int entry) { ScriptRunner.passGate(sceneId, entry); }

	/** passGate calls this while resetOnPass. */
	static void resetTimers(int n) { waitTimer = n; }

	static void endScene() {
	}

	static void resume() { Game.paused = false; }

	/** A trigger plays story event n. */
	static void setEvent(int sceneId, int n) { ScriptRunner.loadStory(String.valueOf(n)); }

	/** Chests opened and triggers used, by level and slot. */
	static void markOpened(int slot) { marks.add(Game.levelId * 1000 + slot); }
	/**
	 * Same key as markOpened, so a chest and a trigger in one slot share a mark.
	 */
	static void markUsed(int slot) { marks.add(Game.levelId * 1000 + slot); }

	static int getFlag(int id) { return flags[id]; }

	static void setFlag(int id, int value) {
		flags[id] = value;
		// Flag 1 also drives tutorialDone (true for any value above 0), which getMapScene reads.
		if (id == TUTORIAL_FLAG) {
			tutorialDone = value > 0;
		}
	}

	static void setSpeed(int actor, int speed) {
		Game.actors[actor].moveSpeed = speed;
		// walkSpeed takes the opposite sign of speed while the actor's flags[0] is set, and
		// moveSpeed keeps the sign given.
		Game.actors[actor].walkSpeed = Game.actors[actor].flags[0] ? -speed : speed;
	}

	static void setSpeedFade(int actor, int speed, boolean fade) { setSpeed(actor, speed); }
	static void setMax(int actor, int value) { Game.actors[actor].hp = Game.actors[actor].maxHp = value; }

	/**
	 * The shop stands at home: 1 potions, 2 skill uses, 3 durability. The stand actor opens its menu
	 * once per arrival, so a refusal that left tradeActive set does not keep it closed.
	 */
	static void openCarryMenu(int stand) {
		tradeActive = true;
		Game.messageOpen = true;
		// stand must be 1 to 3; any other value indexes outside the three names and throws.
		UiManager.initUI(new String[] { "BuyYao", "BuySkill", "BuyNaiJiu" }[stand - 1]);
	}

	/** A finished task unlocks the first of the n one-time rewards still locked. */
	static void openScene(int n) {
		// Only the first n rewards are checked, and n may exceed 5 (the length of rewardClaimed)
		// only when an earlier reward is still locked.
		for (int i = 0; i < n; i++) {
			if (!Game.rewardClaimed[i]) {
				Game.rewardClaimed[i] = true;
				return;
			}
		}
	}

	/** Completes every task whose goal is met. */
	static void finishTask() {
		// taskData holds six ints per task, and every task in state 3 is completed in one pass.
		for (int id = 0; id < TaskManager.taskData.length / 6; id++) {
			if (TaskManager.getState(id) == 3) {
				TaskManager.completeTask(id);
			}
		}
	}

	static void finishPurchase() {
		tradeActive = false;
		// Saved to currentSlot, the slot that the save itself records.
		saveGame(currentSlot);
	}

	/** After each change of progress in the menus: saves it. */
	static void updateStats(int slot) { saveGame(slot); }

	/** Every frame: the paid flags under the menus' names, the gates, the weapon and the hero's form. */
	static void updateLogic() {
		sync();
		Actor hero = Game.actors[Game.playerSlot];
		// Only the three hero forms are copied; any other type leaves pendingDir as it was.
		if (hero.type == 0 || hero.type == 35 || hero.type == 36) {
			pendingDir = hero.type;
		}
	}

	/**
	 * Every frame: after a scene load (SceneCamera.allocateSlots makes a new actors array and counts
	 * the blockers in enemyCount) those blockers are the ones left to beat; no blockers, no fight.
	 */
	static void tickLogic() {
		// Reference comparison: only a new array counts as a load, not changes inside the old one.
		if (Game.actors != loadedActors) {
			loadedActors = Game.actors;
			blockersLeft = enemyCount;
			// Zeroed so the next load counts its blockers from zero. Example: a load with 3
			// blockers leaves blockersLeft 3, enemyCount 0 and areaCleared false.
			enemyCount = 0;
			areaCleared = blockersLeft == 0;
		}
	}

	private static void sync() {
		weaponUnlocked = ultimateWeapon;
		skillUnlocked = unlimitedSkills;
		attackLevel = attackMultiplier;
		naiJiuUnlocked = extraPurchased;
		stageCleared = levelsUnlocked;
		selectedWeapon = selectedChoice;
		// Gate i opens with the clear of stage i - 1. Gate 0 is never touched here and stays open.
		for (int i = 1; i < gateOpen.length; i++) {
			gateOpen[i] = levelsCleared[i - 1];
		}
	}

	// ── Saving ──
	static void saveRecord(String name, byte[] data) {
		try {
			a_2 store = a_2.a(name);
			if (store.a() == 0) {
				store.a(data, data.length);
			} else {
				store.a(1, data, data.length);
			}
			store.c();
		} catch (IOException e) {
			log(name + ":" + e);
		}
	}

	/** Record 1 of the store, or null when there is none. */
	static byte[] loadRecord(String name) {
		try {
			a_2 store = a_2.a(name);
			// Null when the store holds nothing and also on an error, so loadGame then keeps the
			// values it has.
			byte[] data = store.a() == 0 ? null : store.b();
			store.c();
			return data;
		} catch (IOException e) {
			log(name + ":" + e);
			return null;
		}
	}

	/** Saves the progress to store "GAME_<slot>", and the paid items. */
	static void saveGame(int slot) {
		sync();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The layout, which loadGame reads back in the same order. It starts with seven ints
			// (28 bytes) and one boolean. Then come 311 ints of arrays: counts 256, levels 6,
			// charges 4, costs 4, flags 32 and durability 9, for 1244 bytes. Then 44 booleans,
			// then the taskData ints and the killTargetData shorts. That makes 1317 bytes before
			// the task data.
			for (int v : new int[] { level, exp, hp, mp, gold, stage, currentSlot }) {
				out.writeInt(v);
			}
			out.writeBoolean(tutorialDone);
			// Array lengths are part of the format: a record written with other lengths shifts
			// every later field when it is read.
			for (int[] a : new int[][] { counts, levels, skillCharges, skillCosts, flags,
					durability[0], durability[1], durability[2] }) {
				for (int v : a) {
					out.writeInt(v);
				}
			}
			for (boolean[] a : new boolean[][] { partsOwned, introSeen, skillEnabled, levelsCleared,
					fragments, Game.rewardAvailable, Game.rewardClaimed }) {
				for (boolean v : a) {
					out.writeBoolean(v);
				}
			}
			for (int v : TaskManager.taskData) {
				out.writeInt(v);
			}
			for (short[] row : TaskManager.killTargetData) {
				for (short v : row) {
					out.writeShort(v);
				}
			}
			out.close();
			saveRecord("GAME_" + slot, bytes.toByteArray());
		} catch (IOException e) {
			log("GAME_" + slot + ":" + e);
		}
		// Runs even when writing the record failed.
		PurchaseManager.saveState();
	}

	/** Reads back the progress saved in store "GAME_<slot>" and the paid items; the game calls it at start. */
	static void loadGame(int slot) {
		// The task arrays load first, so their lengths are known when the record fills them, and a
		// game without a record keeps them as loaded.
		TaskManager.loadKillData();
		TaskManager.loadTaskFiles();
		PurchaseManager.loadState();
		byte[] data = loadRecord("GAME_" + slot);
		if (data != null) {
			// A record shorter than the current layout ends in an EOFException, which is an
			// IOException. Fields read before it keep the saved values, and the rest keep what
			// they held.
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				level = in.readInt();
				exp = in.readInt();
				hp = in.readInt();
				mp = in.readInt();
				gold = in.readInt();
				stage = in.readInt();
				currentSlot = in.readInt();
				tutorialDone = in.readBoolean();
				for (int[] a : new int[][] { counts, levels, skillCharges, skillCosts, flags,
						durability[0], durability[1], durability[2] }) {
					for (int i = 0; i < a.length; i++) {
						a[i] = in.readInt();
					}
				}
				for (boolean[] a : new boolean[][] { partsOwned, introSeen, skillEnabled, levelsCleared,
						fragments, Game.rewardAvailable, Game.rewardClaimed }) {
					for (int i = 0; i < a.length; i++) {
						a[i] = in.readBoolean();
					}
				}
				// The tasks' states and the kills each still needs.
				for (int i = 0; i < TaskManager.taskData.length; i++) {
					TaskManager.taskData[i] = in.readInt();
				}
				for (short[] row : TaskManager.killTargetData) {
					for (int i = 0; i < row.length; i++) {
						row[i] = in.readShort();
					}
				}
				in.close();
			} catch (IOException e) {
				log("GAME_" + slot + ":" + e);
			}
		}
		// The derived names (paid flags, gates, weapon) are rebuilt from what was read, also when
		// there was no record.
		sync();
	}
}
