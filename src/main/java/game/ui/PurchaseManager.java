/*
 * Runs the in-game paid-item flow: startPurchase picks an item and reads the owned counts back
 * from storage, then showTip is polled to draw the current message and watch the SMS send, while
 * onConfirm and onCancel move a static state code between prompt, sending, paid, failed and close.
 * When enough messages have gone out, applyPurchase grants the item, charges the sender's count,
 * updates the per-item remaining count and saves both the game and this class's record. All
 * bookkeeping is static and shared by every instance; only the active and isFreeVersion flags
 * belong to an instance, so one instance is expected to drive the dialog.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import app.core.SmsSender;

public final class PurchaseManager
{
    /**
     * The single sender shared by every purchase, created in the static block; its sent count is
     * how many paid messages are credited toward the current item.
     */
    static SmsSender payHelper;
    /**
     * Row index into costTable, fixed at 1 by the static block, so every item currently costs one
     * message.
     */
    private static int costTier;
    static int serverCode;
    private static int[][] costTable;
    private static int[] levelCaps;
    /**
     * Remaining purchases per item: -1 marks an item that can be bought again and again, because
     * applyPurchase only decrements values above zero; a positive value counts down, and 0 means
     * owned.
     */
    private static int[] purchased;
    private static String[][] itemTypes;
    private static int[] stepCounts;
    /**
     * Index of the item being bought, used for costTable, purchased and payCodes; it is -1 until
     * the first startPurchase and reset sets it back to 0.
     */
    public static int currentItem;
    // 0 = confirm prompt, 1 = already owned, 2 = sending, 3 = paid, 4 = failed, 5 = close
    public static int state;
    private static String[] payCodes;
    private static String[] promptTexts;
    boolean active;
    private boolean isFreeVersion;
    private final String msgPaySuccess = "\u652f\u4ed8\u6210\u529f\uff01\u8bf7\u60a8\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\u3002";
    private final String msgSending = "\u6b63\u5728\u53d1\u9001\u8bf7\u7a0d\u5019\u2026\u2026";
    private final String msgAlreadyOpen = "\u6b64\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u4e0d\u7528\u518d\u6b21\u5f00\u542f\u3002";
    private final String msgMaxLevel = "\u7b49\u7ea7\u5df2\u6ee1\uff0c\u65e0\u9700\u518d\u6b21\u4f7f\u7528\u3002";
    private final String msgPayFail = "\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002";
    int flag;
    
    
    public PurchaseManager() {
        this.active = false;
        this.isFreeVersion = false;
        this.flag = 0;
    }
    
    /**
     * True once item n has no purchases left, which for one-time items means it is owned; items
     * starting at -1 never reach 0 and so never report true.
     */
    public static boolean isUnlocked(final int n) {
        return PurchaseManager.purchased[n] == 0;
    }
    
    /**
     * Looks up the message cost of item n in the active tier; with costTier 1 every item yields 1.
     */
    private static int getCost(final int n) {
        return PurchaseManager.costTable[PurchaseManager.costTier][n];
    }
    
    /**
     * Serializes the remaining counts and the five purchase flags into one record keyed by the
     * profile id; loadState reads the same fields in the same order, so both methods must change
     * together.
     */
    public static void saveState() {
        byte[] data = null;
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream os2 = new DataOutputStream(os);
            for (int i = 0; i < PurchaseManager.purchased.length; ++i) {
                os2.writeInt(PurchaseManager.purchased[i]);
            }
            // The flag fields follow the counts array, so the array length must stay fixed or the
            // stored record will no longer line up on reading.
            os2.writeBoolean(GameState.levelsUnlocked);
            os2.writeInt(GameState.attackMultiplier);
            os2.writeBoolean(GameState.extraPurchased);
            os2.writeBoolean(GameState.ultimateWeapon);
            os2.writeBoolean(GameState.unlimitedSkills);
            data = os.toByteArray();
            os.close();
            os2.close();
        }
        catch (Exception ex) {
            GameState.log(new StringBuffer().append("BUY_").append(GameState.profileId).append(":").append(ex.toString()).toString());
        }
        GameState.saveRecord(new StringBuffer().append("BUY_").append(GameState.profileId).toString(), data);
    }
    
    /**
     * Restores the counts and flags written by saveState; any exception while reading, such as a
     * short record, is only logged, leaving whatever fields were read before it in place.
     */
    public static void loadState() {
        try {
            final byte[] data = GameState.loadRecord(new StringBuffer().append("BUY_").append(GameState.profileId).toString());

            final DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < PurchaseManager.purchased.length; ++i) {
                PurchaseManager.purchased[i] = is.readInt();
            }
            GameState.levelsUnlocked = is.readBoolean();
            GameState.attackMultiplier = is.readInt();
            GameState.extraPurchased = is.readBoolean();
            GameState.ultimateWeapon = is.readBoolean();
            GameState.unlimitedSkills = is.readBoolean();
            is.close();
        }
        catch (Exception ex) {
            GameState.log(new StringBuffer().append("BUY_").append(GameState.profileId).append(":").append(ex.toString()).toString());
        }
    }
    
    /**
     * Grants the effect of currentItem, then charges the sender, decrements the remaining count
     * and saves. It is reached either from showTip once enough messages were sent or directly from
     * onConfirm in the free version.
     */
    private static void applyPurchase() {
        switch (PurchaseManager.currentItem) {
            case 0: {
                Game.playerDead = false;
                GameState.setHp(GameState.currentHero, GameState.getMaxHp(GameState.currentHero));
                GameState.setMp(GameState.currentHero, GameState.getMaxMp(GameState.currentHero));
                // Revives the player: clearing playerDead and refilling HP and MP come before the
                // actor type change so the actor restarts with full stats.
                Game.actors[Game.playerIndex].setType(Game.actors[Game.playerIndex].type, 15);
                GameState.addItem(104, 10);
                GameState.addItem(115, 10);
                break;
            }
            case 1: {
                GameState.levelsUnlocked = true;
                // Unlocking the levels also forces the player actor back to type 0 and clears any
                // pending action, unless it already has that type.
                if (Game.actors[Game.playerIndex].type != 0) {
                    Game.actors[Game.playerIndex].setType(0, 0);
                    Game.pendingAction = -1;
                }
                GameState.addItem(104, 10);
                GameState.addItem(115, 10);
                break;
            }
            case 2: {
                GameState.addGold(20000);
                break;
            }
            case 3: {
                GameState.attackMultiplier = 3;
                break;
            }
            case 4: {
                GameState.addItem(104, 50);
                GameState.addItem(115, 50);
                break;
            }
            case 5: {
                GameState.ultimateWeapon = true;
                // On stage 7 with the player actor in type 36 the weapon takes effect at once by
                // spawning a child one layer above and switching to type 35; otherwise, when the
                // Menu value is 3, the HuoDe element is shown in place of KaiQi.
                if (Game.actors[Game.playerIndex].type == 36 && Game.stageId == 7) {
                    Game.actors[Game.playerIndex].spawnChild(33, 0, false, 0, 0, Game.actors[Game.playerIndex].layer + 1);
                    Game.actors[Game.playerIndex].setType(35, 0);
                    break;
                }
                if (UiManager.getIfValueByName("Menu") == 3) {
                    UiManager.findElement("HuoDe").setVisible(true);
                    UiManager.findElement("KaiQi").setVisible(false);
                    break;
                }
                break;
            }
            case 6: {
                GameState.unlimitedSkills = true;
                break;
            }
            case 7: {
                GameState.levelUp(Game.playerIndex);
                break;
            }
        }
        // Subtracts this item's cost from the sender's count and persists the new count, so
        // messages sent toward this item are not credited again to the next purchase.
        PurchaseManager.payHelper.deductCount(getCost(PurchaseManager.currentItem));
        PurchaseManager.payHelper.saveCount(PurchaseManager.payHelper.getSentCount());
        // Only positive counts are decremented; repeatable items stay at -1. For example item 3
        // starts at 1, becomes 0 here, and the next startPurchase for it opens in state 1.
        if (PurchaseManager.purchased[PurchaseManager.currentItem] > 0) {
            final int[] purchased = PurchaseManager.purchased;
            final int currentItem = PurchaseManager.currentItem;
            --purchased[currentItem];
        }
        // The whole game is saved right away so the granted effect is kept together with the
        // charge just recorded.
        GameState.saveGame(Game.saveSlot);
        Game.messages.resetText();
        PurchaseManager.state = 3;
    }
    
    /**
     * Called repeatedly while the dialog is up; draws the message for the current state, and in
     * state 2 also polls the sender and advances the state once sending has ended.
     */
    final void showTip() {
        if (!this.active || !Game.dialogVisible) {
            return;
        }
        switch (PurchaseManager.state) {
            case 0: {
                final Messages messages = Game.messages;
                final android.api.graphics.Graphics screen = Game.graphics;
                final StringBuffer text = new StringBuffer();
                final StringBuffer notice = new StringBuffer();
                // Only the free version adds a notice, with an extra first line for item 1;
                // otherwise the text shown is empty.
                if (this.isFreeVersion) {
                    if (PurchaseManager.currentItem == 1) {
                        notice.append("\u6e38\u620f\u786c\u5361\uff01\n");
                    }
                    notice.append("\u6b64\u7248\u672c\u4e3a\u514d\u8d39\u7248\u672c\u3002");
                }
                messages.showText(screen, text.append(notice.toString()).toString());
                break;
            }
            case 1: {
                Game.messages.showText(Game.graphics, (PurchaseManager.currentItem == 7 && GameState.getLevel(Game.playerIndex) >= 99) ? "\u7b49\u7ea7\u5df2\u6ee1\uff0c\u65e0\u9700\u518d\u6b21\u4f7f\u7528\u3002" : "\u6b64\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u4e0d\u7528\u518d\u6b21\u5f00\u542f\u3002");
                break;
            }
            case 2: {
                Game.messages.showText(Game.graphics, "\u6b63\u5728\u53d1\u9001\u8bf7\u7a0d\u5019\u2026\u2026");
                Messages.refresh();
                // While the sender is still busy this pass just redraws the sending message and
                // leaves the state unchanged, so the check repeats on the next call.
                if (PurchaseManager.payHelper.isSending()) {
                    break;
                }
                // A send status of 0 counts as delivered; any other status moves to the failure
                // state 4.
                if (PurchaseManager.payHelper.getSendStatus() == 0) {
                    // The purchase completes only once the total sent reaches the cost; with the
                    // current costs of 1 a single delivered message is enough.
                    if (PurchaseManager.payHelper.getSentCount() >= getCost(PurchaseManager.currentItem)) {
                        applyPurchase();
                    }
                    else {
                        // Too few messages so far: return to the confirm prompt and store the
                        // running count so the next send adds to it.
                        PurchaseManager.state = 0;
                        PurchaseManager.payHelper.saveCount(PurchaseManager.payHelper.getSentCount());
                    }
                }
                else {
                    // Resetting the text makes the failure message draw fresh on the next showTip.
                    PurchaseManager.state = 4;
                    Game.messages.resetText();
                }
                break;
            }
            case 3: {
                Game.messages.showText(Game.graphics, "\u652f\u4ed8\u6210\u529f\uff01\u8bf7\u60a8\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\u3002");
                break;
            }
            case 4: {
                Game.messages.showText(Game.graphics, "\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002");
                break;
            }
            case 5: {
                this.reset();
                break;
            }
            default: {}
        }
    }
    
    /**
     * Handles the confirm key: in state 0 it starts payment, in state 4 it returns to the prompt
     * so the user can retry, and in state 5 it closes the dialog; other states ignore it.
     */
    final void onConfirm() {
        switch (PurchaseManager.state) {
            case 0: {
                // The free version skips sending and grants the item at once.
                if (this.isFreeVersion) {
                    applyPurchase();
                    PurchaseManager.state = 3;
                }
                else {
                    // Sends the pay code matching currentItem; showTip then tracks the send
                    // through state 2.
                    PurchaseManager.payHelper.send(PurchaseManager.payCodes[PurchaseManager.currentItem]);
                    PurchaseManager.state = 2;
                }
                Game.messages.resetText();
                break;
            }
            case 4: {
                // Retrying after a failure returns to the confirm prompt and sets menu state 3.
                PurchaseManager.state = 0;
                Game.messages.resetText();
                Game.setMenuState(3);
                break;
            }
            case 5: {
                this.reset();
                break;
            }
            default: {}
        }
    }
    
    /**
     * Opens the purchase dialog for item n, except that items 0 and 1 can be settled without
     * payment. It reloads the stored counts first so the owned check uses saved data rather than
     * stale memory.
     */
    final void startPurchase(final int n) {
        int handled = 0;
        switch (n) {
            case 0: {
                // Item 0 while the levels are still locked refills the current hero's HP and MP at
                // no cost and opens no dialog.
                if (!GameState.levelsUnlocked) {
                    final int hero = GameState.currentHero;
                    GameState.setMp(hero, GameState.getMaxMp(hero));
                    GameState.setHp(hero, GameState.getMaxHp(hero));
                    handled = 1;
                    break;
                }
                break;
            }
            case 1: {
                // Item 1 needs no dialog when levelsUnlocked is already set.
                if (GameState.levelsUnlocked) {
                    handled = 1;
                    break;
                }
                break;
            }
        }
        if (handled == 0) {
            // When a menu is already open the UI files are not loaded again; item 1 uses its own
            // UI, and every other item passes its index as MessState to the shared UI.
            if (!Game.menuOpen) {
                if (n == 1) {
                    UiManager.initUI("OpenGate");
                }
                else {
                    UiManager.setIfValue("MessState", n);
                    UiManager.initUI("OtherMessBuyUI");
                }
            }
            Game.purchasing = true;
            PurchaseManager.payHelper.resetSending();
            // Counts are reloaded before currentItem is set, so the state chosen below reflects
            // the saved record.
            loadState();
            Game.messages.resetText();
            PurchaseManager.currentItem = n;
            // Opens in state 1 when the item is owned or when it is item 7 and the player level is
            // 99 or more; otherwise in the confirm prompt.
            PurchaseManager.state = ((n == 7 && GameState.getLevel(Game.playerIndex) >= 99) || PurchaseManager.purchased[PurchaseManager.currentItem] == 0) ? 1 : 0;
            this.active = true;
        }
    }
    
    /**
     * Handles the cancel key: state 0 places the player actor at fixed coordinates, state 5 on
     * stage 7 reverts a non-zero actor type after spawning a child; every path then calls reset.
     */
    final void onCancel() {
        switch (PurchaseManager.state) {
            case 0: {
                Game.actors[Game.playerIndex].x = 281600;
                Game.actors[Game.playerIndex].y = 88832;
                break;
            }
            case 5: {
                if (Game.actors[Game.playerIndex].type != 0 && Game.stageId == 7) {
                    Game.actors[Game.playerIndex].spawnChild(33, 0, false, 0, 0, Game.actors[Game.playerIndex].layer + 1);
                    Game.actors[Game.playerIndex].setType(0, 0);
                }
                break;
            }
            default: {}
        }
        this.reset();
    }
    
    /**
     * Closes the dialog and clears the game's purchase and menu flags, then picks the state a
     * later reopen starts in.
     */
    public final void reset() {
        byte state = 0;
        Game.messages.resetText();
        Game.setMenuState(0);
        Game.dialogVisible = false;
        Game.purchasing = false;
        GameState.popupShown = false;
        Game.menuLocked = false;
        // On stage 17 the menu stays open, so the UI stays loaded and currentItem is kept for the
        // state check below.
        if (Game.stageId != 17) {
            Game.menuOpen = false;
        }
        // The UI file unloaded depends on currentItem, so currentItem is cleared only after this
        // choice.
        if (!Game.menuOpen) {
            if (PurchaseManager.currentItem == 1) {
                UiManager.unloadUIFile("OpenGate", true);
            }
            else {
                UiManager.unloadUIFile("OtherMessBuyUI", true);
            }
            UiManager.setIfValue("SkillPoint", 0);
            this.active = false;
            PurchaseManager.currentItem = 0;
        }
        GameState.resume();
        // With the menu still open, the dialog is left in state 1 if the item is already owned or
        // maxed; otherwise the state returns to 0.
        if (Game.menuOpen && ((PurchaseManager.currentItem == 7 && GameState.getLevel(Game.playerIndex) >= 99) || PurchaseManager.purchased[PurchaseManager.currentItem] == 0)) {
            state = 1;
        }
        PurchaseManager.state = state;
    }
    
    static {
        PurchaseManager.costTier = 1;
        PurchaseManager.serverCode = 2;
        // Costs per tier, indexed by item; both rows have eight entries to match payCodes and
        // purchased.
        PurchaseManager.costTable = new int[][] { { 1, 2, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 } };
        PurchaseManager.levelCaps = new int[] { 2, 6, 2, 2, 2, 4, 4, 2 };
        // Items 0, 2, 4 and 7 start at -1 and stay repeatable; items 1, 3, 5 and 6 start at 1 and
        // can be bought once.
        PurchaseManager.purchased = new int[] { -1, 1, -1, 1, -1, 1, 1, -1 };
        PurchaseManager.itemTypes = new String[][] { { "02", "01", "06", "03", "03" }, { "01", "02", "03", "04", "05" } };
        PurchaseManager.stepCounts = new int[] { 1, 2, 3, 4, 4 };
        PurchaseManager.currentItem = -1;
        PurchaseManager.state = 0;
        // One code per item, in item order; onConfirm sends the entry at currentItem.
        PurchaseManager.payCodes = new String[] { "30000900345302", "30000900345301", "30000900345305", "30000900345307", "30000900345306", "30000900345303", "30000900345304", "30000900345308" };
        PurchaseManager.promptTexts = new String[] {
            "\u7acb\u523b\u539f\u5730\u6ee1\u72b6\u6001\u590d\u6d3b\uff0c\u5e76\u8d60\u9001\u751f\u547d\u836f\u3001\u80fd\u91cf\u836f\u540410\u4e2a\u3002\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f",
            "\u5f00\u542f\u540e\u7eed\u5173\u5361\uff0c\u5c60\u9b54\u795e\u5668\u9f99\u6e0a\u5251\u7acb\u523b\u89e3\u5c01\uff0c\u5e76\u9001\u751f\u547d\u836f\u3001\u80fd\u91cf\u836f\u540410\u4e2a\u3002\u4fe1\u606f\u8d396\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c6\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f",
            "\u7acb\u5373\u83b7\u5f9720000\u91d1\u5e01\u3002\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f",
            "\u653b\u51fb\u7acb\u523b\u63d0\u53473\u500d\uff0c\u662f\u5426\u5f00\u542f\uff1f\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f",
            "\u6240\u6709\u6b66\u5668\u65e0\u9650\u8010\u4e45\uff0c\u662f\u5426\u83b7\u5f97\uff1f\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f",
            "\u7ec8\u6781\u6b66\u5668\u5c60\u9b54\u5251\uff0c\u9ad8\u653b\u9ad8\u66b4\uff0c\u662f\u5426\u5f00\u542f\uff1f\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f",
            "\u4e24\u9879\u7ec8\u6781\u6280\u80fd\u65e0\u9650\u4f7f\u7528\uff0c\u662f\u5426\u83b7\u5f97\uff1f\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f",
            "\u4e3b\u89d2\u7acb\u523b\u98de\u534710\u7ea7\uff0c\u662f\u5426\u63d0\u5347\uff1f\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f" };
        PurchaseManager.payHelper = new SmsSender();
    }
}
