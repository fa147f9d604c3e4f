/*
 * Holds one element of a data-driven screen and draws it, hit-tests it and acts on it; its kind is
 * set by the last setup method called. Each setup method writes type and the fields that kind
 * reads. It leaves the element hidden, and clickable kinds also inactive, until setVisible and
 * activate are called. draw switches on type, reading image tables from UiManager and game state
 * from GameLogic and GameScreen, and some kinds advance animation state as they draw.
 * handleTouchRelease puts an element into subState 2 and raises hovered when a point enters its
 * hit box; handleTouchPress turns an inside point into clicked, but only from subState 2;
 * handleClick then runs the actionName behaviour and clears both flags. Three static fields hold
 * one fall shared by every type 15 element, and pendingAction picks what handleClick runs while
 * GameScreen.busy is set.
 */
package game.ui;

import app.core.Effects;
import app.core.TextPager;
import com.wanfeng.kjysblzs.Demo;

/**
 * A setup method overwrites only the fields its own kind uses. Values left by an earlier setup,
 * such as subState, spacing or hitBox, stay in fields that the new kind ignores.
 */
public final class UiButton {
    // ── Button interaction state ──
    private boolean active; // whether this button element is active
    private boolean hovered; // set when a touch moves onto the hit box; runs handleMenuAction
    private boolean clicked; // set when a press lands inside the hit box; runs the click dispatch
    private boolean visible; // whether this button element is rendered
    /**
     * Latches to true in the type 21 draw once TextPager.isPageComplete reports true. Nothing in
     * this class sets it back to false after construction, reset included. The FanHuiZhuCaiDan
     * click only proceeds while it is true.
     */
    boolean finished;

    // ── Identity ──
    private int type; // UI element type code (e.g., 15 = falling animation image)
    private int zOrder; // render layer order
    private String actionName; // button action name string for dispatch
    private String caption; // name of the UI unloaded by Cancel / ExitNo
    private int ownerId; // owner UI id for touch filtering

    // ── UI Element data mapping ──
    int textIndex;
    int imageIndex; // primary image resource index
    int groupIndex; // image group index
    int overlayIndex; // overlay image index
    int highlightIndex; // highlight image index
    int transform; // image transform for the type 13 draw
    /**
     * For type 3 it holds the value index from setupNumber instead.
     */
    private int subState; // current visual sub-state (0=normal, 2=pressed)
    private final int stateOff; // state: off / unselected
    private final int stateOn; // state: on / selected
    private final int stateHold; // state: held / pressed down
    /**
     * Created by setupAnimation and setupAnimationClick and set to null by reset. The type 9 and
     * 10 draw, the ShopMoney click and the Gate2 to Gate6 clicks read it.
     */
    private PlayerActor animator; // animation player for animated buttons

    // ── Position & size ──
    private int posX; // screen X position
    private int posY; // screen Y position
    private int rectX; // source rect X for partial image draw
    private int rectY; // source rect Y for partial image draw
    private int width; // element width
    private int height; // element height
    /**
     * Shared slot whose meaning depends on type: the gap between copies for type 17, tileW for
     * type 12 and the clip width for type 4.
     */
    private int spacing; // spacing/gap between repeated elements or slide effect
    /**
     * Holds tileH for type 12 and the clip height for type 4.
     */
    private int extraW; // extra width parameter
    private int clipTransform; // image transform for the type 4 draw
    /**
     * Passed to fillRectArgb for type 2 and to TextPager for types 6, 7, 18 and 21.
     */
    private int color; // colour for fill and text draws

    // ── Hit testing ──
    private int[] hitBox; // [left, top, right, bottom] touch hit region
    private boolean clickable; // whether this button accepts touch input

    // ── Sprite-sheet frames ──
    private int frameIndexX; // current animation frame X
    private int frameIndexY; // current animation frame Y
    /**
     * These two divide the sheet width and height into cells for type 19, so neither may be 0.
     */
    private int frameCountX; // total frames in X direction
    private int frameCountY; // total frames in Y direction
    /**
     * Cell drawn while subState is 2; frameIndexX and frameIndexY give the cell for subStates 0
     * and 1.
     */
    private int frameIndexX2; // second animation frame X
    private int frameIndexY2; // second animation frame Y

    // ── Tab / selection check state ──
    private int checkIndex; // UiManager param index to check for selection
    private int checkValue; // expected value of the check param
    private int checkIndex2; // second check index
    private int checkValue2; // second check expected value

    // ── Repeat / sequence ──
    private int repeatCount; // number of repeated instances
    /**
     * Indexed by groupIndex in the type 14 draw, so a sliding element's groupIndex must be below
     * 44, the length the constructor allocates.
     */
    private int[] shiftX; // per-button horizontal slide offset array (for tab animation)
    private int[] shiftBuffer; // allocated alongside shiftX, otherwise unused
    /**
     * Starts at -1 from the constructor. This keeps the slide off for any element that
     * setupSlidingButton has not configured.
     */
    private int delay; // when 0, shiftX follows the selection check

    /**
     * These are static, so every type 15 element reads and moves the same fall. Each type 15 draw
     * call in a frame advances it once more.
     */
    static int fallY; // current Y of a falling element
    static int fallSpeed; // fall acceleration
    static int fallPhase; // fall animation phase: 0=falling, 1=done

    /**
     * Selects the action that dispatchPendingAction runs. handleClick calls that method in place
     * of its name dispatch while GameScreen.busy is true. dispatchPendingAction reads this value
     * and leaves it unchanged.
     */
    public static int pendingAction = 0;

    /**
     * Values 1 to 4 each call one GameLogic cast method. Value 5 cycles the player actor's type
     * from 0 to 35, from 35 to 36 and from 36 back to 0, but only while that actor's state is 0.
     * Other types, other states and every other value do nothing.
     */
    public static void dispatchPendingAction() {
        switch (pendingAction) {
            case 1:
                GameLogic.castIce();
                return;
            case 2:
                GameLogic.castZaDi();
                return;
            case 3:
                GameLogic.castDaPao();
                return;
            case 4:
                GameLogic.castBianZi();
                return;
            case 5:
                if (GameScreen.actors[GameScreen.playerIndex].state == 0) {
                    switch (GameScreen.actors[GameScreen.playerIndex].type) {
                        case 0:
                            // The QieHuan click in handleClick cycles the same three types in the
                            // opposite direction (0 to 36, 36 to 35, 35 to 0) and spawns child 33
                            // first. This path only calls setType.
                            GameScreen.actors[GameScreen.playerIndex].setType(35, 0);
                            return;
                        case 35:
                            GameScreen.actors[GameScreen.playerIndex].setType(36, 0);
                            return;
                        case 36:
                            GameScreen.actors[GameScreen.playerIndex].setType(0, 0);
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * The -1 image indices mean no image, but draw tests only overlayIndex against -1, so a setup
     * method must fill imageIndex or groupIndex before that kind is drawn. ownerId -1 keeps
     * touches off until setOwnerId stores a value equal to UiManager.loadDepth.
     */
    public UiButton() {
        // Each instance gets its own shiftX, so the slide offsets of one type 14 element never
        // move another.
        shiftX = new int[44];
        shiftBuffer = new int[44];
        stateOff = 0;
        stateOn = 1;
        stateHold = 2;
        ownerId = -1;
        caption = "";
        posX = 0;
        posY = 0;
        width = 0;
        height = 0;
        rectX = 0;
        rectY = 0;
        spacing = 0;
        extraW = 0;
        clipTransform = 0;
        color = 0;
        subState = 0;
        actionName = "";
        imageIndex = -1;
        groupIndex = -1;
        overlayIndex = -1;
        clicked = false;
        hovered = false;
        delay = -1;
        finished = false;
    }

    /**
     * handleTouchPress calls this before every hit test, and handleTouchRelease calls it for a
     * point outside the box. A hover or click that handleClick has not yet consumed is dropped by
     * either call.
     */
    private void resetClick() {
        clicked = false;
        hovered = false;
        subState = stateOff; // 0
    }

    // Returns true when the action name is one this button knows about.
    private boolean handleMenuAction() {
        boolean actionConsumed = false;
        // These names have no hover behaviour here; whatever they do on click is in handleClick.
        if (actionName.equals("cg1") || actionName.equals("Skill_Ice") || actionName.equals("Skill_ZaDi")
                || actionName.equals("Skill_BianZi") || actionName.equals("Skill_DaPao") || actionName.equals("QieHuan")
                || actionName.equals("RepairYes") || actionName.equals("RepairNO") || actionName.equals("StartGame")
                || actionName.equals("Help") || actionName.equals("Option") || actionName.equals("HelpExit")
                || actionName.equals("OptionExit") || actionName.equals("Cancel") || actionName.equals("Exit")
                || actionName.equals("Pause") || actionName.equals("SystemMenuKey") || actionName.equals("ReturnGame")
                || actionName.equals("ReturnHome") || actionName.equals("Seting") || actionName.equals("ExitSystemSeting")
                || actionName.equals("SystemHelp") || actionName.equals("ExitSystemHelp")
                || actionName.equals("ExitGame") || actionName.equals("ExitYes") || actionName.equals("ExitNo")
                || actionName.equals("FanHui") || actionName.equals("RenWu")) {
            actionConsumed = true;
        } else if (actionName.equals("ZhuJiao")) {
            // ZhuJiao and ShangCheng both rebuild GameMenuShop, with Menu 1 and Menu 0. ZhuJiao
            // resets audioPlayer and clears menuOpen. ShangCheng sets MessState 3, sets menuOpen
            // and starts purchase 5, as the Pause click also does.
            DialogScreen.playSound(13);
            UiManager.clearUI();
            GameScreen.menuOpen = false;
            GameScreen.audioPlayer.reset();
            // Set after clearUI and before initUI, so initUI runs with Menu already at its new
            // value; every rebuilding branch keeps this order.
            UiManager.setIfValue("Menu", 1);
            UiManager.initUI("GameMenuShop");
            actionConsumed = true;
        } else if (actionName.equals("ShangCheng")) {
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("Menu", 0);
            UiManager.setIfValue("MessState", 3);
            UiManager.initUI("GameMenuShop");
            GameScreen.menuOpen = true;
            GameScreen.audioPlayer.startPurchase(5);
            actionConsumed = true;
        } else if (actionName.equals("WuQi")) {
            // Resets WeaponPoint to 0 and applies the same pairing XuanTianJian applies: HuoDe and
            // UI26 shown, KaiQi and UI10_NaiJiu hidden.
            GameScreen.menuOpen = false;
            GameScreen.audioPlayer.reset();
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("WeaponPoint", 0);
            UiManager.setIfValue("Menu", 2);
            UiManager.initUI("GameMenuShop");
            // These lookups run after initUI has rebuilt GameMenuShop, so they change the elements
            // of the new screen.
            UiManager.findElement("HuoDe").visible = true;
            UiManager.findElement("KaiQi").visible = false;
            UiManager.findElement("UI26").visible = true;
            UiManager.findElement("UI10_NaiJiu").visible = false;
            actionConsumed = true;
        } else if (actionName.equals("JiNeng")) {
            // Rebuilds GameMenuShop on the first skill (SkillPoint 0, Menu 3). It then hides
            // skills above level 4 and applies the UI10_SkillTimes / UI26_WuXian pairing.
            GameScreen.menuOpen = false;
            GameScreen.audioPlayer.reset();
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("SkillPoint", 0);
            UiManager.setIfValue("Menu", 3);
            UiManager.initUI("GameMenuShop");
            String[] skillNames = { "UI10_skill1", "UI10_skill2", "UI10_skill3", "UI10_skill4" };
            // Hides element i when GameLogic.levels[i] is above 4. For example, levels {5, 2, 7,
            // 0} hide UI10_skill1 and UI10_skill3 and leave the other two as initUI made them.
            for (int i = 0; i < skillNames.length; i++) {
                if (GameLogic.levels[i] > 4) {
                    UiManager.findElement(skillNames[i]).visible = false;
                }
            }
            // The outcome depends on tutorialDone and skillUnlocked. true/false shows
            // UI10_SkillTimes and hides UI26_WuXian. false/true hides UI10_SkillTimes and shows
            // UI26_WuXian. The other two combinations show both.
            UiManager.findElement("UI10_SkillTimes").visible = GameLogic.tutorialDone || !GameLogic.skillUnlocked;
            UiButton uiButton = UiManager.findElement("UI26_WuXian");
            // actionConsumed is reused to hold the UI26_WuXian flag, the negation of tutorialDone
            // && !skillUnlocked. It is then set back to true so the name is still reported as
            // handled.
            if (GameLogic.tutorialDone && !GameLogic.skillUnlocked) {
                actionConsumed = false;
            } else {
                actionConsumed = true;
            }
            uiButton.visible = actionConsumed;
            actionConsumed = true;
        } else if (actionName.equals("KaiQi") || actionName.equals("BuyYes") || actionName.equals("BuyNO")
                || actionName.equals("SkillLvUp")) {
            actionConsumed = true;
        } else if (actionName.equals("ZhongJiWuQi")) {
            // The six purchase tabs from here to WuXianNaiJiu each rebuild GameMenuShop with
            // SkillPoint 0 to 5 in order and their own MessState, set menuOpen and start one
            // purchase number. Four of them first set PurchaseManager.state to 1 when the related
            // unlock is held (for MoreAttack, when attackLevel is 3). The type 3 and type 17 draws
            // also read SkillPoint as an array index.
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("SkillPoint", 0);
            UiManager.setIfValue("MessState", 3);
            UiManager.initUI("GameMenuShop");
            if (GameLogic.weaponUnlocked) {
                PurchaseManager.state = 1;
            }
            GameScreen.menuOpen = true;
            GameScreen.audioPlayer.startPurchase(5);
            actionConsumed = true;
        } else if (actionName.equals("ZhongJiJiNeng")) {
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("SkillPoint", 1);
            UiManager.setIfValue("MessState", 4);
            UiManager.initUI("GameMenuShop");
            if (GameLogic.skillUnlocked) {
                PurchaseManager.state = 1;
            }
            GameScreen.menuOpen = true;
            GameScreen.audioPlayer.startPurchase(6);
            actionConsumed = true;
        } else if (actionName.equals("HuoDeJinBi")) {
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("SkillPoint", 2);
            UiManager.setIfValue("MessState", 0);
            UiManager.initUI("GameMenuShop");
            GameScreen.menuOpen = true;
            GameScreen.audioPlayer.startPurchase(2);
            actionConsumed = true;
        } else if (actionName.equals("MoreAttack")) {
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("SkillPoint", 3);
            UiManager.setIfValue("MessState", 1);
            UiManager.initUI("GameMenuShop");
            if (GameLogic.attackLevel == 3) {
                PurchaseManager.state = 1;
            }
            GameScreen.menuOpen = true;
            GameScreen.audioPlayer.startPurchase(3);
            actionConsumed = true;
        } else if (actionName.equals("LvUpTen")) {
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("SkillPoint", 4);
            UiManager.setIfValue("MessState", 5);
            UiManager.initUI("GameMenuShop");
            GameScreen.menuOpen = true;
            GameScreen.audioPlayer.startPurchase(7);
            actionConsumed = true;
        } else if (actionName.equals("WuXianNaiJiu")) {
            DialogScreen.playSound(13);
            UiManager.clearUI();
            UiManager.setIfValue("SkillPoint", 5);
            UiManager.setIfValue("MessState", 2);
            UiManager.initUI("GameMenuShop");
            if (GameLogic.naiJiuUnlocked) {
                PurchaseManager.state = 1;
            }
            GameScreen.menuOpen = true;
            GameScreen.audioPlayer.startPurchase(4);
            actionConsumed = true;
        } else if (actionName.equals("XuanTianJian")) {
            // The three weapon tabs set WeaponPoint to 0, 1 and 2, which the type 3 draw uses as
            // the first index into GameLogic.durability. Unlike WuQi, they only change visibility
            // on the screen that is already built.
            DialogScreen.playSound(13);
            UiManager.findElement("HuoDe").visible = true;
            UiManager.findElement("KaiQi").visible = false;
            UiManager.findElement("UI26").visible = true;
            UiManager.findElement("UI10_NaiJiu").visible = false;
            UiManager.setIfValue("WeaponPoint", 0);
            actionConsumed = true;
        } else if (actionName.equals("LongYuanJian")) {
            // UI26 and UI10_NaiJiu get opposite values from one test: naiJiuUnlocked false,
            // tutorialDone true and any of partsOwned[0] to [2] false. With tutorialDone true,
            // naiJiuUnlocked false and parts {true, false, true}, the test holds, so UI10_NaiJiu
            // shows and UI26 hides.
            DialogScreen.playSound(13);
            UiManager.findElement("HuoDe").visible = true;
            UiManager.findElement("KaiQi").visible = false;
            UiButton uiButton = UiManager.findElement("UI26");
            boolean visibleFlag = true;
            if (!GameLogic.naiJiuUnlocked && GameLogic.tutorialDone && (!GameLogic.partsOwned[0]
                    || !GameLogic.partsOwned[1] || !GameLogic.partsOwned[2])) {
                visibleFlag = false;
            }
            uiButton.visible = visibleFlag;
            UiManager.findElement("UI10_NaiJiu").visible = !GameLogic.naiJiuUnlocked && GameLogic.tutorialDone && (!GameLogic.partsOwned[0] || !GameLogic.partsOwned[1] || !GameLogic.partsOwned[2]);
            UiManager.setIfValue("WeaponPoint", 1);
            actionConsumed = true;
        } else if (actionName.equals("TuMoJian")) {
            // HuoDe and KaiQi are opposites on !weaponUnlocked && tutorialDone. UI26 and
            // UI10_NaiJiu repeat the LongYuanJian test with partsOwned[3] to [5], so each pair has
            // exactly one element visible.
            DialogScreen.playSound(13);
            UiManager.findElement("HuoDe").visible = !GameLogic.weaponUnlocked && GameLogic.tutorialDone ? false : true;
            UiManager.findElement("KaiQi").visible = !GameLogic.weaponUnlocked && GameLogic.tutorialDone;
            UiManager.findElement("UI26").visible = GameLogic.naiJiuUnlocked || !GameLogic.tutorialDone
                    || GameLogic.partsOwned[3] && GameLogic.partsOwned[4] && GameLogic.partsOwned[5];
            UiButton uiButton = UiManager.findElement("UI10_NaiJiu");
            boolean visibleFlag = false;
            if (!GameLogic.naiJiuUnlocked && GameLogic.tutorialDone && (!GameLogic.partsOwned[3]
                    || !GameLogic.partsOwned[4] || !GameLogic.partsOwned[5])) {
                visibleFlag = true;
            }
            uiButton.visible = visibleFlag;
            UiManager.setIfValue("WeaponPoint", 2);
            actionConsumed = true;
        } else if (actionName.equals("Skill_1")) {
            // Skill_1 to Skill_4 set SkillPoint 0 to 3 and reapply JiNeng's UI10_SkillTimes /
            // UI26_WuXian pairing on the current screen without rebuilding it.
            DialogScreen.playSound(13);
            UiManager.setIfValue("SkillPoint", 0);
            UiManager.findElement("UI10_SkillTimes").visible = GameLogic.tutorialDone || !GameLogic.skillUnlocked;
            UiButton uiButton = UiManager.findElement("UI26_WuXian");
            boolean visibleFlag = true;
            if (GameLogic.tutorialDone && !GameLogic.skillUnlocked) {
                visibleFlag = false;
            }
            uiButton.visible = visibleFlag;
            actionConsumed = true;
        } else if (actionName.equals("Skill_2")) {
            DialogScreen.playSound(13);
            UiManager.setIfValue("SkillPoint", 1);
            UiManager.findElement("UI10_SkillTimes").visible = GameLogic.tutorialDone || !GameLogic.skillUnlocked;
            UiButton uiButton = UiManager.findElement("UI26_WuXian");
            boolean visibleFlag = true;
            if (GameLogic.tutorialDone && !GameLogic.skillUnlocked) {
                visibleFlag = false;
            }
            uiButton.visible = visibleFlag;
            actionConsumed = true;
        } else if (actionName.equals("Skill_3")) {
            DialogScreen.playSound(13);
            UiManager.setIfValue("SkillPoint", 2);
            UiManager.findElement("UI10_SkillTimes").visible = GameLogic.tutorialDone || !GameLogic.skillUnlocked;
            UiButton uiButton = UiManager.findElement("UI26_WuXian");
            boolean visibleFlag = true;
            if (GameLogic.tutorialDone && !GameLogic.skillUnlocked) {
                visibleFlag = false;
            }
            uiButton.visible = visibleFlag;
            actionConsumed = true;
        } else if (actionName.equals("Skill_4")) {
            DialogScreen.playSound(13);
            UiManager.setIfValue("SkillPoint", 3);
            UiManager.findElement("UI10_SkillTimes").visible = GameLogic.tutorialDone || !GameLogic.skillUnlocked;
            UiButton uiButton = UiManager.findElement("UI26_WuXian");
            boolean visibleFlag = true;
            if (GameLogic.tutorialDone && !GameLogic.skillUnlocked) {
                visibleFlag = false;
            }
            uiButton.visible = visibleFlag;
            actionConsumed = true;
        } else if (actionName.equals("WuBaiJin") || actionName.equals("NaiJiu") || actionName.equals("SkillTimes")
                || actionName.equals("LiangQianJin") || actionName.equals("LongYuanWuXian")
                || actionName.equals("Gate1") || actionName.equals("Gate2") || actionName.equals("Gate3")
                || actionName.equals("Gate4") || actionName.equals("Gate5") || actionName.equals("Gate6")
                || actionName.equals("SelGate") || actionName.equals("FinishFirstKey")
                || actionName.equals("FinishAllKey") || actionName.equals("GateFanHui")
                || actionName.equals("ShopYaoExit") || actionName.equals("BuyYaokey")
                || actionName.equals("ExitMessbuy") || actionName.equals("BuyMoneyKey")
                || actionName.equals("BuyAttackKey") || actionName.equals("ShopNaiJiuExit")
                || actionName.equals("BuyNaiJiuKey") || actionName.equals("NaiJiuFullExit")
                || actionName.equals("NaiJiuFullKey") || actionName.equals("LVFullExit")
                || actionName.equals("LVFullKey") || actionName.equals("MaxNaiJiuExit")
                || actionName.equals("MaxNaiJiuKey") || actionName.equals("MaxSkillExit")
                || actionName.equals("MaxSkillKey") || actionName.equals("OpenedMaxNaiJiuExit")
                || actionName.equals("OpenedMaxNaiJiuKey") || actionName.equals("OpenedMaxSkillExit")
                || actionName.equals("OpenedMaxSkillKey") || actionName.equals("OpenedMaxAttackExit")
                || actionName.equals("OpenedMaxAttackKey") || actionName.equals("OpenedToMoExit")
                || actionName.equals("OpenedToMoKey") || actionName.equals("ShopNaiJiuExit")
                || actionName.equals("BuyWXNaiJiuKey") || actionName.equals("BuyMaxWeaponKey")
                || actionName.equals("ShopSkillExit") || actionName.equals("BuySkillKey")
                || actionName.equals("BuyLvUpKey") || actionName.equals("BuyMaxSkillKey")
                || actionName.equals("TaskFinishKey") || actionName.equals("BuySkillYes")
                || actionName.equals("BuySkillNO") || actionName.equals("ShopMoney")
                || actionName.equals("SuiPianKey") || actionName.equals("BuyGateKey")
                || actionName.equals("ExitBuyGate") || actionName.equals("BuyFuHuoKey")
                || actionName.equals("ExitFuHuoKey") || actionName.equals("OpenTuMo")
                || actionName.equals("CloseTuMo") || actionName.equals("Open") || actionName.equals("Closed")
                || actionName.equals("SystemOpen") || actionName.equals("SystemClosed")
                || actionName.equals("NoOpenGateKey") || actionName.equals("SaleItemKey")
                || actionName.equals("OtherZhongJiWuQi") || actionName.equals("OtherZhongJiJiNeng")
                || actionName.equals("OtherHuoDeJinBi") || actionName.equals("OtherMoreAttack")
                || actionName.equals("OtherLvUpTen") || actionName.equals("OtherWuXianNaiJiu")
                || actionName.equals("BuyOtherMaxWeaponKey") || actionName.equals("BuyOtherMaxSkillKey")
                || actionName.equals("BuyOtherMoneyKey") || actionName.equals("BuyOtherAttackKey")
                || actionName.equals("BuyOtherLvUpKey") || actionName.equals("BuyOtherWXNaiJiuKey")
                || actionName.equals("FushiKey") || actionName.equals("FushiLongYuanWuXian")
                || actionName.equals("FushiTuMoWuXian") || actionName.equals("FanHuiZhuCaiDan")) {
            // These names act only on click; they land here so that the method still returns true
            // for them.
            actionConsumed = true;
        }
        // False only when actionName matches no branch above.
        return actionConsumed;
    }

    public final int getZOrder() {
        return this.zOrder;
    }

    /**
     * handleTouchPress, handleTouchRelease and handleClick all return early unless this equals
     * UiManager.loadDepth at the time of the call.
     */
    public final void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    /**
     * Type 2 fills a width by height rectangle at posX, posY in color through
     * Effects.fillRectArgb; it has no hit box.
     */
    public final void setupFillRect(int x, int y, int w, int h, int color, int zOrder) {
        this.type = 2;
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
        this.color = color;
        this.zOrder = zOrder;
        this.clickable = false;
        this.visible = false;
    }

    /**
     * Type 18 draws SpriteTable.labels[textIndex] as a paragraph in the given box and color.
     */
    public final void setupLabelText(int x, int y, int w, int h, int color, int zOrder, int textIndex) {
        this.type = 18;
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
        this.color = color;
        this.zOrder = zOrder;
        this.textIndex = textIndex;
        this.clickable = false;
        this.visible = false;
    }

    /**
     * Draws nothing while visible is false. Several kinds change state while drawing: types 9 and
     * 10 step the animator, type 14 writes shiftX, type 15 advances the shared fall and type 21
     * can set finished. Each extra draw call in a frame therefore advances them again.
     */
    public final void draw(android.api.graphics.Graphics c) {
        if (this.visible) {
            switch (this.type) {
                case 0:
                    // Type 0 draws uiImages[imageIndex] at posX, posY.
                    Effects.drawImage(c, UiManager.uiImages[this.imageIndex], this.posX, this.posY);
                    break;
                case 1:
                    // subStates 0 and 1 draw frame [0] of buttonImages[groupIndex], and subState 2
                    // draws frame [1]. The overlay uses the same frame index from
                    // itemImages[overlayIndex].
                    switch (this.subState) {
                        case 0:
                        case 1:
                            Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][0], this.posX, this.posY);
                            if (this.overlayIndex != -1) {
                                // Each offset is (buttonSize - overlaySize) >> 1, because minus
                                // binds tighter than shift. A 100-wide button with a 60-wide
                                // overlay places the overlay 20 in. An overlay wider than the
                                // button gives a negative offset rounded down, so a difference of
                                // -5 gives -3.
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][0],
                                        this.posX
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        case 2:
                            Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][1], this.posX, this.posY);
                            if (this.overlayIndex != -1) {
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][1],
                                        this.posX
                                                + (UiManager.buttonImages[this.groupIndex][1].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][1].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.buttonImages[this.groupIndex][1].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][1].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // Type 2 ignores subState and the images and only fills its box.
                    Effects.fillRectArgb(c, this.posX, this.posY, this.width, this.height, this.color);
                    break;
                case 3: {
                    // Types 3, 4, 6, 7, 18 and 21 draw to GameScreen.canvas instead of the c
                    // argument.
                    android.api.graphics.Graphics canvas = GameScreen.canvas;
                    android.api.graphics.Image img = UiManager.uiImages[this.imageIndex];
                    // For type 3, subState is the index set by setupNumber's valueIndex, not a press
                    // state, and it picks one of the 25 values below. Every entry is evaluated on
                    // each draw, so SkillPoint and WeaponPoint must be valid indices even when
                    // another entry is chosen. Valid tags are 0 to 24.
                    int state = this.subState;
                    // width and height carry setupNumber's digitW and digitH into drawNumber, and
                    // the trailing 0 and -1 are passed as they stand.
                    Effects.drawNumber(canvas, img,
                            (new int[] { GameLogic.hpBase, GameLogic.mpBase, GameLogic.atkBase, GameLogic.defBase,
                                    GameLogic.spdBase, GameLogic.luckBase,
                                    GameLogic.getHp(GameScreen.playerIndex),
                                    GameLogic.getMaxHp(GameScreen.playerIndex),
                                    GameLogic.getAtk(GameScreen.playerIndex),
                                    GameLogic.getDef(GameScreen.playerIndex),
                                    GameLogic.getSpd(GameScreen.playerIndex),
                                    GameLogic.getLuck(GameScreen.playerIndex),
                                    GameLogic.weaponLevels[0], GameLogic.levels[0], GameLogic.levels[1],
                                    GameLogic.levels[2], GameLogic.levels[3],
                                    GameLogic.skillCharges[UiManager.getIfValueByName("SkillPoint")],
                                    GameLogic.getStat(2),
                                    GameLogic.durability[UiManager.getIfValueByName("WeaponPoint")][0],
                                    GameLogic.durability[UiManager.getIfValueByName("WeaponPoint")][1],
                                    GameLogic.durability[UiManager.getIfValueByName("WeaponPoint")][2],
                                    GameLogic.getLevel(0),
                                    GameLogic.getCostForScene(GameScreen.sceneId),
                                    GameLogic.skillCosts[UiManager.getIfValueByName("SkillPoint")] })[state],
                            this.posX, this.posY, this.width, this.height, 0, -1);
                    break;
                }
                case 4:
                    Effects.drawImageClipped(GameScreen.canvas, UiManager.uiImages[this.imageIndex],
                            this.posX, this.posY, this.spacing, this.extraW, this.rectX, this.rectY, this.clipTransform);
                    break;
                case 6:
                    // Types 6 and 7 differ only in the text source, SpriteTable.getPrimary or
                    // getSecondary, laid out in the width by height box.
                    TextPager.drawParagraph(GameScreen.canvas, SpriteTable.getPrimary(), this.color, this.posX, this.posY,
                            this.width, this.height);
                    break;
                case 7:
                    TextPager.drawParagraph(GameScreen.canvas, SpriteTable.getSecondary(), this.color, this.posX,
                            this.posY, this.width, this.height);
                    break;
                case 9:
                case 10:
                    // With no animator, or with flags[3] false, the element neither updates nor
                    // draws. The Gate2 to Gate6 clicks clear flags[3] on their own element.
                    if (this.animator != null && this.animator.flags[3]) {
                        // update runs before the pause and scene checks, so the animator keeps
                        // stepping on frames that break out before drawFrame.
                        this.animator.update();
                        PlayerActor actor = this.animator;
                        // Only a type 9 element honours pauseTicks. Each draw spends one tick and
                        // skips drawing, so pauseTicks 3 hides it for three draws while the frame
                        // counters below stay as they are.
                        if (actor.owner.type == 9 && actor.pauseTicks > 0) {
                            actor.pauseTicks--;
                            break;
                        }
                        // In sceneState 22 nothing is drawn until GameScreen.introDone is set,
                        // which the type 15 fall does when it lands.
                        if (!GameScreen.introDone && GameScreen.sceneState == 22) {
                            break;
                        }
                        // introPending is static and cleared by its first user, so one landing
                        // gives one shift of scrollStep * 90 to whichever animated element draws
                        // first. A scrollStep of 2 moves it 180 to the right.
                        if (GameScreen.introDone && GameScreen.sceneState == 22 && GameScreen.introPending) {
                            actor.x += GameScreen.scrollStep * 90;
                            GameScreen.introPending = false;
                        }
                        // In sceneState 23, an open gate at slotIndex 1 or more shifts the element
                        // once per introPending. Slots 1 and 2 move right by slotIndex * 184, so
                        // slot 2 moves 368.
                        if (GameScreen.sceneState == 23 && GameScreen.slotIndex != 0
                                && GameLogic.gateOpen[GameScreen.slotIndex]) {
                            if (GameScreen.slotIndex <= 2) {
                                if (GameScreen.introPending) {
                                    actor.x += GameScreen.slotIndex * 184;
                                    GameScreen.introPending = false;
                                }
                            } else if (GameScreen.introPending) {
                                // From slot 3 on, x gains slotIndex % 3 * 184 and y gains 120.
                                // Slot 3 therefore moves only down, and slot 5 moves 368 right and
                                // 120 down.
                                actor.x = GameScreen.slotIndex % 3 * 184 + actor.x;
                                actor.y += 120;
                                GameScreen.introPending = false;
                            }
                        }
                        // The frame is drawn before the counters advance, so a cell change below
                        // first shows on the next draw.
                        actor.typeData.drawFrame(actor.x, actor.y, actor.flags[0], actor.flags[1], actor.lastSpriteIdx);
                        // A tile of -1 or a negative frameTick freezes the current frame; it is
                        // still drawn above.
                        if (actor.lastSpriteIdx != -1 && actor.frameTick >= 0) {
                            actor.frameTick++;
                            // cooldown counts down once per tick while it is positive, and is set
                            // to 0 whenever the cell advances.
                            if (actor.cooldown > 0) {
                                actor.cooldown--;
                            }
                            // threshold is the tick count for the current cell; unless attacking is set,
                            // the cell's nibble is subtracted from it. Example: threshold 6 with
                            // nibble 2 advances after 4 ticks when attacking is false, and after 6
                            // when it is true.
                            int threshold = actor.typeData.getCellImage(actor.state, actor.subFrame);
                            int ticksNeeded = !actor.attacking ? threshold - actor.typeData.getCellNibble(actor.state, actor.subFrame, 1) : threshold;
                            if (actor.frameTick < ticksNeeded) {
                                break;
                            }
                            actor.subFrame++;
                            // Past the last cell, pendingFlag keeps the final cell, otherwise the
                            // sequence wraps to 0. animDone is set in both cases and is not
                            // cleared here.
                            if (actor.subFrame >= actor.typeData.cellCounts[actor.state]) {
                                if (actor.pendingFlag) {
                                    actor.subFrame--;
                                } else {
                                    actor.subFrame = 0;
                                }
                                actor.animDone = true;
                            }
                            // The counters reset after every advance, so attacking applies to one
                            // cell only.
                            actor.lastSpriteIdx = actor.typeData.getCellTile(actor.state, actor.subFrame);
                            actor.frameTick = 0;
                            actor.attacking = false;
                            actor.cooldown = 0;
                        }
                    }
                    break;
                case 11:
                    // The highlight is drawn first, behind the button, and centred on frame [0]. A
                    // 120-wide highlight over a 100-wide button starts 10 left of posX. It appears
                    // only while UiManager.getIfValue(checkIndex) equals checkValue.
                    if (UiManager.getIfValue(this.checkIndex) == this.checkValue) {
                        Effects.drawImage(c, UiManager.buttonRectImages[this.highlightIndex],
                                this.posX - (UiManager.buttonRectImages[this.highlightIndex].a.getWidth()
                                        - UiManager.buttonImages[this.groupIndex][0].a.getWidth() >> 1),
                                this.posY - (UiManager.buttonRectImages[this.highlightIndex].a.getHeight()
                                        - UiManager.buttonImages[this.groupIndex][0].a.getHeight() >> 1));
                    }
                    // In subStates 0 and 1, a matching check swaps in frame [1] and overlay [1],
                    // the same frames subState 2 shows. subState 2 ignores the check.
                    switch (this.subState) {
                        case 0:
                        case 1:
                            if (UiManager.getIfValue(this.checkIndex) != this.checkValue) {
                                Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][0], this.posX, this.posY);
                            } else {
                                Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][1], this.posX, this.posY);
                            }
                            if (this.overlayIndex != -1) {
                                if (UiManager.getIfValue(this.checkIndex) != this.checkValue) {
                                    Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][0],
                                            this.posX
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                            - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                            >> 1),
                                            this.posY
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                            - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                            >> 1));
                                } else {
                                    Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][1],
                                            this.posX
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                            - UiManager.itemImages[this.overlayIndex][1].a.getWidth()
                                                            >> 1),
                                            this.posY
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                            - UiManager.itemImages[this.overlayIndex][1].a.getHeight()
                                                            >> 1));
                                }
                            }
                            break;
                        case 2:
                            Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][1], this.posX, this.posY);
                            if (this.overlayIndex != -1) {
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][1],
                                        this.posX
                                                + (UiManager.buttonImages[this.groupIndex][1].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][1].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.buttonImages[this.groupIndex][1].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][1].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    Effects.drawNineSlice(c, UiManager.uiImages[this.imageIndex],
                            this.posX, this.posY, this.width, this.height, this.spacing, this.extraW);
                    break;
                case 13:
                    Effects.drawImageTransformed(c, UiManager.uiImages[this.imageIndex], this.posX, this.posY, this.transform);
                    break;
                case 14:
                    // Uses checkIndex2 and checkValue2. subStates 0 and 2 draw frame [1] moved
                    // right by shiftX[groupIndex] when the check matches, and frame [0] in place
                    // otherwise. subState 1 always draws frame [0] in place.
                    switch (this.subState) {
                        case 0:
                            if (UiManager.getIfValue(this.checkIndex2) == this.checkValue2) {
                                Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][1],
                                        this.posX + this.shiftX[this.groupIndex], this.posY);
                            } else {
                                Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][0], this.posX, this.posY);
                            }
                            if (this.overlayIndex != -1) {
                                if (UiManager.getIfValue(this.checkIndex2) == this.checkValue2) {
                                    Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][1],
                                            this.posX + this.shiftX[this.groupIndex]
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                            - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                            >> 1),
                                            this.posY
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                            - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                            >> 1));
                                } else {
                                    Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][0],
                                            this.posX
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                            - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                            >> 1),
                                            this.posY
                                                    + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                            - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                            >> 1));
                                }
                            }
                            break;
                        case 1:
                            Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][0], this.posX, this.posY);
                            if (this.overlayIndex != -1) {
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][0],
                                        this.posX
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        case 2:
                            if (UiManager.getIfValue(this.checkIndex2) == this.checkValue2) {
                                Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][1],
                                        this.posX + this.shiftX[this.groupIndex], this.posY);
                            } else {
                                Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][0], this.posX, this.posY);
                            }
                            if (this.overlayIndex != -1) {
                                if (UiManager.getIfValue(this.checkIndex2) == this.checkValue2) {
                                    Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][1],
                                            this.posX + this.shiftX[this.groupIndex]
                                                    + (UiManager.buttonImages[this.groupIndex][1].a.getWidth()
                                                            - UiManager.itemImages[this.overlayIndex][1].a.getWidth()
                                                            >> 1),
                                            this.posY
                                                    + (UiManager.buttonImages[this.groupIndex][1].a.getHeight()
                                                            - UiManager.itemImages[this.overlayIndex][1].a.getHeight()
                                                            >> 1));
                                } else {
                                    Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][0],
                                            this.posX
                                                    + (UiManager.buttonImages[this.groupIndex][1].a.getWidth()
                                                            - UiManager.itemImages[this.overlayIndex][1].a.getWidth()
                                                            >> 1),
                                            this.posY
                                                    + (UiManager.buttonImages[this.groupIndex][1].a.getHeight()
                                                            - UiManager.itemImages[this.overlayIndex][1].a.getHeight()
                                                            >> 1));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The target is written after drawing, so a newly selected element is drawn
                    // for one frame without its offset of 15 and with it from the next frame. Any
                    // delay other than 0 leaves shiftX at its initial 0.
                    if (this.delay == 0) {
                        if (UiManager.getIfValue(this.checkIndex2) == this.checkValue2) {
                            this.shiftX[this.groupIndex] = 15;
                        } else {
                            this.shiftX[this.groupIndex] = 0;
                        }
                    }
                    break;
                case 15:
                    // The image is drawn at the shared fallY rather than at posY; posY is only the
                    // landing line.
                    Effects.drawImage(c, UiManager.uiImages[this.imageIndex], this.posX, UiButton.fallY);
                    switch (UiButton.fallPhase) {
                        case 0:
                            // Speed grows by 2 before each move. From fallY 0 and speed 0 the
                            // positions are 2, 6, 12, 20 and 30, so with posY 30 the fifth draw
                            // lands.
                            UiButton.fallSpeed += 2;
                            UiButton.fallY += UiButton.fallSpeed;
                            if (UiButton.fallY >= this.posY) {
                                // Landing clamps fallY to posY, zeroes the speed and sets
                                // fallPhase 1 so later draws hold still. It also plays sound 8 and
                                // raises GameScreen.introDone and introPending, which the type 9
                                // and 10 draw checks in sceneState 22.
                                UiButton.fallY = this.posY;
                                fallSpeed = 0;
                                UiButton.fallSpeed = 0;
                                UiButton.fallPhase = 1;
                                DialogScreen.playSound(8);
                                GameScreen.introDone = true;
                                GameScreen.introPending = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 16:
                    // subStates 0 and 1 draw frame [0] through Effects. subState 2 instead passes
                    // frame [0] with 1.2f, 1.2f to GameScreen.canvas.a, and places overlay [1]
                    // using offsets from the frame [0] and overlay [0] sizes.
                    switch (this.subState) {
                        case 0:
                        case 1:
                            Effects.drawImage(c, UiManager.buttonImages[this.groupIndex][0], this.posX, this.posY);
                            if (this.overlayIndex != -1) {
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][0],
                                        this.posX
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        case 2:
                            GameScreen.canvas.a(
                                    UiManager.buttonImages[this.groupIndex][0],
                                    this.posX,
                                    this.posY,
                                    1.2f, 1.2f);
                            if (this.overlayIndex != -1) {
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][1],
                                        this.posX
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.buttonImages[this.groupIndex][0].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 17: {
                    // Draws levels[SkillPoint] copies, spacing apart. Level 3 with spacing 20
                    // draws at posX, posX + 20 and posX + 40, and a level of 0 or less draws none.
                    int count = GameLogic.levels[UiManager.getIfValueByName("SkillPoint")];
                    for (int copy = 0; copy < count; copy++) {
                        Effects.drawImage(c, UiManager.uiImages[this.imageIndex],
                                this.posX + this.spacing * copy,
                                this.posY);
                    }
                    break;
                }
                case 18:
                    TextPager.drawParagraph(GameScreen.canvas, SpriteTable.labels[this.textIndex],
                            this.color, this.posX, this.posY, this.width, this.height);
                    break;
                case 19:
                    // The sheet is cut into frameCountX by frameCountY cells with integer
                    // division. A 300 by 100 sheet with 3 by 1 cells gives 100 by 100 cells, and
                    // frameIndexX 2 reads from x 200. A width of 301 would still give 100-wide
                    // cells, since the remainder is dropped.
                    switch (this.subState) {
                        case 0:
                        case 1:
                            Effects.drawImageAtOffset(c, UiManager.buttonClipImages[this.groupIndex],
                                    this.posX,
                                    this.posY,
                                    UiManager.buttonClipImages[this.groupIndex].a.getWidth() / this.frameCountX,
                                    UiManager.buttonClipImages[this.groupIndex].a.getHeight() / this.frameCountY,
                                    UiManager.buttonClipImages[this.groupIndex].a.getWidth() / this.frameCountX
                                            * this.frameIndexX,
                                    UiManager.buttonClipImages[this.groupIndex].a.getHeight() / this.frameCountY
                                            * this.frameIndexY);
                            break;
                        case 2:
                            Effects.drawImageAtOffset(c, UiManager.buttonClipImages[this.groupIndex],
                                    this.posX,
                                    this.posY,
                                    UiManager.buttonClipImages[this.groupIndex].a.getWidth() / this.frameCountX,
                                    UiManager.buttonClipImages[this.groupIndex].a.getHeight() / this.frameCountY,
                                    UiManager.buttonClipImages[this.groupIndex].a.getWidth() / this.frameCountX
                                            * this.frameIndexX2,
                                    UiManager.buttonClipImages[this.groupIndex].a.getHeight() / this.frameCountY
                                            * this.frameIndexY2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    // Works like type 16, but uses the single image
                    // UiManager.zoomButtonImages[groupIndex] in every state.
                    switch (this.subState) {
                        case 0:
                        case 1:
                            Effects.drawImage(c, UiManager.zoomButtonImages[this.groupIndex], this.posX, this.posY);
                            if (this.overlayIndex != -1) {
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][0],
                                        this.posX
                                                + (UiManager.zoomButtonImages[this.groupIndex].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.zoomButtonImages[this.groupIndex].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        case 2:
                            GameScreen.canvas.a(
                                    UiManager.zoomButtonImages[this.groupIndex],
                                    this.posX,
                                    this.posY,
                                    1.2f, 1.2f);
                            if (this.overlayIndex != -1) {
                                Effects.drawImage(c, UiManager.itemImages[this.overlayIndex][1],
                                        this.posX
                                                + (UiManager.zoomButtonImages[this.groupIndex].a.getWidth()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getWidth()
                                                        >> 1),
                                        this.posY
                                                + (UiManager.zoomButtonImages[this.groupIndex].a.getHeight()
                                                        - UiManager.itemImages[this.overlayIndex][0].a.getHeight()
                                                        >> 1));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    // finished latches true once TextPager reports the page complete. Later draws
                    // call drawPagedText again and leave finished true.
                    TextPager.drawPagedText(GameScreen.canvas, SpriteTable.labels[this.textIndex],
                            this.color, this.posX, this.posY, this.width, this.height);
                    if (TextPager.isPageComplete()) {
                        this.finished = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancel and ExitNo pass this to UiManager.unloadUI; until it is set, it is the empty string
     * from the constructor.
     */
    public final void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Type 8 has no draw case and is not clickable, so the element only carries its name and
     * image index.
     */
    public final void setupSimpleButton(String actionName, int imageIdx, int tag) {
        type = 8;
        imageIndex = imageIdx;
        this.actionName = actionName;
        zOrder = tag;
        clickable = false;
        visible = false;
    }

    public final void setupImageButton(String actionName, int imageIdx, int posX, int posY, int tag) {
        type = 0;
        imageIndex = imageIdx;
        this.posX = posX;
        this.posY = posY;
        this.actionName = actionName;
        zOrder = tag;
        clickable = false;
        visible = false;
    }

    public final void setupRepeatImage(String actionName, int imageIdx, int startX, int startY, int tag,
            int gap) {
        type = 17;
        imageIndex = imageIdx;
        posX = startX;
        posY = startY;
        this.actionName = actionName;
        zOrder = tag;
        // gap is stored as the spacing between copies used by the type 17 draw.
        spacing = gap;
        repeatCount++;
        clickable = false;
        visible = false;
    }

    public final void setupFallingImage(String actionName, int imageIdx, int targetX, int targetY, int tag,
            int startY, int initialSpeed) {
        // targetY becomes posY, the landing line. startY and initialSpeed go into the static fall
        // state shared with every other type 15 element. fallPhase is left as it is, and the fall
        // only advances while it is 0.
        type = 15;
        imageIndex = imageIdx;
        posX = targetX;
        posY = targetY;
        this.actionName = actionName;
        zOrder = tag;
        fallY = startY;
        fallSpeed = initialSpeed;
        clickable = false;
        visible = false;
    }

    public final void setupNumber(String actionName, int imageIdx, int x, int y,
            int digitW, int digitH, int valueIndex, int zOrder) {
        // For type 3, valueIndex is stored in subState as the index of the value that draw
        // shows.
        type = 3;
        imageIndex = imageIdx;
        posX = x;
        posY = y;
        width = digitW;
        height = digitH;
        this.actionName = actionName;
        subState = valueIndex;
        this.zOrder = zOrder;
        visible = false;
        clickable = false;
    }

    /**
     * Type 12 stores tileW and tileH in spacing and extraW, which draw passes after width and
     * height to drawNineSlice.
     */
    public final void setupNineSlice(String actionName, int imageIdx,
            int x, int y, int width, int height,
            int tileW, int tileH, int tag) {
        type = 12;
        imageIndex = imageIdx;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        spacing = tileW;
        extraW = tileH;
        this.actionName = actionName;
        zOrder = tag;
        clickable = false;
        visible = false;
    }

    /**
     * Type 4 draw passes posX, posY, spacing, extraW, rectX, rectY and clipTransform in that order,
     * so clipW, clipH, srcX, srcY and transform land in those positions.
     */
    public final void setupClippedImage(String actionName, int imageIdx,
            int x, int y, int srcX, int srcY,
            int clipW, int clipH, int transform, int tag) {
        type = 4;
        this.imageIndex = imageIdx;
        this.posX = x;
        this.posY = y;
        this.rectX = srcX;
        this.rectY = srcY;
        this.spacing = clipW;
        this.extraW = clipH;
        this.clipTransform = transform;
        this.color = 0;
        this.actionName = actionName;
        this.zOrder = tag;
        this.visible = false;
        this.clickable = false;
    }

    /**
     * Type 19 draws one cell of buttonClipImages[imgIdx], and overlayIdx becomes the overlay index.
     * That image must be loaded before this call, and animCountX and animCountY must not be 0.
     */
    public final void setupAnimatedClickable(String actionName, int imgIdx, int overlayIdx,
            int posX, int posY, int zOrder, int animX, int animY, int animCountX,
            int animCountY, int animX2, int animY2) {
        type = 19;
        groupIndex = imgIdx;
        overlayIndex = overlayIdx;
        hitBox = new int[4];
        this.posX = posX;
        this.posY = posY;
        hitBox[0] = posX;
        hitBox[1] = posY;
        // The hit box covers one cell. A 300-wide sheet with animCountX 3 at posX 40 gives a right
        // edge of 140.
        hitBox[2] = UiManager.buttonClipImages[groupIndex].a.getWidth() / animCountX
                + posX;
        hitBox[3] = UiManager.buttonClipImages[groupIndex].a.getHeight() / animCountY
                + posY;
        // animX and animY pick the cell shown in subStates 0 and 1, and animX2 and animY2 pick the
        // cell shown in subState 2. A point entering the hit box therefore switches to the second
        // cell until a reset returns subState to 0.
        frameIndexX = animX;
        frameIndexY = animY;
        frameCountX = animCountX;
        frameCountY = animCountY;
        frameIndexX2 = animX2;
        frameIndexY2 = animY2;
        subState = 0;
        this.actionName = actionName;
        this.zOrder = zOrder;
        active = false;
        visible = false;
        clickable = true;
    }

    public final void setupAnimation(String actionName, short[] animData, int startIndex, int zOrder) {
        // Type 9 gets a new PlayerActor that keeps this element as owner, loaded from animData at
        // startIndex. It has no hit box and never takes touches. Its draw is the only one that
        // honours pauseTicks, which it decides by reading owner.type.
        type = 9;
        animator = new PlayerActor(this);
        animator.loadState(animData, startIndex);
        this.actionName = actionName;
        this.zOrder = zOrder;
        active = false;
        visible = false;
        clickable = false;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Acts only after handleTouchRelease has put the element in subState 2, and only while ownerId
     * equals UiManager.loadDepth. Past the guards it always calls resetClick first, clearing
     * hovered and returning subState to 0. It then sets clicked for a point inside the inclusive
     * box: with a box from 40 to 140, x 140 hits and 141 misses. A miss leaves the element reset
     * and returns false.
     */
    public final boolean handleTouchPress(int x, int y) {
        if (!clickable || !visible || !active || subState != 2 ||
                ownerId != UiManager.loadDepth) {
            return false;
        }
        resetClick();
        if (x >= hitBox[0] && y >= hitBox[1] &&
                x <= hitBox[2] && y <= hitBox[3]) {
            // clicked stays set until handleClick consumes it, or until a later press or an
            // outside point resets it.
            clicked = true;
            return true;
        }
        return false;
    }

    public final String getCaption() {
        return caption;
    }

    /**
     * Type 6 draws SpriteTable.getPrimary() in the box with color; type 7 in setupSecondaryText draws
     * SpriteTable.getSecondary() the same way.
     */
    public final void setupPrimaryText(int x, int y, int width, int height, int color, int tag) {
        type = 6;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        this.color = color;
        zOrder = tag;
        clickable = false;
        visible = false;
    }

    /**
     * Type 21 pages SpriteTable.labels[textIndex] and sets finished once the page completes.
     */
    public final void setupPagedLabel(int x, int y, int w, int h, int color, int zOrder, int textIndex) {
        type = 21;
        posX = x;
        posY = y;
        width = w;
        height = h;
        this.color = color;
        this.zOrder = zOrder;
        this.textIndex = textIndex;
        clickable = false;
        visible = false;
    }

    /**
     * Type 13 draws uiImages[imageIdx] through drawImageTransformed, passing it the given transform.
     */
    public final void setupTransformedImage(String actionName, int imageIdx, int x, int y,
            int zOrder, int transform) {
        type = 13;
        imageIndex = imageIdx;
        posX = x;
        posY = y;
        this.actionName = actionName;
        this.zOrder = zOrder;
        this.transform = transform;
        clickable = false;
        visible = false;
    }

    /**
     * Type 5 has no draw case, so a panel is an invisible touch area. Its hit box starts at (hitX,
     * hitY) and spans hitW by hitH; with hitX 10 and hitW 50 it covers x from 10 to 60 inclusive.
     */
    public final void setupPanel(String actionName, int posX, int posY, int hitX, int hitY, int hitW, int hitH,
            int zOrder) {
        type = 5;
        hitBox = new int[4];
        this.posX = posX;
        this.posY = posY;
        width = hitW;
        height = hitH;
        hitBox[0] = hitX;
        hitBox[1] = hitY;
        hitBox[2] = hitX + hitW;
        hitBox[3] = hitY + hitH;
        // Type 5 has no draw case, so visible only gates touches here. The panel needs both
        // setVisible(true) and activate before it reacts.
        subState = 0;
        this.actionName = actionName;
        this.zOrder = zOrder;
        active = false;
        clickable = true;
        visible = false;
    }

    /**
     * Type 14. imageIdx and overlayIdx become the image group and overlay, checkIdx and checkVal
     * the selection check, and slideRate the delay. A delay of 0 turns on the slide in draw.
     */
    public final void setupSlidingButton(String actionName, int imageIdx, int overlayIdx,
            int x, int y, int zOrder, int checkIdx, int checkVal, int slideRate) {
        type = 14;
        groupIndex = imageIdx;
        overlayIndex = overlayIdx;
        hitBox = new int[4];
        posX = x;
        posY = y;
        hitBox[0] = x;
        hitBox[1] = y;
        // The hit box is frame [0] of buttonImages[groupIndex] and does not follow shiftX. A
        // selected element drawn 15 to the right still takes touches at its unshifted position.
        hitBox[2] = UiManager.buttonImages[groupIndex][0].a.getWidth() + x;
        hitBox[3] = UiManager.buttonImages[groupIndex][0].a.getHeight() + y;
        subState = 0;
        this.actionName = actionName;
        this.zOrder = zOrder;
        // checkIdx and checkVal fill the second check pair, the one the type 14 draw reads;
        // checkIndex and checkValue stay for type 11.
        checkIndex2 = checkIdx;
        checkValue2 = checkVal;
        delay = slideRate;
        active = false;
        visible = false;
        clickable = true;
    }

    public final void setupAnimationClick(String actionName, short[] animData,
            int startIndex, int zOrder) {
        type = 10;
        hitBox = new int[4];
        // The hit box comes from animData[3] to [6]: left is [3], top is [4], right is [3] + [5]
        // and bottom is [4] + [6]. Values 10, 20, 50, 30 give x from 10 to 60 and y from 20 to 50.
        hitBox[0] = animData[3];
        hitBox[1] = animData[4];
        hitBox[2] = animData[3] + animData[5];
        hitBox[3] = animData[4] + animData[6];
        // Type 10 gets its own PlayerActor like type 9, but its draw skips the pauseTicks check.
        animator = new PlayerActor(this);
        animator.loadState(animData, startIndex);
        this.actionName = actionName;
        this.zOrder = zOrder;
        active = false;
        visible = false;
        clickable = true;
    }

    /**
     * Needs visible, active, clickable and a matching ownerId, but not a particular subState.
     * These checks come before any hitBox read. Any point inside returns true, and any point
     * outside resets the element and returns false.
     */
    public final boolean handleTouchRelease(int x, int y) {
        if (visible && active && clickable &&
                ownerId == UiManager.loadDepth) {
            if (x >= hitBox[0] && y >= hitBox[1] &&
                    x <= hitBox[2] && y <= hitBox[3]) {
                // Only the change into subState 2 raises hovered, so a point that stays inside
                // fires handleMenuAction once. It fires again only after a reset has returned
                // subState to 0.
                if (subState != 2) {
                    subState = 2;
                    // Entering clears clicked, so a handleClick run before the next press acts on
                    // the hover alone.
                    clicked = false;
                    hovered = true;
                }
                return true;
            }
            // An outside point also clears clicked, so a click not yet handled by handleClick is
            // lost when the point leaves the box.
            resetClick();
            return false;
        }
        return false;
    }

    public final int getType() {
        return type;
    }

    public final void setupSecondaryText(int x, int y, int w, int h, int color, int zOrder) {
        type = 7;
        posX = x;
        posY = y;
        width = w;
        height = h;
        this.color = color;
        this.zOrder = zOrder;
        clickable = false;
        visible = false;
    }

    /**
     * Type 1 is a two-image button from buttonImages[imageIdx] with overlay overlayIdx, or -1 for
     * none; that image must be loaded before this call.
     */
    public final void setupTwoImage(String actionName, int imageIdx, int overlayIdx,
            int x, int y, int tag) {
        // The hit box is the size of frame [0]. A 100 by 40 image at (40, 200) covers x from 40 to
        // 140 and y from 200 to 240.
        type = 1;
        groupIndex = imageIdx;
        overlayIndex = overlayIdx;
        hitBox = new int[4];
        posX = x;
        posY = y;
        hitBox[0] = x;
        hitBox[1] = y;
        hitBox[2] = UiManager.buttonImages[groupIndex][0].a.getWidth() + x;
        hitBox[3] = UiManager.buttonImages[groupIndex][0].a.getHeight() + y;
        subState = 0;
        this.actionName = actionName;
        zOrder = tag;
        active = false;
        visible = false;
        clickable = true;
    }

    public final void setupCheckedImage(String actionName, int imageIdx, int overlayIdx, int highlightIdx,
            int x, int y, int zOrder, int checkIdx, int checkVal) {
        // Type 11. highlightIdx picks the buttonRectImages entry drawn behind the button while
        // UiManager.getIfValue(checkIdx) equals checkVal. The hit box is frame [0] only, so any
        // part of the highlight outside frame [0] takes no touches.
        type = 11;
        groupIndex = imageIdx;
        overlayIndex = overlayIdx;
        highlightIndex = highlightIdx;
        hitBox = new int[4];
        posX = x;
        posY = y;
        hitBox[0] = x;
        hitBox[1] = y;
        hitBox[2] = UiManager.buttonImages[groupIndex][0].a.getWidth() + x;
        hitBox[3] = UiManager.buttonImages[groupIndex][0].a.getHeight() + y;
        subState = 0;
        this.actionName = actionName;
        this.zOrder = zOrder;
        checkIndex = checkIdx;
        checkValue = checkVal;
        active = false;
        visible = false;
        clickable = true;
    }

    public final String getActionName() {
        return actionName;
    }

    public final void setupZoomButton(String actionName, int imageIdx, int overlayIdx, int x,
            int y, int tag) {
        // Type 16 uses the same hit box as setupTwoImage, taken from frame [0] of buttonImages no
        // matter how subState 2 is drawn.
        type = 16;
        groupIndex = imageIdx;
        overlayIndex = overlayIdx;
        hitBox = new int[4];
        posX = x;
        posY = y;
        hitBox[0] = x;
        hitBox[1] = y;
        hitBox[2] = UiManager.buttonImages[groupIndex][0].a.getWidth() + x;
        hitBox[3] = UiManager.buttonImages[groupIndex][0].a.getHeight() + y;
        subState = 0;
        this.actionName = actionName;
        zOrder = tag;
        active = false;
        visible = false;
        clickable = true;
    }

    public final PlayerActor getAnimator() {
        return animator;
    }

    public final void setupOneImageZoomButton(String actionName, int imageIdx, int overlayIdx,
            int x, int y, int tag) {
        // Type 20 reads the single zoomButtonImages[groupIndex] both for its hit box and for every
        // draw state.
        type = 20;
        groupIndex = imageIdx;
        overlayIndex = overlayIdx;
        hitBox = new int[4];
        posX = x;
        posY = y;
        hitBox[0] = x;
        hitBox[1] = y;
        hitBox[2] = UiManager.zoomButtonImages[groupIndex].a.getWidth() + x;
        hitBox[3] = UiManager.zoomButtonImages[groupIndex].a.getHeight() + y;
        subState = 0;
        this.actionName = actionName;
        zOrder = tag;
        active = false;
        visible = false;
        clickable = true;
    }

    /**
     * Leaves type, clickable, finished, caption and positions as they are. Clearing active makes
     * the touch methods and handleClick return before they reach the null hitBox, and the type 9
     * and 10 draw skip the null animator.
     */
    public final void reset() {
        visible = false;
        active = false;
        hitBox = null;
        animator = null;
        actionName = "";
    }

    /**
     * Every clickable setup leaves active false, so an element takes touches and clicks only after
     * this call.
     */
    public final void activate() {
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Consumes the two flags the touch methods set. A set clicked runs dispatchPendingAction while
     * GameScreen.busy is true and the actionName chain otherwise, and is then cleared. A set
     * hovered runs handleMenuAction unless busy, and is cleared either way. Both can run in one
     * call, the click first.
     */
    public final void handleClick() {
        if (!visible || !active || ownerId != UiManager.loadDepth
                || !clickable) {
            return;
        }

        if (clicked) {
            if (GameScreen.busy) {
                UiButton.dispatchPendingAction();
            } else if (actionName.equals("CGbutton")) {
                // Only raises GameScreen.cgRequested.
                GameScreen.cgRequested = true;
            } else if (actionName.equals("MoreGame")) {
                // Opens a fixed web address through Demo.instance.openUrl.
                Demo.instance.openUrl("http://wapgame.189.cn");
            } else if (actionName.equals("Skill_Ice")) {
                // skillEnabled[0] false plays sound 10 and skips the rest. Otherwise the checks
                // run in this order. GameLogic.isLocked() or player HP of 0 or less plays sound
                // 10. A needed repair opens a repair prompt. Available charges or skillUnlocked
                // cast the skill. Failing all of these, a prompt or purchase 6 is offered.
                if (!GameLogic.skillEnabled[0]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    // touchTime is zeroed before the checks on every path past skillEnabled. The
                    // Skill_BianZi and Skill_DaPao clicks do nothing while it is 0.
                    GameScreen.touchTime = 0L;
                    if (!GameLogic.isLocked() && GameLogic.getHp(GameScreen.playerIndex) > 0) {
                        if (GameLogic.needsRepair()) {
                            // The prompt depends on PurchaseManager.serverCode: 0 opens
                            // WeaponNaiJiu and sets weaponMessageOpen, and any other value opens
                            // BuyNaiJiu. messageOpen is set either way.
                            GameScreen.messageOpen = true;
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("WeaponNaiJiu");
                                GameScreen.weaponMessageOpen = true;
                            } else {
                                UiManager.initUI("BuyNaiJiu");
                            }
                        } else if (GameLogic.skillCharges[1] > 0 || GameLogic.skillUnlocked) {
                            // Ice casts when skillCharges[1] is above 0 or skillUnlocked is set;
                            // ZaDi below uses skillCharges[0].
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(13);
                            GameLogic.castIce();
                        } else {
                            // With no charges, serverCode 0 opens the SkillTimes screen and any
                            // other value starts purchase 6; both paths set messageOpen.
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("SkillTimes");
                            } else {
                                GameScreen.audioPlayer.startPurchase(6);
                            }
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            GameScreen.messageOpen = true;
                        }
                    } else {
                        DialogScreen dlg = GameScreen.dialog;
                        DialogScreen.playSound(10);
                    }
                }
            } else if (actionName.equals("Skill_ZaDi")) {
                // Same ladder as Skill_Ice, gated by skillEnabled[2], casting when skillCharges[0]
                // is above 0 or skillUnlocked is set.
                if (!GameLogic.skillEnabled[2]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    GameScreen.touchTime = 0L;
                    if (!GameLogic.isLocked() && GameLogic.getHp(GameScreen.playerIndex) > 0) {
                        if (GameLogic.needsRepair()) {
                            GameScreen.messageOpen = true;
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("WeaponNaiJiu");
                                GameScreen.weaponMessageOpen = true;
                            } else {
                                UiManager.initUI("BuyNaiJiu");
                            }
                        } else if (GameLogic.skillCharges[0] > 0 || GameLogic.skillUnlocked) {
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(13);
                            GameLogic.castZaDi();
                        } else {
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("SkillTimes");
                            } else {
                                GameScreen.audioPlayer.startPurchase(6);
                            }
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            GameScreen.messageOpen = true;
                        }
                    } else {
                        DialogScreen dlg = GameScreen.dialog;
                        DialogScreen.playSound(10);
                    }
                }
            } else if (actionName.equals("Skill_BianZi")) {
                // Acts only while GameScreen.touchTime is not 0; Skill_Ice and Skill_ZaDi set it
                // to 0.
                if (GameScreen.touchTime != 0L) {
                    // A player height below 0 hides this button and Skill_DaPao and sets
                    // skillDone[1]. The Skill_DaPao branch does the same on that condition.
                    if (GameScreen.actors[GameScreen.playerIndex].getHeight() < 0) {
                        UiManager.findElement("Skill_BianZi").setVisible(false);
                        UiManager.findElement("Skill_DaPao").setVisible(false);
                        GameScreen.skillDone[1] = true;
                    } else if (!GameScreen.skillDone[1]) {
                        // Runs only while skillDone[1] is false. It then checks skillLocked[3] and
                        // HP, then repair, then skillCharges[2] or skillUnlocked, then falls back
                        // to SkillTimes or purchase 6 as in Skill_Ice.
                        if (GameScreen.skillLocked[3] || GameLogic.getHp(GameScreen.playerIndex) <= 0) {
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                        } else if (GameLogic.needsRepair()) {
                            GameScreen.messageOpen = true;
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("WeaponNaiJiu");
                                GameScreen.weaponMessageOpen = true;
                            } else {
                                UiManager.initUI("BuyNaiJiu");
                            }
                        } else if (GameLogic.skillCharges[2] > 0 || GameLogic.skillUnlocked) {
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(13);
                            // Both skill buttons are hidden before castBianZi runs.
                            UiManager.findElement("Skill_BianZi").setVisible(false);
                            UiManager.findElement("Skill_DaPao").setVisible(false);
                            GameLogic.castBianZi();
                        } else {
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("SkillTimes");
                            } else {
                                GameScreen.audioPlayer.startPurchase(6);
                            }
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            GameScreen.messageOpen = true;
                        }
                    }
                }
            } else if (actionName.equals("Skill_DaPao")) {
                // Mirrors Skill_BianZi, but reads skillDone[0], skillLocked[2] and skillCharges[3]
                // and calls castDaPao. The negative-height case still sets skillDone[1].
                if (GameScreen.touchTime != 0L) {
                    if (GameScreen.actors[GameScreen.playerIndex].getHeight() < 0) {
                        UiManager.findElement("Skill_BianZi").setVisible(false);
                        UiManager.findElement("Skill_DaPao").setVisible(false);
                        GameScreen.skillDone[1] = true;
                    } else if (!GameScreen.skillDone[0]) {
                        if (GameScreen.skillLocked[2] || GameLogic.getHp(GameScreen.playerIndex) <= 0) {
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                        } else if (GameLogic.needsRepair()) {
                            GameScreen.messageOpen = true;
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("WeaponNaiJiu");
                                GameScreen.weaponMessageOpen = true;
                            } else {
                                UiManager.initUI("BuyNaiJiu");
                            }
                        } else if (GameLogic.skillCharges[3] > 0 || GameLogic.skillUnlocked) {
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(13);
                            UiManager.findElement("Skill_BianZi").setVisible(false);
                            UiManager.findElement("Skill_DaPao").setVisible(false);
                            GameLogic.castDaPao();
                        } else {
                            if (PurchaseManager.serverCode == 0) {
                                UiManager.initUI("SkillTimes");
                            } else {
                                GameScreen.audioPlayer.startPurchase(6);
                            }
                            DialogScreen dlg = GameScreen.dialog;
                            DialogScreen.playSound(10);
                            GameScreen.messageOpen = true;
                        }
                    }
                }
            } else if (actionName.equals("QieHuan")) {
                // Refuses with sound 10 when GameLogic.isLocked() is true, the player has 0 HP or
                // less, or skillEnabled[4] is false. Otherwise it plays sound 22 and changes the
                // player type, but only while the player's state is 0.
                if (GameLogic.isLocked() || GameLogic.getHp(GameScreen.playerIndex) <= 0) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else if (!GameLogic.skillEnabled[4]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(22);
                    if (GameScreen.actors[GameScreen.playerIndex].state == 0) {
                        switch (GameScreen.actors[GameScreen.playerIndex].type) {
                            // Each change spawns child 33 one layer above the player, then calls
                            // setType: 0 goes to 36 and 35 goes to 0.
                            case 0:
                                GameScreen.actors[GameScreen.playerIndex].spawnChild(33, 0, false, 0, 0,
                                        GameScreen.actors[GameScreen.playerIndex].layer + 1);
                                GameScreen.actors[GameScreen.playerIndex].setType(36, 0);
                                break;
                            case 35:
                                GameScreen.actors[GameScreen.playerIndex].spawnChild(33, 0, false, 0, 0,
                                        GameScreen.actors[GameScreen.playerIndex].layer + 1);
                                GameScreen.actors[GameScreen.playerIndex].setType(0, 0);
                                break;
                            case 36:
                                // From 36, the switch to 35 needs weaponUnlocked or an unfinished
                                // tutorial. Otherwise BuyWeaponSecond opens with messageOpen set,
                                // and the OpenTuMo and CloseTuMo branches both unload it.
                                if (!GameLogic.weaponUnlocked && GameLogic.tutorialDone) {
                                    UiManager.initUI("BuyWeaponSecond");
                                    GameScreen.messageOpen = true;
                                } else {
                                    GameScreen.actors[GameScreen.playerIndex].spawnChild(33, 0, false, 0, 0,
                                            GameScreen.actors[GameScreen.playerIndex].layer + 1);
                                    GameScreen.actors[GameScreen.playerIndex].setType(35, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (actionName.equals("RepairYes")) {
                // There are three outcomes. With durability[1][2] and durability[2][2] both at
                // their maximum, NaiJiuFull replaces WeaponNaiJiu. If canAfford(1) passes,
                // durability[selectedWeapon][2] is restored and the prompt closes. Otherwise
                // GameMessBuy replaces the prompt. weaponMessageOpen is cleared in all three
                // cases.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.durability[1][2] == GameLogic.maxDurability[1][2]
                        && GameLogic.durability[2][2] == GameLogic.maxDurability[2][2]) {
                    UiManager.unloadUI("WeaponNaiJiu");
                    UiManager.initUI("NaiJiuFull");
                    GameScreen.weaponMessageOpen = false;
                } else if (GameLogic.canAfford(1)) {
                    GameLogic.durability[GameLogic.selectedWeapon][2] = GameLogic.maxDurability[GameLogic.selectedWeapon][2];
                    GameLogic.updateStats(0);
                    UiManager.unloadUI("WeaponNaiJiu");
                    GameScreen.messageOpen = false;
                    GameScreen.weaponMessageOpen = false;
                } else {
                    UiManager.unloadUI("WeaponNaiJiu");
                    UiManager.initUI("GameMessBuy");
                    GameScreen.weaponMessageOpen = false;
                }
                // hintCount returns to 0 on every path, as it does in RepairNO.
                GameScreen.hintCount = 0;
            } else if (actionName.equals("RepairNO")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("WeaponNaiJiu");
                GameScreen.messageOpen = false;
                GameScreen.weaponMessageOpen = false;
                GameScreen.hintCount = 0;
            } else if (actionName.equals("StartGame")) {
                // With introSeen[0] set, the game goes straight to scene 701 with previous scene
                // 2. Otherwise the controller resets, GameCG is built and scene 3 is shown. Gate1
                // takes this second path before the tutorial is done.
                UiManager.clearUI();
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.introSeen[0]) {
                    GameScreen.sceneId = 701;
                    GameScreen.setPreviousScene(2);
                } else {
                    Demo.controller.resetScene();
                    UiManager.initUI("GameCG");
                    Demo.controller.showScene(3);
                }
            } else if (actionName.equals("Help")) {
                // Help, Seting and SystemHelp replace the UI and set previous scene 11. HelpExit,
                // OptionExit and ReturnMenu clear the UI and call openGameMenu.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                UiManager.initUI("Help");
                GameScreen.setPreviousScene(11);
            } else if (actionName.equals("Option")) {
                // Toggles GameScreen.optionOn, then plays a sound chosen by sceneState: 1 in state
                // 5, and in state 9 sound 14 in scene 701 and sound 2 elsewhere. It then shows
                // exactly one of UI76 and UI77 to match.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameScreen.optionOn = !GameScreen.optionOn;
                if (GameScreen.sceneState == 5) {
                    DialogScreen dlg2 = GameScreen.dialog;
                    DialogScreen.playSound(1);
                } else if (GameScreen.sceneState == 9) {
                    DialogScreen dlg2 = GameScreen.dialog;
                    DialogScreen.playSound(GameScreen.sceneId == 701 ? 14 : 2);
                }
                UiManager.findElement("UI76").setVisible(GameScreen.optionOn);
                UiManager.findElement("UI77").setVisible(!GameScreen.optionOn);
            } else if (actionName.equals("HelpExit")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                GameScreen.openGameMenu();
            } else if (actionName.equals("OptionExit")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                GameScreen.openGameMenu();
            } else if (actionName.equals("Cancel")) {
                // Unloads whichever UI name setCaption stored, so a Cancel element without a
                // caption passes the empty string.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI(caption);
            } else if (actionName.equals("Exit")) {
                // Hands off to GameScreen.handleExitKey.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameScreen.handleExitKey();
            } else if (actionName.equals("Pause")) {
                // Pause and SystemMenuKey refuse while skillLocked[2] or skillLocked[3] is set, or
                // while the HP at GameLogic.currentSlot is 0 or less. Otherwise Pause opens
                // GameMenuShop with SkillPoint 0, MessState 3 and Menu 0, starts purchase 5 and
                // sets previous scene 17.
                if (GameScreen.skillLocked[2] || GameScreen.skillLocked[3]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else if (GameLogic.getHp(GameLogic.currentSlot) <= 0) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    UiManager.clearUI();
                    UiManager.setIfValue("SkillPoint", 0);
                    UiManager.setIfValue("MessState", 3);
                    UiManager.setIfValue("Menu", 0);
                    UiManager.initUI("GameMenuShop");
                    GameScreen.menuOpen = true;
                    GameScreen.audioPlayer.startPurchase(5);
                    GameScreen.setPreviousScene(17);
                }
            } else if (actionName.equals("SystemMenuKey")) {
                // Opens SystemMenu with UI76 and UI77 matching optionOn and sets previous scene 9,
                // as ExitSystemSeting and ExitSystemHelp also do.
                if (GameScreen.skillLocked[2] || GameScreen.skillLocked[3]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else if (GameLogic.getHp(GameLogic.currentSlot) <= 0) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    UiManager.clearUI();
                    UiManager.initUI("SystemMenu");
                    UiManager.findElement("UI76").setVisible(GameScreen.optionOn);
                    UiManager.findElement("UI77").setVisible(!GameScreen.optionOn);
                    GameScreen.setPreviousScene(9);
                }
            } else if (actionName.equals("ReturnGame")) {
                // ReturnGame, ReturnHome, FanHui and GateFanHui rebuild GameMainUI the same way:
                // initUI, then TuMoAttackEffect for a type 35 player or OtherAttackEffect
                // otherwise, then both skill buttons hidden.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                UiManager.initUI("GameMainUI");
                if (GameScreen.actors[GameScreen.playerIndex].type == 35) {
                    UiManager.loadUI("TuMoAttackEffect", "GameMainUI", false);
                } else {
                    UiManager.loadUI("OtherAttackEffect", "GameMainUI", false);
                }
                UiManager.findElement("Skill_BianZi").setVisible(false);
                UiManager.findElement("Skill_DaPao").setVisible(false);
                // Before the tutorial is done, in scene 101 or 701, JuQingTeach is layered on and
                // currentSceneId is copied to savedSceneId.
                if (!GameLogic.tutorialDone
                        && (GameScreen.sceneId == 101 || GameScreen.sceneId == 701)) {
                    UiManager.loadUI("JuQingTeach", "GameMainUI", false);
                    GameScreen.savedSceneId = GameScreen.currentSceneId;
                }
                GameScreen.setPreviousScene(7);
            } else if (actionName.equals("ReturnHome")) {
                // Refused with sound 10 until tutorialDone is set. After that it rebuilds
                // GameMainUI, calls setStage(0) and moves to scene 701 with previous scene 2.
                if (!GameLogic.tutorialDone) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    UiManager.clearUI();
                    UiManager.initUI("GameMainUI");
                    if (GameScreen.actors[GameScreen.playerIndex].type == 35) {
                        UiManager.loadUI("TuMoAttackEffect", "GameMainUI", false);
                    } else {
                        UiManager.loadUI("OtherAttackEffect", "GameMainUI", false);
                    }
                    UiManager.findElement("Skill_BianZi").setVisible(false);
                    UiManager.findElement("Skill_DaPao").setVisible(false);
                    if (GameLogic.tutorialDone) {
                        GameLogic.setStage(0);
                    }
                    GameScreen.sceneId = 701;
                    GameScreen.setPreviousScene(2);
                }
            } else if (actionName.equals("Seting")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                UiManager.initUI("SystemOption");
                GameScreen.setPreviousScene(11);
            } else if (actionName.equals("ExitSystemSeting")) {
                // Unlike the other back steps, this one plays no sound.
                UiManager.clearUI();
                UiManager.initUI("SystemMenu");
                UiManager.findElement("UI76").setVisible(GameScreen.optionOn);
                UiManager.findElement("UI77").setVisible(!GameScreen.optionOn);
                GameScreen.setPreviousScene(9);
            } else if (actionName.equals("SystemHelp")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                UiManager.initUI("SystemHelp");
                GameScreen.setPreviousScene(11);
            } else if (actionName.equals("ExitSystemHelp")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                UiManager.initUI("SystemMenu");
                UiManager.findElement("UI76").setVisible(GameScreen.optionOn);
                UiManager.findElement("UI77").setVisible(!GameScreen.optionOn);
                GameScreen.setPreviousScene(9);
            } else if (actionName.equals("ReturnMenu")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                GameScreen.openGameMenu();
            } else if (actionName.equals("ExitYes")) {
                // Sets ExitState 1, clears the UI, calls stopSound(-1) and then shuts down through
                // Demo.engine.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.setIfValue("ExitState", 1);
                UiManager.clearUI();
                DialogScreen dlg2 = GameScreen.dialog;
                DialogScreen.stopSound(-1);
                Demo.engine.shutdown();
            } else if (actionName.equals("ExitNo")) {
                // Sets ExitState 0, clears exitConfirm and unloads the UI named by caption, the
                // same lookup Cancel uses.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.setIfValue("ExitState", 0);
                GameScreen.exitConfirm = false;
                UiManager.unloadUI(caption);
            } else if (actionName.equals("FanHui")) {
                // Resets SkillPoint to 0, resets and deactivates audioPlayer, clears menuOpen and
                // sets previous scene 7 before GameMainUI is rebuilt.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (UiManager.getIfValueByName("SkillPoint") != 0) {
                    UiManager.setIfValue("SkillPoint", 0);
                }
                UiManager.clearUI();
                GameScreen.audioPlayer.reset();
                GameScreen.audioPlayer.active = false;
                GameScreen.menuOpen = false;
                GameScreen.setPreviousScene(7);
                UiManager.initUI("GameMainUI");
                if (GameScreen.actors[GameScreen.playerIndex].type == 35) {
                    UiManager.loadUI("TuMoAttackEffect", "GameMainUI", false);
                } else {
                    UiManager.loadUI("OtherAttackEffect", "GameMainUI", false);
                }
                UiManager.findElement("Skill_BianZi").setVisible(false);
                UiManager.findElement("Skill_DaPao").setVisible(false);
                if (!GameLogic.tutorialDone
                        && (GameScreen.sceneId == 101 || GameScreen.sceneId == 701)) {
                    UiManager.loadUI("JuQingTeach", "GameMainUI", false);
                    GameScreen.savedSceneId = GameScreen.currentSceneId;
                }
            } else if (actionName.equals("ZhuJiao")
                    || actionName.equals("ShangCheng")
                    || actionName.equals("WuQi")
                    || actionName.equals("JiNeng")) {
                // these act on hover, in handleMenuAction
            } else if (actionName.equals("KaiQi")) {
                // KaiQi starts purchase 5 and sets messageOpen. BuyYes closes GameMessBuy and
                // starts purchase 2, while BuyNO only closes it and clears the message flags.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameScreen.audioPlayer.startPurchase(5);
                GameScreen.messageOpen = true;
            } else if (actionName.equals("BuyYes")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("GameMessBuy");
                GameScreen.weaponMessageOpen = false;
                GameScreen.audioPlayer.startPurchase(2);
            } else if (actionName.equals("BuyNO")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("GameMessBuy");
                GameScreen.messageOpen = false;
                GameScreen.weaponMessageOpen = false;
            } else if (actionName.equals("SkillLvUp")) {
                // Levels the skill selected by the current SkillPoint value.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameLogic.levelUpSkill(UiManager.getIfValueByName("SkillPoint"));
            } else if (actionName.equals("ZhongJiWuQi")
                    || actionName.equals("ZhongJiJiNeng")
                    || actionName.equals("HuoDeJinBi")
                    || actionName.equals("MoreAttack")
                    || actionName.equals("LvUpTen")
                    || actionName.equals("WuXianNaiJiu")
                    || actionName.equals("XuanTianJian")
                    || actionName.equals("LongYuanJian")
                    || actionName.equals("TuMoJian")
                    || actionName.equals("Skill_1")
                    || actionName.equals("Skill_2")
                    || actionName.equals("Skill_3")
                    || actionName.equals("Skill_4")) {
                // these act on hover, in handleMenuAction
            } else if (actionName.equals("WuBaiJin")) {
                // The reward branches share one rule per index (WuBaiJin 0, SkillTimes 1,
                // LiangQianJin 2, NaiJiu 3, LongYuanWuXian 4). When rewardClaimed[i] is false, the
                // click plays sound 10. Otherwise the reward is given once and marked by setting
                // rewardAvailable[i], so a second click does nothing. Each grant clears introDone
                // and introPending and calls updateStats(0).
                if (GameScreen.rewardClaimed[0]) {
                    if (!GameScreen.rewardAvailable[0]) {
                        DialogScreen dlg = GameScreen.dialog;
                        DialogScreen.playSound(13);
                        GameScreen.rewardAvailable[0] = true;
                        GameLogic.addMoney(500);
                        GameScreen.introDone = false;
                        GameScreen.introPending = false;
                        GameLogic.updateStats(0);
                    }
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                }
            } else if (actionName.equals("NaiJiu")) {
                if (GameScreen.rewardClaimed[3]) {
                    if (!GameScreen.rewardAvailable[3]) {
                        DialogScreen dlg = GameScreen.dialog;
                        DialogScreen.playSound(13);
                        GameScreen.rewardAvailable[3] = true;
                        GameScreen.introDone = false;
                        GameScreen.introPending = false;
                        GameLogic.durability[1][2] = GameLogic.maxDurability[1][2];
                        GameLogic.durability[2][2] = GameLogic.maxDurability[2][2];
                        GameLogic.updateStats(0);
                    }
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                }
            } else if (actionName.equals("SkillTimes")) {
                // Sound 13 plays before the check, so a click that grants the reward plays it
                // twice.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameScreen.rewardClaimed[1]) {
                    if (!GameScreen.rewardAvailable[1]) {
                        DialogScreen dlg2 = GameScreen.dialog;
                        DialogScreen.playSound(13);
                        GameScreen.rewardAvailable[1] = true;
                        GameLogic.buySkillTimes();
                        GameScreen.introDone = false;
                        GameScreen.introPending = false;
                        GameLogic.updateStats(0);
                    }
                } else {
                    DialogScreen dlg2 = GameScreen.dialog;
                    DialogScreen.playSound(10);
                }
            } else if (actionName.equals("LiangQianJin")) {
                if (GameScreen.rewardClaimed[2]) {
                    if (!GameScreen.rewardAvailable[2]) {
                        DialogScreen dlg = GameScreen.dialog;
                        DialogScreen.playSound(13);
                        GameScreen.rewardAvailable[2] = true;
                        GameLogic.addMoney(2000);
                        GameScreen.introDone = false;
                        GameScreen.introPending = false;
                        GameLogic.updateStats(0);
                    }
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                }
            } else if (actionName.equals("LongYuanWuXian")) {
                // Sets partsOwned[0] to [2] and refills durability[1][2]. After this, the
                // LongYuanJian tab test fails, so that tab shows UI26 instead of UI10_NaiJiu.
                if (GameScreen.rewardClaimed[4]) {
                    if (!GameScreen.rewardAvailable[4]) {
                        DialogScreen dlg = GameScreen.dialog;
                        DialogScreen.playSound(13);
                        GameScreen.rewardAvailable[4] = true;
                        GameLogic.partsOwned[0] = true;
                        GameLogic.partsOwned[1] = true;
                        GameLogic.partsOwned[2] = true;
                        GameLogic.durability[1][2] = GameLogic.maxDurability[1][2];
                        GameScreen.introDone = false;
                        GameScreen.introPending = false;
                        GameLogic.updateStats(0);
                    }
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                }
            } else if (actionName.equals("Gate1")) {
                // An open gate plays sound 13 and enters it. A closed one opens NoOpenGate and
                // sets noGateActive, which NoOpenGateKey clears. Gate1 enters scene 104 only after
                // the tutorial; before that it starts the GameCG sequence.
                if (GameLogic.gateOpen[0]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    if (GameLogic.tutorialDone) {
                        GameLogic.enterGate(104);
                    } else {
                        UiManager.clearUI();
                        Demo.controller.resetScene();
                        UiManager.initUI("GameCG");
                        Demo.controller.showScene(3);
                    }
                } else {
                    UiManager.initUI("NoOpenGate");
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                    GameScreen.noGateActive = true;
                }
            } else if (actionName.equals("Gate2")) {
                // Gates 2 to 6 enter scenes 201 to 601, then clear flags[3] on this element's
                // animator, which stops its animation draw.
                if (GameLogic.gateOpen[1]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    GameLogic.enterGate(201);
                    if (animator != null) {
                        animator.flags[3] = false;
                    }
                } else {
                    UiManager.initUI("NoOpenGate");
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                    GameScreen.noGateActive = true;
                }
            } else if (actionName.equals("Gate3")) {
                if (GameLogic.gateOpen[2]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    GameLogic.enterGate(301);
                    if (animator != null) {
                        animator.flags[3] = false;
                    }
                } else {
                    UiManager.initUI("NoOpenGate");
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                    GameScreen.noGateActive = true;
                }
            } else if (actionName.equals("Gate4")) {
                if (GameLogic.gateOpen[3]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    GameLogic.enterGate(401);
                    if (animator != null) {
                        animator.flags[3] = false;
                    }
                } else {
                    UiManager.initUI("NoOpenGate");
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                    GameScreen.noGateActive = true;
                }
            } else if (actionName.equals("Gate5")) {
                if (GameLogic.gateOpen[4]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    GameLogic.enterGate(501);
                    if (animator != null) {
                        animator.flags[3] = false;
                    }
                } else {
                    UiManager.initUI("NoOpenGate");
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                    GameScreen.noGateActive = true;
                }
            } else if (actionName.equals("Gate6")) {
                if (GameLogic.gateOpen[5]) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    GameLogic.enterGate(601);
                    if (animator != null) {
                        animator.flags[3] = false;
                    }
                } else {
                    UiManager.initUI("NoOpenGate");
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                    GameScreen.noGateActive = true;
                }
            } else if (actionName.equals("SelGate")) {
                // Opens FinishFirst until GameLogic.allGatesDone() reports true, then
                // FinishAllGate. FinishFirstKey and FinishAllKey unload them.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (!GameLogic.allGatesDone()) {
                    UiManager.initUI("FinishFirst");
                } else {
                    UiManager.initUI("FinishAllGate");
                }
                GameScreen.messageOpen = true;
            } else if (actionName.equals("FinishFirstKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("FinishFirst");
                GameScreen.messageOpen = false;
            } else if (actionName.equals("FinishAllKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("FinishAllGate");
                GameScreen.messageOpen = false;
            } else if (actionName.equals("GateFanHui")) {
                // After the GameMainUI rebuild, the player is moved to fixed coordinates and its
                // height set to 0, and setFacingAndState(0) runs when its state is not 0. Here
                // only scene 701, not 101, adds JuQingTeach.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.clearUI();
                UiManager.initUI("GameMainUI");
                if (GameScreen.actors[GameScreen.playerIndex].type == 35) {
                    UiManager.loadUI("TuMoAttackEffect", "GameMainUI", false);
                } else {
                    UiManager.loadUI("OtherAttackEffect", "GameMainUI", false);
                }
                UiManager.findElement("Skill_BianZi").setVisible(false);
                UiManager.findElement("Skill_DaPao").setVisible(false);
                GameScreen.setPreviousScene(7);
                GameScreen.actors[GameScreen.playerIndex].x = 189440;
                GameScreen.actors[GameScreen.playerIndex].y = 122880;
                if (GameScreen.sceneId == 701 && !GameLogic.tutorialDone) {
                    UiManager.loadUI("JuQingTeach", "GameMainUI", false);
                    GameScreen.savedSceneId = GameScreen.currentSceneId;
                }
                if (GameScreen.actors[GameScreen.playerIndex].height != 0) {
                    GameScreen.actors[GameScreen.playerIndex].height = 0;
                }
                if (GameScreen.actors[GameScreen.playerIndex].state != 0) {
                    GameScreen.actors[GameScreen.playerIndex].setFacingAndState(0);
                }
            } else if (actionName.equals("ShopYaoExit")) {
                // The message and shop closers unload their own UI and clear messageOpen and
                // GameLogic.tradeActive; most also clear shopOpen.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameLogic.tradeActive = false;
                UiManager.unloadUI("BuyYao");
                GameScreen.messageOpen = false;
            } else if (actionName.equals("BuyYaokey")) {
                // If canAfford(0) passes, the key adds ten each of items 104 and 115 and closes
                // BuyYao. Otherwise GameMessBuy replaces BuyYao and messageOpen stays set.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.canAfford(0)) {
                    GameLogic.addItem(104, 10);
                    GameLogic.addItem(115, 10);
                    UiManager.unloadUI("BuyYao");
                    GameScreen.messageOpen = false;
                    GameLogic.tradeActive = false;
                    GameLogic.updateStats(0);
                } else {
                    UiManager.unloadUI("BuyYao");
                    UiManager.initUI("GameMessBuy");
                    GameScreen.messageOpen = true;
                }
            } else if (actionName.equals("ExitMessbuy")) {
                // Only resets audioPlayer.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameScreen.audioPlayer.reset();
            } else if (actionName.equals("BuyMoneyKey")) {
                // Every purchase confirm key uses this test: PurchaseManager.state 3 calls
                // onCancel, and any other state calls onConfirm.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyAttackKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("ShopNaiJiuExit")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("BuyNaiJiu");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("BuyNaiJiuKey")) {
                // Full durability on weapons 1 and 2 swaps in NaiJiuFull. Otherwise hasMoney(2000)
                // spends 2000 and refills both weapons, and failing that GameMessBuy replaces
                // BuyNaiJiu. Unlike RepairYes, this key refills both weapons rather than the
                // selected one.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.durability[1][2] == GameLogic.maxDurability[1][2]
                        && GameLogic.durability[2][2] == GameLogic.maxDurability[2][2]) {
                    UiManager.unloadUI("BuyNaiJiu");
                    UiManager.initUI("NaiJiuFull");
                } else if (GameLogic.hasMoney(2000)) {
                    GameLogic.spendMoney(2000);
                    GameLogic.durability[1][2] = GameLogic.maxDurability[1][2];
                    GameLogic.durability[2][2] = GameLogic.maxDurability[2][2];
                    UiManager.unloadUI("BuyNaiJiu");
                    GameScreen.messageOpen = false;
                    GameLogic.tradeActive = false;
                    GameScreen.shopOpen = false;
                    GameLogic.updateStats(0);
                } else {
                    UiManager.unloadUI("BuyNaiJiu");
                    UiManager.initUI("GameMessBuy");
                }
            } else if (actionName.equals("NaiJiuFullExit") || actionName.equals("NaiJiuFullKey")) {
                // Each paired Exit and Key name closes the same message in the same way.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("NaiJiuFull");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("LVFullExit") || actionName.equals("LVFullKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("HeroLVFull");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("MaxNaiJiuExit") || actionName.equals("MaxNaiJiuKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("MaxNaiJiu");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("MaxSkillExit") || actionName.equals("MaxSkillKey")
                    || actionName.equals("MaxSkillOK")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("MaxSkill");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("OpenedMaxNaiJiuExit") || actionName.equals("OpenedMaxNaiJiuKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("OpenedMaxNaiJiu");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("OpenedMaxSkillExit") || actionName.equals("OpenedMaxSkillKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("OpenedMaxSkill");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("OpenedMaxAttackExit") || actionName.equals("OpenedMaxAttackKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("OpenedMaxAttack");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("OpenedToMoExit") || actionName.equals("OpenedToMoKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("OpenedToMo");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("ShopNaiJiuExit")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.initUI("NaiJiuFullExit");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("BuyWXNaiJiuKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyMaxWeaponKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("ShopSkillExit")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("BuySkill");
                GameScreen.messageOpen = false;
                GameLogic.tradeActive = false;
                GameScreen.shopOpen = false;
            } else if (actionName.equals("BuySkillKey")) {
                // canAfford(0), the same test BuyYaokey uses, gives buySkillTimes and closes
                // BuySkill. Otherwise GameMessBuy replaces BuySkill.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.canAfford(0)) {
                    GameLogic.buySkillTimes();
                    UiManager.unloadUI("BuySkill");
                    GameScreen.messageOpen = false;
                    GameLogic.tradeActive = false;
                    GameScreen.shopOpen = false;
                } else {
                    UiManager.unloadUI("BuySkill");
                    UiManager.initUI("GameMessBuy");
                    GameScreen.messageOpen = true;
                }
            } else if (actionName.equals("BuyLvUpKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyMaxSkillKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("TaskFinishKey")) {
                // finishTask runs and taskDone is set only in sceneState 22; TaskFinish closes in
                // every state.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameScreen.sceneState == 22) {
                    GameLogic.finishTask();
                    GameLogic.taskDone = true;
                }
                UiManager.unloadUI("TaskFinish");
                GameScreen.messageOpen = false;
            } else if (actionName.equals("BuySkillYes")) {
                // BuySkillYes starts purchase 6 and BuySkillNO clears messageOpen; both unload
                // SkillTimes and call finishPurchase.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("SkillTimes");
                GameScreen.audioPlayer.startPurchase(6);
                GameLogic.finishPurchase();
            } else if (actionName.equals("BuySkillNO")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("SkillTimes");
                GameScreen.messageOpen = false;
                GameLogic.finishPurchase();
            } else if (actionName.equals("ShopMoney")) {
                // Pays at most once per animator state. Only when the animator is not in state 5
                // does it switch to 5, clear itemSold for the scene's slot and add 100 money, so
                // repeat clicks pay nothing until that state changes.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (animator.state != 5) {
                    animator.setFacingAndState(5);
                    GameLogic.itemSold[GameLogic.slotOf(GameScreen.sceneId)] = false;
                    GameLogic.addMoney(100);
                }
            } else if (actionName.equals("SuiPianKey")) {
                // Clears suiPianActive and messageOpen, closes HuoDeSuiPian and resets hintCount.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameScreen.suiPianActive = false;
                UiManager.unloadUI("HuoDeSuiPian");
                GameScreen.messageOpen = false;
                GameScreen.hintCount = 0;
            } else if (actionName.equals("BuyGateKey")) {
                // Same state 3 test as the other confirm keys, with the state printed to standard
                // output first.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                System.out.println("Game.Buy.MessState = " + PurchaseManager.state);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    System.out.println("2222222222222");
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("ExitBuyGate")) {
                // Resets audioPlayer; gateBuyPending ends up true only while the tutorial is not
                // done.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameScreen.audioPlayer.reset();
                GameScreen.gateBuyPending = !GameLogic.tutorialDone;
            } else if (actionName.equals("BuyFuHuoKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("ExitFuHuoKey")) {
                // In state 0 this resets audioPlayer and opens the main menu. In state 3 it calls
                // onCancel, and in other states it does nothing.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state == 0) {
                    GameScreen.audioPlayer.reset();
                    GameScreen.openMainMenu();
                } else if (PurchaseManager.state == 3) {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("OpenTuMo")) {
                // Closes BuyWeaponSecond and starts purchase 5.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("BuyWeaponSecond");
                GameScreen.audioPlayer.startPurchase(5);
            } else if (actionName.equals("CloseTuMo")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("BuyWeaponSecond");
                GameScreen.messageOpen = false;
                // Returns a player whose type is not 0 to type 0, spawning child 33 one layer
                // above it first, as QieHuan does.
                if (GameScreen.actors[GameScreen.playerIndex].type != 0) {
                    GameScreen.actors[GameScreen.playerIndex].spawnChild(33, 0, false, 0, 0,
                            GameScreen.actors[GameScreen.playerIndex].layer + 1);
                    GameScreen.actors[GameScreen.playerIndex].setType(0, 0);
                }
            } else if ((actionName.equals("Open") || actionName.equals("Closed")
                    || actionName.equals("SystemOpen"))
                    || actionName.equals("SystemClosed")) {
                // no action on click
            } else if (actionName.equals("NoOpenGateKey")) {
                // Closes NoOpenGate and clears noGateActive and hintCount, undoing what a closed
                // Gate click set.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("NoOpenGate");
                GameScreen.noGateActive = false;
                GameScreen.hintCount = 0;
            } else if (actionName.equals("SaleItemKey")) {
                // Closes GetSaleItem, clears saleActive and hintCount, and adds the same ten each
                // of items 104 and 115 as BuyYaokey, with no payment check.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("GetSaleItem");
                GameScreen.saleActive = false;
                GameScreen.hintCount = 0;
                GameLogic.addItem(104, 10);
                GameLogic.addItem(115, 10);
            } else if (actionName.equals("OtherZhongJiWuQi")) {
                // The Other tabs act directly. OtherZhongJiWuQi opens OpenedToMo with messageOpen
                // when weaponUnlocked is set and starts purchase 5 otherwise. The skill, attack
                // and WuXianNaiJiu tabs follow the same pattern with their own message and
                // purchase numbers, and OtherHuoDeJinBi always starts purchase 2.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.weaponUnlocked) {
                    UiManager.initUI("OpenedToMo");
                    GameScreen.messageOpen = true;
                } else {
                    GameScreen.audioPlayer.startPurchase(5);
                }
            } else if (actionName.equals("OtherZhongJiJiNeng")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.skillUnlocked) {
                    UiManager.initUI("OpenedMaxSkill");
                    GameScreen.messageOpen = true;
                } else {
                    GameScreen.audioPlayer.startPurchase(6);
                }
            } else if (actionName.equals("OtherHuoDeJinBi")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                GameScreen.audioPlayer.startPurchase(2);
            } else if (actionName.equals("OtherMoreAttack")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.attackLevel == 3) {
                    UiManager.initUI("OpenedMaxAttack");
                    GameScreen.messageOpen = true;
                } else {
                    GameScreen.audioPlayer.startPurchase(3);
                }
            } else if (actionName.equals("OtherLvUpTen")) {
                // Refused with sound 10 when the player's level is 99 or above; otherwise starts
                // purchase 7.
                if (GameLogic.getLevel(GameScreen.playerIndex) >= 99) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    GameScreen.audioPlayer.startPurchase(7);
                }
            } else if (actionName.equals("OtherWuXianNaiJiu")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (GameLogic.naiJiuUnlocked) {
                    UiManager.initUI("OpenedMaxNaiJiu");
                    GameScreen.messageOpen = true;
                } else {
                    GameScreen.audioPlayer.startPurchase(4);
                }
            } else if (actionName.equals("BuyOtherMaxWeaponKey")) {
                // Each BuyOther key applies the shared state 3 test: onCancel in state 3,
                // onConfirm otherwise.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyOtherMaxSkillKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyOtherMoneyKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyOtherAttackKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyOtherLvUpKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("BuyOtherWXNaiJiuKey")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                if (PurchaseManager.state != 3) {
                    GameScreen.audioPlayer.onConfirm();
                } else {
                    GameScreen.audioPlayer.onCancel();
                }
            } else if (actionName.equals("FushiKey")) {
                // The three Fushi keys each close their own screen, call finishPurchase and clear
                // fushiActive.
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("FuShiShuoMing");
                GameLogic.finishPurchase();
                GameScreen.fushiActive = false;
            } else if (actionName.equals("FushiLongYuanWuXian")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("OpenLongYuanWuXian");
                GameLogic.finishPurchase();
                GameScreen.fushiActive = false;
            } else if (actionName.equals("FushiTuMoWuXian")) {
                DialogScreen dlg = GameScreen.dialog;
                DialogScreen.playSound(13);
                UiManager.unloadUI("OpenToMoWuXian");
                GameLogic.finishPurchase();
                GameScreen.fushiActive = false;
            } else if (actionName.equals("FanHuiZhuCaiDan")) {
                // Refused with sound 10 until the type 21 draw has set finished. After that, the
                // click clears the UI and returnToMain and opens the game menu.
                if (!finished) {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(10);
                } else {
                    DialogScreen dlg = GameScreen.dialog;
                    DialogScreen.playSound(13);
                    UiManager.clearUI();
                    GameScreen.returnToMain = false;
                    GameScreen.openGameMenu();
                }
            }
            // Cleared after every branch, including names that match none, so one click runs its
            // action once.
            clicked = false;
        }
        // The hover action runs after the click block in the same call. GameScreen.busy skips it,
        // but hovered is cleared anyway.
        if (hovered) {
            if (!GameScreen.busy) {
                handleMenuAction();
            }
            hovered = false;
        }
    }
}
