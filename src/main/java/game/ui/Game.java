/*
 * Runs the game's frame cycle and holds its shared state, which every other class reads and writes
 * directly through static fields. Demo calls update every 50 ms, and GameView draws through draw.
 * update settles the mode's names (syncMode), steps the UI layouts, then runs the current mode.
 * draw paints the scene, the layouts and the purchase text, then ends the frame's key presses.
 * Keys arrive as bits through keyDown and keyUp and are read back through masks. A scene change
 * always passes through mode 2, whose loadScene builds map, actors and HUD before switching to
 * play.
 */
package game.ui;

import android.api.graphics.Graphics;
import android.api.graphics.Image;
import app.core.BitmapFont;
import app.core.Effects;
import app.core.ResourceLoader;
import app.core.SoundPlayer;
import app.core.TextPager;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's central object: every shared static of the game (half the files reach it as
 * GameScreen), the frame loop that Demo drives (update, then draw), the key state and the scene
 * switch. One instance exists, made by Demo; it is GameScreen.game and Demo.controller.
 *
 * The mode has several names (mode, gameMode, state, scene, sceneState, currentMode, stageId):
 * 2 load scene sceneId, 3 intro CG (or the end screen, GameEnd), 5 title menu, 7 playing,
 * 9 system menu, 11 help/settings, 16 scrolling text (DialogScreen.drawCredits), 17 pause menu,
 * 22 reward screen, 23 gate map. To change scene, set sceneId (and entryPoint), then mode 2
 * (setPreviousScene(2) or Game.mode = 2).
 */
public class Game {
	// The single instances of the game's objects, under every name callers use.
	static Game game;
	/**
	 * Each group of names is one object, assigned together in the constructor; writing through any
	 * alias changes what the others see.
	 */
	static DialogScreen screen, view, dialog, dialogScreen;
	static PurchaseManager audioPlayer;
	static ScriptRunner stage, scriptRunner;
	static SceneCamera sceneCamera, camera;
	static SoundManager soundPool;
	static SoundPlayer musicPlayer;
	static Messages messages;
	static Vector imageRefs;

	// Drawing surface (GameView sets frameBuffer) and screen geometry.
	static Graphics frameBuffer, graphics, canvas;
	static int screenWidth, screenHeight;
	public static int offsetX, offsetY;
	static int cameraX, cameraY, cameraZ, cameraOffsetX, cameraOffsetY, cameraLeft;
	static int lastCameraX, lastCameraY, minX, maxX, minY, maxY, limitLeft, limitRight;
	static boolean viewMoved, forceRefocus;

	// Mode and scene.
	static int mode, gameMode, state, scene, sceneState, currentMode, stageId, returnState;
	static int sceneId, entryPoint, entryIndex, levelId, mapId, currentSceneId, savedSceneId;
	static int sceneStep, transitionState, transitionTimer, queuedItem, saveSlot;
	static boolean sceneReady, sceneEnded;
	/**
	 * False after resetScene: draw then paints no scene, and mode 7 loads sceneId again.
	 */
	private static boolean sceneLoaded;

	// Scene data, actor slots and sprite data.
	static short[] sceneData, spawnData, poolSlot;
	static int blockSize = 11, recordSize = 11;
	static int slotCount, playerSlot, focusSlot, playerIndex, selectedActor, focusIndex = -1;
	static int[] slotStart;
	static int[][] slotBounds;
	static boolean[] poolUsed;
	static Actor[] actors;
	static Actor[] actorPool, players, actorList;
	static Actor player;
	static SpriteSheet[] spriteSheets, actorTypes, typeTable;
	static Image[] actorImages, menuIcons, uiImages, flashImages, numberImages, smallDigitImages;
	static Image shadowImage, arrowImage, digitImage, scrollBarImage, portraitImage;
	/**
	 * Fifty-five slots, of which loadSprites fills only 12 and 17.
	 */
	static Object[] uiSprites = new Object[55];

	// Story scripts.
	static int[][] scriptTable, scriptCommands, guideSteps;
	static int scriptPoint, dialogValue, selIndex, guideStep, hintFlag;
	static boolean scriptRunning, scriptWaiting, scriptDone = true, pendingFlag, bannerOn, pagingOn;
	static boolean refreshAll, redrawAll, teachJuqing, teachShop;

	// Actors and combat.
	static boolean aiEnabled = true, paused, freezeAll, gameOver, warpPending, effectActive, resetInput;
	static boolean[] comboMode = new boolean[4], pendingFlags = new boolean[4], queuedFlags = new boolean[2];
	static int attackRangeY = 40, bossId, effectActor = -1, reactionActor = -1, fragmentIndex, shotCount;
	static int pendingActor, pendingAction, glowA, glowB;
	static int shakeAmount, shakeX, shakeY, shakeCountX, shakeCountY, quakeX, quakeY, quakePower;
	static int activeOwnerId, phase, selection, subStep, targetState, lastState, progressPercent;
	static boolean debugOverlay, inputLocked, worldFrozen, suppressItems;
	private static int encounterActor = -1;

	// Dialogs, menus, HUD and purchase flags.
	public static boolean exitConfirm;
	static boolean dialogOpen, menuOpen, inDialog, dialogVisible, purchasing, menuLocked, playerDead;
	static boolean optionOn = true, musicRequested, exitRequested, doorMenuOpen, uiChanged;
	static boolean hintVisible, tutorialShown, fragmentShown, hudHidden, wideBubble, pagerActive;
	static boolean guideActive, guidePaused, guideShown, screenTimerActive;
	static int screenTimerA, screenTimerB;
	static short[] itemList;
	static boolean busy, cgRequested, exitPending, forceInteract, fushiActive, gateBuyPending, gateRewardPending;
	static boolean hasOverlay, hasSideA, hasSideB, hintShown, introDone, introPending, menuBlocked;
	static boolean messageOpen, noGateActive, pendingHint, pendingWeapon, popupRequested, returnToMain;
	static boolean saleActive, shopOpen, skillAnimDone, suiPianActive, weaponMessageOpen, advanceRequested;
	static boolean[] rewardAvailable = new boolean[5], rewardClaimed = new boolean[5];
	/**
	 * The same array as pendingFlags, so a skill started by GameState.cast shows here at once and
	 * stays until its flag is cleared.
	 */
	static boolean[] skillDone = new boolean[2], skillLocked = pendingFlags; // UiButton's name for the running skills
	static int hintCount, scrollStep, slotIndex, skillAnimStep;
	static long touchTime;

	// Instance members used through GameScreen.game and DialogScreen's owner.
	int menuState, quantity, menuCursor;
	boolean cutsceneActive;

	// Key state as J2ME-style bits, the masks DialogScreen tests: digits 0-9 are bits 0-9, up 1024,
	// down 2048, left 4096, right 8192, fire 16384, left soft key 32768, right soft key 65536,
	// star 262144, pound 524288 (Demo maps Android keys onto them).
	private static int keysHeld, keysPressed, inputDelay;
	/**
	 * The touch state seen by the previous update, so only the update where a finger comes down
	 * counts as a new touch.
	 */
	private static boolean touching;

	public Game() {
		// Set first, so GameScreen.game is already this instance for everything built below.
		game = this;
		// graphics and canvas take the reference frameBuffer holds at this moment; a later
		// assignment to frameBuffer does not reach them.
		graphics = canvas = frameBuffer;
		imageRefs = new Vector();
		new UiManager();
		UiManager.uiImages = uiImages = new Image[128];
		UiManager.buttonImages = new Image[64][2];
		UiManager.itemImages = new Image[64][2];
		UiManager.buttonRectImages = new Image[32];
		UiManager.buttonClipImages = new Image[32];
		UiManager.zoomButtonImages = new Image[32];
		UiManager.ifNames = new String[] {"Menu", "MessState", "SkillPoint", "WeaponPoint", "ExitState"};
		// One value per name, at the same index as ifNames.
		UiManager.ifValues = new int[UiManager.ifNames.length];
		screen = view = dialog = dialogScreen = new DialogScreen(this);
		audioPlayer = new PurchaseManager();
		stage = scriptRunner = new ScriptRunner();
		sceneCamera = camera = new SceneCamera();
		soundPool = new SoundManager(com.wanfeng.kjysblzs.Demo.context);
		musicPlayer = new SoundPlayer(com.wanfeng.kjysblzs.Demo.context);
		messages = new Messages();
		BitmapFont.loadFont("/font/font.bin");
		DialogScreen.preloadSounds();
		// Progress and task files are in place before the sprites load and before the title menu
		// opens.
		GameState.loadGame(saveSlot); // also loads TaskManager's task files
		loadSprites();
		// The last step leaves the game in mode 5, the title menu.
		openGameMenu();
	}

	// Every actor type's sheet /actor_data/<type>.bin with its tiles /actor/<id>.png, kept for the
	// whole run (one count each, so UI releases never drop them); DialogScreen's panel art (set 12)
	// and guide marks (set 17) are sprite sets in the same form (/actor_data/ui<set>.bin), each
	// frame at its screen place.
	private static void loadSprites() {
		// One array of 64 under three names; actorImages is indexed by tile id, so tile ids must
		// stay below 256.
		spriteSheets = actorTypes = typeTable = new SpriteSheet[64];
		actorImages = new Image[256];
		for (int i = 0; i < spriteSheets.length; i++) {
			// A type number with no file leaves null in its slot, and nothing of it is loaded or
			// counted.
			spriteSheets[i] = loadSheet("/actor_data/" + i + ".bin");
		}
		uiSprites[12] = loadSheet("/actor_data/ui12.bin");
		uiSprites[17] = loadSheet("/actor_data/ui17.bin");
		shadowImage = ResourceLoader.loadImage("/UI/shadow.png");
		digitImage = ResourceLoader.loadImage("/UI/digit.png");
		// Only index 3 is loaded; indexes 0 to 2 stay null.
		numberImages = new Image[] {null, null, null, ResourceLoader.loadImage("/UI/number3.png")};
		scrollBarImage = ResourceLoader.loadImage("/UI/scrollbar.png");
		arrowImage = ResourceLoader.loadImage("/UI/arrow.png");
		flashImages = new Image[] {ResourceLoader.loadImage("/UI/flash0.png"), ResourceLoader.loadImage("/UI/flash1.png")};
		menuIcons = new Image[5];
		menuIcons[3] = ResourceLoader.loadImage("/UI/icon3.png");
		menuIcons[4] = ResourceLoader.loadImage("/UI/icon4.png");
		// The scene's popups (SceneCamera, EffectPool) draw these icons also behind a menu that
		// released the HUD's layouts: one count each for the whole run.
		for (int id : new int[] {22, 24, 27, 28, 29, 30, 84, 85, 86, 87, 88}) {
			uiImages[id] = ResourceLoader.loadImage("/UI/UI" + id + ".png");
			ImageRef.retain(0, id);
		}
	}

	private static SpriteSheet loadSheet(String path) {
		SpriteSheet sheet = new SpriteSheet();
		try {
			// A sheet that cannot be opened or read returns null before any of its tiles are
			// loaded or counted.
			InputStream in = ResourceLoader.openAsset(path);
			sheet.load(in);
			in.close();
		} catch (IOException e) {
			return null; // not every type number is used
		}
		// Each tile image is loaded once and shared between sheets, but retain runs for every use,
		// so a tile found in two sheets holds two counts.
		for (short id : sheet.tileIds) {
			if (actorImages[id] == null) {
				actorImages[id] = ResourceLoader.loadImage("/actor/" + id + ".png");
			}
			ImageRef.retain(3, id);
		}
		return sheet;
	}

	// ---- frame loop ----

	/** One logic step, every 50 ms: UI clicks, then the current mode. */
	public void update() {
		// Counts down the frames set by setInputTimers; keyDown records new presses only once this
		// reaches 0.
		if (inputDelay > 0) {
			inputDelay--;
		}
		// TouchControls keeps taps away from the HUD during a story dialog; a new touch (GameView
		// holds its point while the finger is down) is the dialog's key press instead.
		inDialog = dialogOpen = screen.dialogActive;
		// A point of (0, 0) reads as no touch.
		boolean touch = GameView.touchX != 0 || GameView.touchY != 0;
		// Only the update where the finger comes down raises popupRequested; a finger held down
		// does not repeat it.
		if (touch && !touching && inDialog) {
			popupRequested = true;
		}
		touching = touch;
		// An end text whose script row has 1 in column 2 (dialogValue) ends the game: once it has
		// scrolled by, GameEnd pages the ending and its FanHuiZhuCaiDan leads to the title.
		if (sceneState == 16 && state != 16 && dialogValue == 1) {
			dialogValue = 0;
			TextPager.setAutoPaging(false);
			UiManager.initUI("GameEnd");
			setMode(3);
		}
		// This must follow the end-text check. drawCredits writes state back to returnState, so
		// for one update state differs from sceneState 16, and that difference marks the credits
		// as over. syncMode would copy state over sceneState and lose that sign. The layouts step
		// after the mode names settle and before the mode's own logic runs.
		syncMode();
		UiManager.updateElements();
		switch (sceneState) {
			case 2:
				loadScene();
				break;
			case 3:
				// GameEnd: its DrawText sets its own finished flag once the ending is written out,
				// and FanHuiZhuCaiDan asks its own.
				UiButton back = UiManager.findElement("FanHuiZhuCaiDan");
				// ORs in every element, the back button included, so back.finished turns true once
				// any element of GameEnd has finished, and stays true.
				for (int i = 0; back != null && i < UiManager.elements.size(); i++) {
					back.finished |= ((UiButton) UiManager.elements.elementAt(i)).finished;
				}
				if (cgRequested) {
					// The intro CG is over: it counts as seen, and play starts in scene 101.
					cgRequested = false;
					GameLogic.introSeen[0] = true;
					sceneId = 101;
					setMode(2);
				}
				break;
			case 7:
				// Mode 7 without a loaded scene (after resetScene) loads sceneId again; loadScene
				// itself switches back to 7.
				if (!sceneLoaded) {
					loadScene();
					break;
				}
				// Values callers read under other names than the ones written.
				scriptCommands = scriptTable;
				// These copies run every frame, so a reader of the second name always sees the
				// value of this frame.
				limitLeft = minX;
				limitRight = maxX;
				cameraLeft = cameraY;
				sceneReady = viewMoved;
				// A quake (DialogScreen.startQuake: its step counts and power) shakes the camera,
				// which SceneCamera counts down as shakeCountX/Y by shakeAmount; once both counts are
				// spent the quake is over and the next one may start.
				if (quakePower != 0) {
					// Example: quakeX 3, quakeY 2 and quakePower 4 are copied into the shake
					// counts and power on the frame the power arrives. Zeroing quakePower keeps
					// the copy to once. quakeX and quakeY are cleared only after SceneCamera has
					// spent both counts.
					shakeCountX = quakeX;
					shakeCountY = quakeY;
					shakeAmount = quakePower;
					quakePower = 0;
				} else if (shakeCountX == 0 && shakeCountY == 0) {
					quakeX = quakeY = 0;
				}
				if (game.isShopOpen()) {
					break; // DialogScreen's shop holds the world (drawMenus)
				}
				if (!screen.dialogActive) {
					// While a story dialog runs, updateDialog steps and draws the scene itself.
					stage.runScript();
					SceneCamera.updateFrame();
				}
				// HUD keys are handled whether or not a dialog runs; offerFinishers reads
				// actors[playerIndex], which loadScene set.
				screen.handleHudKeys();
				offerFinishers();
				// A story that ended its scene (script command 16) and is over: the reward screen.
				if (sceneEnded && !scriptRunning) {
					// The running script must have stopped first, so the reward screen never opens
					// in the middle of a story.
					openGateReward();
				}
				break;
			case 22:
				// The reward screen takes the closing tap once it has been up for five frames.
				if (skillAnimStep < 5) {
					skillAnimStep++;
				}
				break;
		}
	}

	/**
	 * The combo's last hit (state 28) shows Skill_BianZi and Skill_DaPao for two seconds from
	 * touchTime; they act only while touchTime is set, and Ice or ZaDi zero it.
	 */
	private static void offerFinishers() {
		// Layouts without Skill_BianZi skip all of this; where it exists, Skill_DaPao must exist
		// too, as daPao is used without a null test.
		UiButton bianZi = UiManager.findElement("Skill_BianZi");
		if (bianZi == null) {
			return;
		}
		UiButton daPao = UiManager.findElement("Skill_DaPao");
		// uptimeMillis counts from boot and ignores changes to the wall clock, so the two-second
		// window cannot jump.
		long now = android.os.SystemClock.uptimeMillis();
		// Example: state 28 reached at uptime 10000 shows both buttons. After 12000, touchTime
		// returns to 0 and they hide. If the hero is still in state 28 on the next frame, they
		// show again for two more seconds.
		if (touchTime == 0L && actors[playerIndex].state == 28) {
			touchTime = now;
			skillDone[0] = skillDone[1] = false;
			bianZi.setVisible(true);
			daPao.setVisible(true);
		} else if (touchTime != 0L && now - touchTime > 2000L) {
			touchTime = 0L;
		}
		if (touchTime == 0L) {
			bianZi.setVisible(false);
			daPao.setVisible(false);
		}
	}

	/**
	 * The stage-clear reward screen (mode 22): GateReward with the one-time rewards, and over it
	 * TaskFinish while a task's goal is met. A tap outside its buttons goes on to the next map
	 * (TouchControls.handleTap).
	 */
	static void openGateReward() {
		// Cleared first, so the next update does not open the reward screen a second time.
		sceneEnded = false;
		UiManager.initUI("GateReward");
		gateRewardPending = menuBlocked = true;
		skillAnimStep = 0;
		// Records the mode left (play) as returnState while switching to 22.
		setPreviousScene(22);
		// taskData holds six ints per task, and state 3 marks a met goal. The first such task
		// opens TaskFinish, and the break keeps it to one layout.
		for (int id = 0; id < TaskManager.taskData.length / 6; id++) {
			if (TaskManager.getState(id) == 3) {
				UiManager.initUI("TaskFinish");
				messageOpen = true;
				break;
			}
		}
	}

	/** Draws one frame into the back buffer: the scene, the UI layouts, the purchase panel text and the transition. */
	void draw(Graphics g) {
		// Clears to colour 0, so nothing of the last frame shows through.
		Effects.fillScreenColor(g, 0);
		if (mode == 2 || gameMode == 2) {
			// A scene change was asked during this update (passGate): the old scene is gone.
		} else if (sceneLoaded && screen.dialogActive) {
			// Only one of updateDialog and drawFrame paints the scene in a frame.
			screen.updateDialog();
		} else if (sceneLoaded) {
			SceneCamera.drawFrame();
		}
		if (sceneState == 16) {
			screen.drawCredits(g); // ends by setting state back to returnState
		}
		// As the HUDs of DialogScreen and TouchControls, the layouts hide while a story dialog runs
		// (one may have started during this update).
		inDialog = dialogOpen = screen.dialogActive;
		// The dialog test runs at each step, so no layout element draws while a story dialog is
		// open.
		for (int i = 0; !inDialog && i < UiManager.elements.size(); i++) {
			((UiButton) UiManager.elements.elementAt(i)).draw(g);
		}
		// PurchaseManager shows its text while a purchase runs (purchasing) under the name dialogVisible.
		dialogVisible = purchasing;
		audioPlayer.showTip();
		Effects.updateEffect(g);
		// Ends this frame's presses. A press stays readable from keyDown until here, by update and
		// by the draw-time shop handlers. Held keys stay in keysHeld.
		keysPressed = 0;
	}

	// Callers write the mode as Game.mode, GameScreen.gameMode or Game.state; the one that differs
	// from sceneState was written last and is copied to every name.
	private static void syncMode() {
		// When more than one name changed, mode wins over gameMode, and gameMode over state.
		// Example: with sceneState 7 and mode 17, returnState becomes 7 and every name becomes 17.
		if (mode != sceneState) {
			setPreviousScene(mode);
		} else if (gameMode != sceneState) {
			setPreviousScene(gameMode);
		} else if (state != sceneState) {
			setPreviousScene(state);
		}
	}

	static void setMode(int n) {
		// Writes all seven names but leaves returnState alone; setPreviousScene also records the
		// mode left.
		mode = gameMode = state = scene = sceneState = currentMode = stageId = n;
	}

	void showScene(int n) {
		setMode(n);
	}

	/** Records the current mode as the one to return to, and switches to n. */
	static void setPreviousScene(int n) {
		// Read before setMode overwrites sceneState; switching to the mode already current makes
		// returnState equal to it.
		returnState = sceneState;
		setMode(n);
	}

	static void setScreen(int n) {
		setPreviousScene(n);
	}

	// Mode 2: loads map and actors of sceneId, puts the player at entryPoint and opens the HUD.
	private static void loadScene() {
		// The old scene's layouts are dropped before the new scene's data loads.
		UiManager.clearUI();
		ScriptRunner.loadScene(sceneId);
		stage.loadSceneData(sceneId);
		// Read only after both loads, which give actors and playerSlot their values for sceneId.
		player = actors[playerSlot];
		playerIndex = selectedActor = playerSlot;
		players = actorList = actors;
		queuedItem = entryPoint;
		// A new scene starts with no enemy holding the player.
		encounterActor = -1;
		sceneEnded = exitPending = false; // exitPending holds taps while a stage's last map is left
		SceneCamera.updateScene();
		levelId = mapId = currentSceneId = sceneId;
		sceneLoaded = true;
		UiManager.initUI("GameMainUI");
		// The hero's type picks the attack-effect layout: type 35 gets TuMoAttackEffect, every
		// other type OtherAttackEffect.
		UiManager.loadUI(player.type == 35 ? "TuMoAttackEffect" : "OtherAttackEffect", "GameMainUI", false);
		// Both buttons must exist in the layouts just loaded, since findElement's result is used
		// without a null test. They start hidden until offerFinishers shows them.
		UiManager.findElement("Skill_BianZi").setVisible(false);
		UiManager.findElement("Skill_DaPao").setVisible(false);
		touchTime = 0L;
		// Sound 14 plays for the home map 701, else sound 2: the same ids that GameState.playBgmB
		// and playBgmA play.
		DialogScreen.playSound(sceneId == 701 ? 14 : 2);
		// setMode, not setPreviousScene, so returnState keeps the mode that asked for the load.
		setMode(7);
	}

	/** Drops the current scene: it is not drawn, and play (mode 7) loads sceneId afresh. */
	static void resetScene() {
		sceneLoaded = false;
	}

	void resetToStart() {
		openGameMenu();
	}

	/** Leaving for the boss scene: the player's place is kept as the return point of its exit door. */
	static void exitScene() {
		// The hero's x and y are stored in the actor's own units, with 8 fractional bits, as
		// checkRegion reads them.
		GameState.returnMap = sceneId;
		GameState.returnX = actors[playerIndex].x;
		GameState.returnY = actors[playerIndex].y;
		GameState.returnState = actors[playerIndex].state;
	}

	static void saveGame() {
		GameState.saveGame(saveSlot);
	}

	/**
	 * The player died with nothing to revive: the revive offer (purchase item 0), once; the dead
	 * hero calls this on every other pass of its last state until revived.
	 */
	static void restart() {
		// The active flag keeps repeated calls from starting a second offer while one runs.
		if (!audioPlayer.active) {
			audioPlayer.startPurchase(0);
		}
	}

	/** Script command 33 waits until the player stands in this rectangle (pixels). */
	static boolean checkRegion(int left, int top, int right, int bottom) {
		// Shifting right by 8 turns actor units into pixels: x 25600 is pixel 100. The edges count
		// as inside.
		int x = actors[playerIndex].x >> 8;
		int y = actors[playerIndex].y >> 8;
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	// ---- title menu and exit ----

	static void openGameMenu() {
		UiManager.clearUI();
		// Drops the scene, so any play after the menu loads sceneId afresh.
		resetScene();
		UiManager.initUI("GameMenu");
		// Exactly one of UI76 and UI77 shows, chosen by optionOn.
		UiManager.findElement("UI76").setVisible(optionOn);
		UiManager.findElement("UI77").setVisible(!optionOn);
		setPreviousScene(5);
		DialogScreen.playSound(1);
	}

	static void openMainMenu() {
		openGameMenu();
	}

	/** Demo.openStore: the pause menu on its Store tab, as the Pause button opens it. */
	public static void openStore() {
		UiManager.clearUI();
		// The if-values are set before initUI builds GameMenuShop. Then the purchase of item 5
		// starts, and mode 17 records the mode left.
		UiManager.setIfValue("SkillPoint", 0);
		UiManager.setIfValue("MessState", 3);
		UiManager.setIfValue("Menu", 0);
		UiManager.initUI("GameMenuShop");
		menuOpen = true;
		audioPlayer.startPurchase(5);
		setPreviousScene(17);
	}

	public static void handleExitKey() {
		if (sceneState == 7) {
			return; // in play BACK is the right soft key of DialogScreen's HUD keys and shop
		}
		UiManager.initUI("ExitConfirm");
		// Demo calls this only while exitConfirm is false, so a second BACK does not build the
		// layout again.
		exitConfirm = true;
	}

	void confirmQuit() {
		openGameMenu();
	}

	// ---- menus of DialogScreen (menu depth in the decimal digits of menuState) ----

	/** The right soft key (BACK) in play: DialogScreen's shop on its sell side. */
	static void openMenu() {
		openShop(1);
	}

	/** The left soft key (MENU) in play: the shop on its buy side. */
	static void openQuickMenu() {
		openShop(2);
	}

	/** STAR in play: the goods by category. */
	static void openGoodsMenu() {
		openShop(4);
	}

	/** POUND in play: the upgrade list of the items held (bag positions). */
	static void openUpgradeMenu() {
		openShop(5);
		// The old list is dropped before collectFlaggedItems builds the upgrade list.
		itemList = null;
		DialogScreen.collectFlaggedItems();
	}

	// The shop sells the goods of category 0; the key that opened it is spent.
	private static void openShop(int side) {
		// A single digit is the shop's top level.
		game.menuState = side;
		menuOpen = true;
		// Spends the key that opened the shop, so drawMenus in this frame's draw does not act on
		// it again.
		keysPressed = 0;
		screen.resetCursor();
		DialogScreen.collectItemsByCategory(0);
	}

	void closeMenu() {
		menuState = 0;
		menuOpen = false;
	}

	static void setMenuState(int n) {
		game.menuState = n;
	}

	// ---- paint steps of SceneCamera.drawFrame ----

	boolean isDrawSuspended() {
		return screen.drawOverlay();
	}

	void drawForeground() {
		screen.drawTint();
		screen.drawFlash();
		screen.drawMark();
	}

	void drawHud() {
		screen.drawHud();
	}

	void drawDialogs() {
		if (!screen.dialogActive) {
			screen.drawMessages();
		}
		screen.drawNotice();
	}

	// PurchaseManager writes 3 and 0 to menuState as well; the shop's values begin with 1, 2, 4 or 5.
	private boolean isShopOpen() {
		// Example: 213 starts with 2 and counts as open; 3 and 31 do not, and neither do 0 or
		// negatives.
		return menuState > 0 && String.valueOf(menuState).charAt(0) != '3';
	}

	/**
	 * DialogScreen's key-driven shop: menuState 1 sells and 2 buys (left/right swap them), and
	 * each further digit is one level in: the item grid, the quantity, the confirm box.
	 * 4 is the goods by category (list, detail, confirm) and 5 the upgrades (detail, confirm).
	 */
	void drawMenus() {
		if (!isShopOpen()) {
			return;
		}
		// Depth is the digit count. For the buy side, 2 is level 1 and 21 level 2 (the grid's
		// second argument true). 211 is level 3 (the quantity box), and 2111 or longer is the
		// confirm box.
		String digits = String.valueOf(menuState);
		int level = digits.length();
		if (digits.charAt(0) == '4') {
			drawGoodsMenu(level);
			return;
		}
		if (digits.charAt(0) == '5') {
			drawUpgradeMenu(level);
			return;
		}
		boolean buying = digits.charAt(0) == '2';
		if (level >= 4) {
			screen.drawTradeConfirm(buying);
			screen.handleTradeConfirm(buying);
			return;
		}
		DialogScreen.drawShopFrame(buying);
		screen.drawShopGrid(buying, level == 2);
		if (level == 1) {
			// The shop-menu keys get the opposite of buying.
			screen.handleShopMenuKeys(!buying);
		} else if (level == 2) {
			screen.handleShopKeys(buying);
		} else {
			screen.quantityBox(false, true, buying);
			screen.handleQuantityKeys(buying);
		}
	}

	private void drawGoodsMenu(int level) {
		if (level == 1) {
			screen.drawCategoryMenu();
			screen.updateCategoryMenu();
		} else if (level == 2) {
			screen.drawGoodsList();
			screen.handleGoodsListKeys();
		} else if (level == 3) {
			screen.drawGoodsDetail();
			screen.handleGoodsDetailKeys();
		} else {
			screen.drawGoodsConfirm();
			screen.handleGoodsConfirm();
		}
	}

	private void drawUpgradeMenu(int level) {
		if (level == 1) {
			screen.drawUpgradeList();
			screen.handleUpgradeListKeys();
		} else if (level == 2) {
			screen.drawUpgradeDetail();
			screen.handleUpgradeDetailKeys();
		} else {
			screen.drawUpgradeConfirm();
			screen.handleUpgradeConfirm();
		}
	}

	void drawPrompts() {
		if (screen.promptVisible) {
			screen.updatePrompt();
		}
		if (screen.optionsVisible) {
			screen.updateOptions();
		}
	}

	void drawCursor() {
		screen.drawMarker();
	}

	void finishUpdate() {
		DialogScreen.updateShake();
		screen.updateFade();
	}

	boolean hidesPassiveActors() {
		// Always false here, whatever the scene.
		return false;
	}

	boolean isSlotOccupied(int slot) {
		return screen.isLockedByOther(slot);
	}

	// ---- encounters: one enemy at a time holds the player ----

	static boolean isEncounterActive() {
		return encounterActor != -1;
	}

	// The actor that starts an encounter holds it (its eventIndex) until it releases it.
	static void startEncounter(int id) {
		// The actor's eventIndex holds its own id for as long as it holds the encounter.
		encounterActor = id;
		actors[id].eventIndex = id;
	}

	static void releaseEvent(int id) {
		// The actor slot may already be empty. encounterActor is cleared whatever id is passed.
		if (actors[id] != null) {
			actors[id].eventIndex = -1;
		}
		encounterActor = -1;
	}

	// ---- keys ----

	public static void keyDown(int bit) {
		keysHeld |= bit;
		// During an input delay the key counts as held but not as pressed, and it stays unpressed
		// after the delay ends until it is pressed again.
		if (inputDelay == 0) {
			keysPressed |= bit;
		}
	}

	public static void keyUp(int bit) {
		// keysPressed is left alone, so a press released before the next update is still seen
		// once.
		keysHeld &= ~bit;
	}

	static boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	/** A key, or a tap while a dialog is open (TouchControls then sets popupRequested). */
	static boolean isAnyKeyPressed() {
		return keysPressed != 0 || popupRequested;
	}

	static boolean isLeftHeld() {
		// 4112 is 4096 (left) plus 16 (key 4).
		return (keysHeld & 4112) != 0;
	}

	static boolean isRightHeld() {
		// 8256 is 8192 (right) plus 64 (key 6).
		return (keysHeld & 8256) != 0;
	}

	static boolean isTapLeft(boolean flag) {
		// The flag is not read; this is the same mask as isLeftHeld, tested on presses.
		return isKeyPressed(4112);
	}

	static boolean isTapRight(boolean flag) {
		return isKeyPressed(8256);
	}

	/** Fire or 5. */
	static boolean isAttackPressed(boolean flag) {
		// 16416 is 16384 (fire) plus 32 (key 5).
		return isKeyPressed(16416);
	}

	/** Fire, 5 or the left soft key, as DialogScreen's confirm mask. */
	static boolean isConfirmPressed(boolean flag) {
		// 49184 is 16384 (fire) plus 32768 (left soft key) plus 32 (key 5).
		return isKeyPressed(49184);
	}

	/** Key 1. */
	static boolean isSkill1Pressed() {
		return isKeyPressed(2);
	}

	/** Key 3. */
	static boolean isSkill2Pressed() {
		return isKeyPressed(8);
	}

	static void clearKeys(int n) {
		// n is not read; held and pressed keys are both cleared.
		keysHeld = keysPressed = 0;
	}

	/** Drops this frame's presses (and the tap) and ignores new ones for the given number of frames. */
	static void setInputTimers(int frames) {
		keysPressed = 0;
		popupRequested = false;
		// Example: 3 refuses presses for the next three updates, because update lowers inputDelay
		// by one at its start.
		inputDelay = frames;
	}

	// Nothing sets guideActive, so DialogScreen's key-driven guide never asks these.
	static boolean guideMoveDone() {
		return false;
	}

	static boolean guideJumpDone() {
		return false;
	}

	static boolean guideAttackDone() {
		return false;
	}

	static boolean guideSkillDone() {
		return false;
	}

	static boolean guideItemDone() {
		return false;
	}

	static boolean guideSwitchDone() {
		return false;
	}

	static boolean guideComboDone() {
		return false;
	}

	static boolean guideRageDone() {
		return false;
	}

	/** Bitmaps are freed by the garbage collector once the caller drops them. */
	static void releaseImage(Image image) {
	}

	/** DialogScreen reports the end of a story dialog of types 4-8 as 2, 4, 5, 1, 6. */
	void onScriptFinished(int which) {
	}
}
