/*
 * Drives the game's text and menu layer on a 640×384 screen: script dialog with portraits, a
 * ten-slot message queue, confirm, option, quantity and notice boxes, shop, goods and upgrade
 * menus, credits, combo digits, HUD bars, and full-screen flashes, tints and particles. The owning
 * Game calls the update, handle and draw methods each frame. Handle methods mostly set move flags
 * or scale owner.menuState by ten. The matching draw method applies the cursor move after drawing,
 * so a move shows a frame later. Lists share cursor, scrollTop and Game.itemList. Dialog runs
 * startDialog, then parseLine for each line, then nextLine, which ends by dispatching on
 * scriptType % 10.
 */
package game.ui;

import android.api.graphics.Graphics;
import android.api.graphics.Image;
import com.wanfeng.kjysblzs.Demo;
import app.core.BitmapFont;
import app.core.Effects;
import app.core.MathUtil;
import app.core.TextPager;
import core.Vibrator;

import java.util.Vector;

final class DialogScreen {
    static Vector eventQueue = new Vector<>(1, 1);
    boolean waitingExpression;
    String[] dialogLines;
    String speakerName;
    String speakerText;
    Actor targetActor;
    int targetHudTimer;
    int targetBlinkTimer;
    int overlayColor;
    int noticeState;
    int noticeHeight;
    int noticeRepeats;
    String[] noticeLines;
    /**
     * Picks the art updateDialog draws beside the text: 0 to 3 come from parseLine, and nextLine
     * sets -1 when it drops a portrait. Speakers that match none of the listed portrait names
     * leave it unchanged.
     */
    private int portraitType;
    String[] creditLines;
    /**
     * Speech-bubble scroll state. scrollOffset stays between -(contentHeight - viewHeight) and 0.
     * contentHeight is the wrapped text height that drawSpeechBubble measured this frame.
     * viewHeight is the clip height, 60 once a bubble has been drawn.
     */
    int scrollOffset;
    int contentHeight;
    /**
     * Combo bookkeeping for addHit: a hit more than 2000 ms after lastHitTime starts the count
     * again at 1.
     */
    long lastHitTime;
    int hitCombo;
    private int markerTimer;
    private int markerX;
    private int markerY;
    private int markerFrame;
    /**
     * Entries drawn by drawRecordList: triples of NPC index, reward index and reward set on tabs 0
     * and 1, and single item ids on tab 2.
     */
    private int[] recordList;
    int boxWidth;
    int boxHeight;
    int promptId;
    int pickupItem;
    boolean pickupVisible;
    int arrowFrame;
    int scriptId;
    int lineIndex;
    int scriptType;
    int expressionCount;
    boolean blackScreen;
    final int colorBlack;
    final int colorText;
    final int colorBorder;
    final int colorShadow;
    final int colorHighlight;
    /**
     * Shared by the goods, upgrade, record, colored and shop lists: the chosen entry is scrollTop
     * + cursor (selectedIndex). cursor is the visible row or cell, and scrollTop is the first
     * entry shown. Text lists step scrollTop by one and the shop grid by five; resetCursor sets
     * both to 0.
     */
    private int cursor;
    private int scrollTop;
    /**
     * One-shot move requests. The handle methods and pressUp or pressDown set them, and the list
     * or grid draw method applies and clears them after drawing, so a flag set with no draw call
     * stays pending.
     */
    private boolean moveUp;
    private boolean moveDown;
    private boolean moveLeft;
    private boolean moveRight;
    /**
     * Highlighted row of menuBox; it goes back to 0 whenever the box closes with a decision.
     */
    int menuIndex;
    boolean promptVisible;
    /**
     * Highlighted button shared by confirmBox and updateOptions. Each decision puts it back to 0,
     * so the next box opens on its first button. chosenOption keeps the last confirmed option and
     * is -1 until one is confirmed.
     */
    int choice;
    int chosenOption;
    boolean optionsVisible;
    /**
     * Auto-scroll of drawPanelText. scrollState cycles 0 wait, 1 scroll down, 2 wait, 3 scroll
     * back, and scrollPos is the pixel offset. resetScroll clears both when a selection moves.
     */
    int scrollState;
    int scrollPos;
    /**
     * True from addMessage until drawMessages finds all message slots empty.
     */
    boolean messageVisible;
    String[] messages;
    boolean dialogActive;
    boolean showPortrait;
    boolean portraitLeft;
    /**
     * -1 means idle; startFlash sets 0 and drawFlash steps it through four frames.
     */
    private int flashFrame;
    private int blinkCounter;
    /**
     * Owner ids of the tint, vibration and lock. -1 means free, and the first requester keeps the
     * resource until release is called with the same id. tintType is -1 or one of 12, 13 and 14.
     */
    private int tintType;
    private int tintOwner;
    private int vibrateOwner;
    private int lockOwner;
    int portraitFrame;
    int tipTimer;
    int markFrame;
    int guideIndex;
    boolean markVisible;
    /**
     * Digits of the mark shown over markActor, least significant first. showMark fills them and
     * drawMark draws the non-zero ones.
     */
    int[] markDigits;
    int markActor;
    boolean targetUpdated;
    int fadeMode;
    boolean overlayVisible;
    final int messageCapacity;
    int hitX;
    int hitY;
    int hitFrame;
    int followActor;
    int hitTimer;
    int hitType;
    int bagTab;
    /**
     * Quantity being chosen in quantityBox; it starts at 1 and returns to 1 after each confirm or
     * cancel.
     */
    short tradeAmount;
    int tradeTotal;
    int tradePrice;
    final byte[] slotTypes;
    final byte[] slotFrames;
    final byte[] slotIds;
    byte slotState;
    int slotCursor;
    /**
     * Thirty particle slots of seven ints: [0] type (0 means free), [1] x, [2] animation frame,
     * [3] ticks spent in that frame, [4] x step, [5] y step, [6] y.
     */
    int[][] particles;
    int particleTimer;
    final String[] soundFiles;
    /**
     * Credits state. creditBarHeight is the height of the top and bottom black bars, creditScroll
     * is the number of pixels scrolled, and creditPhase is 0 while running and 1 while the bars
     * close.
     */
    int creditBarHeight;
    int creditScroll;
    int creditPhase;
    int creditDelay;
    int viewHeight;
    /**
     * addHit resets comboFrame to 0 and leaves it at 1 after spawning the digit actors;
     * comboCritical keeps the last hit's flag.
     */
    int comboFrame;
    boolean comboCritical;
    int menuTimer;
    int menuSelection;
    int columnCount;
    int columnWidth;
    int rowHeight;
    int rowGap;
    int columnStartX;
    int layoutOffsetX;
    int layoutOffsetY;
    int buttonWidth;
    int buttonHeight;
    int buttonY;
    int buttonStartX;
    int buttonSpacing;
    /**
     * The Game that owns this screen; menu steps change its menuState, quantity and menuCursor.
     */
    private Game owner;

    DialogScreen(Game owner) {
        colorBlack = 0;
        colorText = 13428728;
        colorBorder = 5294815;
        colorShadow = 0;
        colorHighlight = 15259487;
        cursor = 0;
        scrollTop = 0;
        moveUp = false;
        moveDown = false;
        moveLeft = false;
        moveRight = false;
        menuIndex = 0;
        promptVisible = false;
        choice = 0;
        chosenOption = -1;
        optionsVisible = false;
        scrollState = 0;
        scrollPos = 0;
        messageVisible = false;
        // Ten message slots, the same number as messageCapacity. addMessage fills the first empty
        // slot and drawMessages shows the first full one, so messages come out in slot order.
        messages = new String[10];
        dialogActive = false;
        showPortrait = false;
        portraitLeft = false;
        flashFrame = -1;
        blinkCounter = 0;
        tintType = -1;
        tintOwner = -1;
        vibrateOwner = -1;
        lockOwner = -1;
        portraitFrame = 0;
        tipTimer = 0;
        markFrame = 0;
        guideIndex = -1;
        markVisible = false;
        markDigits = new int[4];
        markActor = 0;
        targetUpdated = false;
        fadeMode = 0;
        overlayVisible = false;
        messageCapacity = 10;
        hitX = 0;
        hitY = 0;
        hitFrame = 0;
        followActor = 0;
        hitTimer = 0;
        hitType = 0;
        bagTab = 0;
        tradeAmount = 1;
        tradeTotal = 0;
        tradePrice = 0;
        // slotTypes and slotFrames have 50 entries, with -1 where there is no slot. slotIds lists
        // exactly the 13 indexes where both are set, in ascending order, and the frame values at
        // those indexes cover 0 to 12 once each.
        slotTypes = new byte[]{
                -1, -1, 0, -1, -1, -1, -1, -1, -1, -1,
                -1, 0, 1, -1, -1, 0, -1, -1, 1, 1,
                -1, -1, 4, 3, -1, -1, 2, -1, -1, -1,
                -1, -1, -1, 3, -1, -1, 2, -1, -1, 3,
                -1, -1, -1, -1, -1, 2, -1, -1, -1, -1};
        slotFrames = new byte[]{
                -1, -1, 1, -1, -1, -1, -1, -1, -1, -1,
                -1, 2, 4, -1, -1, 3, -1, -1, 5, 6,
                -1, -1, 0, 10, -1, -1, 7, -1, -1, -1,
                -1, -1, -1, 11, -1, -1, 8, -1, -1, 12,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1};
        slotIds = new byte[]{2, 11, 12, 15, 18, 19, 22, 23, 26, 33, 36, 39, 45};
        slotState = 0;
        slotCursor = 0;
        particles = new int[30][7];
        particleTimer = 0;
        soundFiles = new String[]{"cg.mid", "menu.mid", "gate.mid", "battle.mid", "fail.mid", "ui.wav", "systemOK.wav",
                "attack1.wav", "attack2.wav", "attacknull.wav", "systemworning.wav", "win.wav", "baoqi.wav",
                "button.wav"};
        creditBarHeight = 0;
        creditScroll = 0;
        creditPhase = 0;
        creditDelay = 0;
        viewHeight = 0;
        comboFrame = 0;
        comboCritical = false;
        menuTimer = 0;
        menuSelection = -1;
        columnCount = 5;
        columnWidth = 80;
        rowHeight = 35;
        rowGap = 20;
        // Shift binds looser than minus, so this is (640 - 5 * 110) >> 1 = 45: the left margin
        // that centres five 110-pixel columns.
        columnStartX = 640 - columnCount * (columnWidth + 30) >> 1;
        layoutOffsetX = 0;
        layoutOffsetY = 0;
        buttonWidth = 136;
        buttonHeight = 40;
        buttonY = 140;
        // (640 - 2 * 136 - 120) >> 1 = 124.
        buttonStartX = 640 - buttonWidth * 2 - 120 >> 1;
        buttonSpacing = 6;
        this.owner = owner;
    }

    /**
     * Builds Game.itemList from bag 0. It keeps the positions whose item has any flag in 0x780
     * (bits 7 to 10) and is usable, and it stores those positions, not item ids. A counting pass
     * first sizes the array to exactly the number of matches. With no match, Game.itemList is left
     * as it was, so callers see the previous list.
     */
    static void collectFlaggedItems() {
        int count = 0;
        for (int i = 0; i < GameState.bagCount(); i++) {
            if ((GameState.itemFlags(GameState.itemAt(0, i)) & 0x780) != 0 && GameState.isUsable(GameState.itemAt(0, i))) {
                count++;
            }
        }
        if (count != 0) {
            Game.itemList = new short[count];
            int slot = 0;
            for (int i = 0; i < GameState.bagCount(); i++, i = (short) i) {
                if ((GameState.itemFlags(GameState.itemAt(0, i)) & 0x780) != 0 && GameState.isUsable(GameState.itemAt(0, i))) {
                    Game.itemList[slot] = (short) i;
                    slot++;
                }
            }
        }
    }

    /**
     * Asks the sound pool for an id of each listed effect ahead of play: the named effects plus
     * attack2 through attack6. Paths played in playSound but absent here, such as attack1, ok and
     * the enemydie files, are not requested.
     */
    static void preloadSounds() {
        Game.soundPool.getSoundId("sound/worning.ogg");
        Game.soundPool.getSoundId("sound/baoqi.ogg");
        Game.soundPool.getSoundId("sound/button.ogg");
        Game.soundPool.getSoundId("sound/gamewin.ogg");
        Game.soundPool.getSoundId("sound/Eat.ogg");
        Game.soundPool.getSoundId("sound/changeweapon.ogg");
        Game.soundPool.getSoundId("sound/Ice.ogg");
        Game.soundPool.getSoundId("sound/BossLight.ogg");
        for (int i = 2; i <= 6; i++) {
            Game.soundPool.getSoundId("sound/attack" + i + ".ogg");
        }
    }

    public static boolean isEnabled() {
        return true;
    }

    // Per-frame data of a particle type: {frame count, ticks per frame, next type}
    private static int particleFrameInfo(int type, int frame, int field) {
        // Only type 1 has a table. Its ten frames last 4 ticks each for frames 0 to 5 and 5 ticks
        // for frames 6 to 9, with next type 0, so a type 1 particle lives 6 * 4 + 4 * 5 = 44
        // updates. Every other type gets 0 for each field.
        int[][] table = null;
        switch (type) {
            case 1:
                table = new int[][]{{10, 4, 0}, {10, 4, 0}, {10, 4, 0}, {10, 4, 0}, {10, 4, 0}, {10, 4, 0},
                        {10, 5, 0}, {10, 5, 0}, {10, 5, 0}, {10, 5, 0}};
                break;
            default:
                break;
        }
        return (table != null) ? table[frame][field] : 0;
    }

    /**
     * Draws or runs a centred menu box, depending on handleInput. Drawing grows boxWidth and
     * boxHeight by a quarter of the target each call, so the box opens over four calls, and rows
     * appear only once both reach full size. Input is read only at full size. It returns the
     * chosen row, -2 for key set 65536, or -1 while nothing is chosen. Both decisions collapse the
     * box to zero for the next opening.
     */
    private int menuBox(Graphics graphics, String[] items, int width, boolean handleInput) {
        // Each row is 24 pixels, with 4 pixels of padding above and below: three items give 80.
        int height = items.length * 24 + 8;
        int result;
        if (!handleInput) {
            boxWidth += width / 4;
            boxHeight += height / 4;
            int shownWidth;
            if (boxWidth > width) {
                shownWidth = width;
            } else {
                shownWidth = boxWidth;
            }
            int shownHeight;
            if (boxHeight > height) {
                shownHeight = height;
            } else {
                shownHeight = boxHeight;
            }
            // Centres the box vertically. Shift binds looser than minus, so an 80-pixel box gives
            // (384 - 80) >> 1 = 152.
            int top = 384 - shownHeight >> 1;
            Effects.drawNineSlice(Game.graphics, Game.uiImages[36], 640 - shownWidth >> 1, top, shownWidth, shownHeight, 16, 16);
            if (boxWidth >= width && boxHeight >= height) {
                for (int row = 0; row < items.length; row++) {
                    // Row width is the text plus 32, clamped to 8 less than the box so a long
                    // label stays inside the frame.
                    int itemWidth = BitmapFont.stringWidth(items[row]) + 8 + 24;
                    if (itemWidth > shownWidth - 8) {
                        itemWidth = shownWidth - 8;
                    }
                    if (menuIndex == row) {
                        // The highlighted row is drawn 8 pixels wider and 4 pixels further left,
                        // so it stays centred.
                        int x = 640 - itemWidth - 8 >> 1;
                        int y = top + 4 + menuIndex * 24;
                        itemWidth += 8;
                        Effects.drawConcentricRects(graphics, x, y, itemWidth, 24, new int[]{5640552, 16308027, 1674639});
                        TextPager.drawCentered(graphics, items[row], -1, top + 4 + row * 24 + (24 - BitmapFont.lineHeight >> 1), 16777215, 0, 20);
                    } else {
                        Effects.drawConcentricRects(graphics, 640 - itemWidth >> 1, top + 4 + row * 24, itemWidth, 24, new int[]{5640552, 13681920, 1470834});
                        TextPager.drawCentered(graphics, items[row], -1, top + 4 + row * 24 + (24 - BitmapFont.lineHeight >> 1), 16777215, 0, 20);
                    }
                }
                return -1;
            }
            result = -1;
        } else if (boxWidth >= width && boxHeight >= height) {
            result = -1;
            // Confirm (49184) returns the highlighted row and resets menuIndex and the box size so
            // the next opening animates again. Keys 1028 and 2304 move up and down without
            // wrapping.
            if (Game.isKeyPressed(49184)) {
                result = menuIndex;
                menuIndex = 0;
                boxWidth = 0;
                boxHeight = 0;
            } else if (Game.isKeyPressed(65536)) {
                menuIndex = 0;
                result = -2;
                boxWidth = 0;
                boxHeight = 0;
            } else if (Game.isKeyPressed(1028)) {
                if (menuIndex > 0) {
                    menuIndex--;
                }
            } else if (Game.isKeyPressed(2304) && menuIndex < items.length - 1) {
                menuIndex++;
            }
        } else {
            result = -1;
        }
        return result;
    }

    private static void drawItemIcon(Image image, int x, int y, int itemId) {
        int icon = GameState.iconIndex(itemId);
        if (icon >= 0) {
            Effects.drawImageAtOffset(Game.graphics, image, x, y, 16, 16, icon % 10 * 16, icon / 10 * 16);
        }
    }

    private static void drawPortrait(Image image, int x, int y, boolean anchored) {
        if (anchored) {
            Effects.drawImageAnchored(Game.graphics, image, x, y, 0);
        } else {
            Effects.drawImageTransformed(Game.graphics, image, x, y, 1);
        }
    }

    /**
     * Draws wrapped text clipped to the panel. When the text is taller than the panel it scrolls
     * by itself: pause, scroll down 2 pixels per call to the end, pause, scroll back. This uses
     * scrollState and scrollPos, which resetScroll clears when a list selection changes. A null
     * text draws nothing.
     */
    private void drawPanelText(String text, int x, int y, int width, int height) {
        if (text != null) {
            Effects.clipTo(Game.graphics, x, y, width, height);
            String[] lines = TextPager.wrapText(text, width);
            if (lines != null) {
                // Each line takes lineHeight + 1 pixels. With a 15-pixel line, 4 lines in a
                // 50-pixel panel overflow by 14, so scrolling takes 7 calls each way.
                int overflow = lines.length * (BitmapFont.lineHeight + 1) - height;
                if (overflow > 0) {
                    y -= scrollPos;
                    switch (scrollState) {
                        case 0:
                        case 2:
                            // Both pause states wait for MathUtil.everyNCalls(10) before moving
                            // on.
                            if (MathUtil.everyNCalls(10)) {
                                scrollState++;
                            }
                            break;
                        case 1:
                            scrollPos += 2;
                            if (scrollPos >= overflow) {
                                scrollPos = overflow;
                                scrollState = 2;
                            }
                            break;
                        case 3:
                            scrollPos -= 2;
                            if (scrollPos <= 0) {
                                scrollPos = 0;
                                scrollState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                for (int line = 0; line < lines.length; line++) {
                    Effects.drawTextCentered(Game.graphics, lines[line], 0, x, y + (BitmapFont.lineHeight + 1) * line, 20);
                }
            }
        }
    }

    /**
     * Draws the text paged in a box of the given width centred on the 640-pixel screen. It returns
     * Game.pagerActive, and while that is true an unfinished page is revealed at once.
     */
    static boolean drawPagedBox(String text, int y, int width, int height) {
        TextPager.drawPagedText(Game.graphics, text, 16777215, 640 - width >> 1, y, width, height);
        boolean done;
        if (Game.pagerActive) {
            if (!TextPager.isPageComplete()) {
                TextPager.revealPage();
                done = true;
            } else {
                done = true;
            }
        } else {
            done = false;
        }
        return done;
    }

    static void resetScreenTimers() {
        Game.screenTimerA = 10;
        Game.screenTimerB = 10;
        Game.screenTimerActive = false;
    }

    /**
     * Moves to the next script line. The current line's flags are dropped first, and a shown
     * portrait image is released and set to null before System.gc. Past the last line, the dialog
     * is closed, the Head UI file is unloaded and the end action is chosen by scriptType % 10.
     * Otherwise the next line is parsed.
     */
    private void nextLine() {
        lineIndex++;
        blackScreen = false;
        waitingExpression = false;
        if (showPortrait) {
            Game.releaseImage(Game.portraitImage);
            Game.portraitImage = null;
            showPortrait = false;
            portraitType = -1;
            portraitFrame = 0;
        }
        System.gc();
        if (lineIndex >= dialogLines.length) {
            lineIndex = 0;
            dialogActive = false;
            dialogLines = null;
            Game.inDialog = false;
            UiManager.unloadUIFile("Head", true);
            // Last digit of scriptType: 1 activates the task scriptId and 2 completes it. Digits 4
            // to 8 report the end to Demo.listener with codes 2, 4, 5, 1 and 6. Digits 0, 3 and 9
            // do nothing more.
            switch (scriptType % 10) {
                case 0:
                    break;
                case 1:
                    TaskManager.activateTask(this.scriptId);
                    break;
                case 2:
                    TaskManager.completeTask(this.scriptId);
                    break;
                case 4:
                    Demo.listener.onScriptFinished(2);
                    break;
                case 5:
                    Demo.listener.onScriptFinished(4);
                    break;
                case 6:
                    Demo.listener.onScriptFinished(5);
                    break;
                case 7:
                    Demo.listener.onScriptFinished(1);
                    break;
                case 8:
                    Demo.listener.onScriptFinished(6);
                    break;
                default:
                    break;
            }
            TextPager.setAutoPaging(false);
        } else {
            TextPager.setAutoPaging(false);
            parseLine();
        }
    }

    /**
     * Splits the current line into speaker and text and sets the line's mode. A hint line goes to
     * the message queue, an expression line sets expressions on NPCs and waits for them, and a
     * black-screen line sets blackScreen. Any other named speaker turns on the portrait frame,
     * with side and portraitType chosen by SpriteTable.portraitNames. A line with no separator has
     * a null speaker, and updateDialog draws it as plain boxed text.
     */
    private void parseLine() {
        speakerName = splitLine(dialogLines[lineIndex])[0];
        speakerText = splitLine(dialogLines[lineIndex])[1];
        if (speakerName != null) {
            GameState.log("Dalog-Name:" + speakerName);
            // "hint" line
            if (speakerName.equals("\u63d0\u793a")) {
                addMessage(speakerText);
            // "expression" line: NPC/expression pairs separated by '&'
            } else if (speakerName.equals("\u8868\u60c5")) {
                GameState.log("\u8868\u60c5\uff1a");
                String[] entries = TextPager.splitByDelimiter(speakerText, "&");
                for (int i = 0; i < entries.length; i++) {
                    GameState.log("Data-" + entries[i]);
                    // Each entry is an NPC name and an expression name joined by the first symbol.
                    // findNpc and findExpression return -1 when nothing matches, and that -1 is
                    // passed on to setExpression unchanged.
                    String[] parts = TextPager.splitByDelimiter(entries[i], SpriteTable.symbols[0]);
                    GameState.log(" NPC-" + parts[0] + " Type-" + parts[1]);
                    Game.stage.setExpression(findNpc(parts[0]), findExpression(parts[1]));
                    // expressionCount rises once per pair; updateDialog moves on only when it has
                    // dropped to zero or below.
                    expressionCount++;
                    waitingExpression = true;
                }
            // "black screen" line
            } else if (speakerName.equals("\u9ed1\u5c4f")) {
                blackScreen = true;
            } else if (speakerName.equals(SpriteTable.portraitNames[0])) {
                showPortrait = true;
                portraitLeft = true;
                portraitType = 0;
            } else if (speakerName.equals(SpriteTable.portraitNames[1])) {
                showPortrait = true;
                portraitLeft = false;
                portraitType = 1;
            } else if (speakerName.equals(SpriteTable.portraitNames[2])) {
                showPortrait = true;
                portraitLeft = false;
                portraitType = 2;
            } else if (!speakerName.equals(SpriteTable.portraitNames[3]) && !speakerName.equals(SpriteTable.portraitNames[4])) {
                showPortrait = true;
                portraitLeft = false;
            } else {
                showPortrait = true;
                portraitLeft = false;
                portraitType = 3;
            }
        }
    }

    /**
     * Splits at the first occurrence of SpriteTable.symbols[0]. The part before is the speaker,
     * and the rest, including any later separators, is the text. Without a separator the speaker
     * is null and the whole line is text.
     */
    private static String[] splitLine(String line) {
        String[] parts = new String[2];
        int indexOf = line.indexOf(SpriteTable.symbols[0]);
        if (indexOf >= 0) {
            parts[0] = line.substring(0, indexOf);
            indexOf++;
            parts[1] = line.substring(indexOf);
        } else {
            parts[0] = null;
            parts[1] = line;
        }
        return parts;
    }

    /**
     * Maps an NPC name to a live actor index. The name's position in SpriteTable.npcNames must
     * equal the npcId of an actor between tableStart and mapEnd whose flags[3] is set. If a name
     * appears several times, each matching position is tried in order. Returns -1 when nothing
     * fits.
     */
    private static int findNpc(String name) {
        for (int i = 0; i < SpriteTable.npcNames.length; i++) {
            if (name.equals(SpriteTable.npcNames[i])) {
                GameState.log("set speak to npc " + name + " ID=" + i);
                for (int index = Game.stage.tableStart; index < Game.stage.mapEnd; index++) {
                    if (Game.actorList[index] != null && Game.actorList[index].flags[3] && Game.actorList[index].npcId == i) {
                        GameState.log("set speak to npc ID=" + i + "---OK");
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Starts a shake only when none is running: six vertical steps of the given amount and no
     * horizontal ones. updateShake then alternates the sign on each step.
     */
    static void startShake(int amount) {
        if (Game.shakeX == 0 && Game.shakeY == 0) {
            Game.shakeX += 0;
            Game.shakeY += 6;
            Game.shakeAmount = amount;
        }
    }

    /**
     * Starts a quake only when both quake counters are zero, setting each to twice the strength:
     * strength 3 gives 6.
     */
    static void startQuake(int strength, int power) {
        if (Game.quakeX == 0 && Game.quakeY == 0) {
            int doubled = strength << 1;
            Game.quakeX += doubled;
            Game.quakeY = doubled + Game.quakeY;
            Game.quakePower = power;
        }
    }

    /**
     * Returns the index of the name in SpriteTable.expressionNames, or -1.
     */
    private static int findExpression(String name) {
        int i;
        for (i = 0; i < SpriteTable.expressionNames.length; i++) {
            if (name.equals(SpriteTable.expressionNames[i])) {
                GameState.log("set speak to Type " + name + "-ID=" + i + "---OK");
                return i;
            }
        }
        i = -1;
        return i;
    }

    static void drawSprite(int set, int frame) {
        drawUiSprite(set, frame);
    }

    /**
     * Draws the shop backdrop from sheet 12 and the gold amount at (300, 284), then frame 72 when
     * buying or frame 73 when selling.
     */
    static void drawShopFrame(boolean buying) {
        drawUiSprite(12, 100);
        drawUiSprite(12, 70);
        drawUiSprite(12, 71);
        drawUiSprite(12, 41);
        drawUiSprite(12, 42);
        Effects.drawNumber(Game.graphics, Game.digitImage, GameState.gold, 300, 284, 7, 7, 0, -1);
        if (buying) {
            drawUiSprite(12, 72);
        } else {
            drawUiSprite(12, 73);
        }
    }

    /**
     * Draws a whole frame of a UI sprite sheet with origin (0, 0) and no flips. A sheet that is
     * not loaded is logged and skipped.
     */
    private static void drawUiSprite(int set, int frame) {
        if (Game.uiSprites[set] == null) {
            GameState.log("DrawUImuster ERR: imgID=" + set + " Frame=" + frame);
        } else {
            ((SpriteSheet) Game.uiSprites[set]).drawFrame(0, 0, false, false, frame);
        }
    }

    /**
     * Fills Game.itemList with item type ids whose flags contain all bits of a category mask.
     * Category 1 uses mask 20, category 2 uses 132, category 3 accepts any of 260, 2052, 516 and
     * 1028, and category 0 accepts any mask from 132 on. The break after a match counts an item
     * once even when it fits several masks. A counting pass sizes the array; with no match the old
     * list stays, and other category values match nothing.
     */
    static void collectItemsByCategory(int category) {
        // Each mask is bit 4 plus one other bit: 20 = 16 + 4, 132 = 128 + 4, 260 = 256 + 4 and so
        // on, so an item needs both bits.
        int[] masks = {20, 132, 260, 2052, 516, 1028};
        int count = 0;
        for (int item = 0; item < GameState.itemTypeCount(); item++) {
            int flags = GameState.itemFlags(item);
            switch (category) {
                case 0:
                    for (int m = 1; m < masks.length; m++) {
                        if ((masks[m] & flags) == masks[m]) {
                            count++;
                            break;
                        }
                    }
                    break;
                case 1:
                    if ((masks[0] & flags) == masks[0]) {
                        count++;
                    }
                    break;
                case 2:
                    if ((masks[1] & flags) == masks[1]) {
                        count++;
                    }
                    break;
                case 3:
                    for (int m = 2; m < masks.length; m++) {
                        if ((masks[m] & flags) == masks[m]) {
                            count++;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (count != 0) {
            Game.itemList = new short[count];
            int slot = 0;
            for (int item = 0; item < GameState.itemTypeCount(); item++, item = (short) item) {
                int flags = GameState.itemFlags(item);
                switch (category) {
                    case 0:
                        for (int m = 1; m < masks.length; m++) {
                            if ((masks[m] & flags) == masks[m]) {
                                Game.itemList[slot] = (short) item;
                                slot++;
                                break;
                            }
                        }
                        break;
                    case 1:
                        if ((masks[0] & flags) == masks[0]) {
                            Game.itemList[slot] = (short) item;
                            slot++;
                        }
                        break;
                    case 2:
                        if ((masks[1] & flags) == masks[1]) {
                            Game.itemList[slot] = (short) item;
                            slot++;
                        }
                        break;
                    case 3:
                        for (int m = 2; m < masks.length; m++) {
                            if ((masks[m] & flags) == masks[m]) {
                                Game.itemList[slot] = (short) item;
                                slot++;
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Plays music or an effect by id only when Game.optionOn is set; otherwise it stops the music.
     * Ids with no case, such as 0, 4, 5, 7 and 9, do nothing.
     */
    public static void playSound(int id) {
        if (Game.optionOn) {
            switch (id) {
                case 1:
                    Game.musicPlayer.play(com.amyou.bxjgwz.mmmod.R.raw.menu);
                    break;
                case 2:
                    Game.musicPlayer.play(com.amyou.bxjgwz.mmmod.R.raw.gate);
                    break;
                case 3:
                    Game.soundPool.play("sound/attack1.ogg", false);
                    break;
                case 6:
                    Game.soundPool.play("sound/ok.ogg", false);
                    break;
                case 8:
                    Game.soundPool.play("sound/attack2.ogg", false);
                    break;
                case 10:
                    Game.soundPool.play("sound/worning.ogg", false);
                    break;
                case 11:
                    Game.soundPool.play("sound/gamewin.ogg", false);
                    break;
                case 12:
                    Game.soundPool.play("sound/baoqi.ogg", false);
                    break;
                case 13:
                    Game.soundPool.play("sound/button.ogg", false);
                    break;
                case 14:
                    Game.musicPlayer.play(com.amyou.bxjgwz.mmmod.R.raw.home);
                    break;
                case 15:
                    Game.soundPool.play("sound/attack3.ogg", false);
                    break;
                case 16:
                    Game.soundPool.play("sound/attack4.ogg", false);
                    break;
                case 17:
                    Game.soundPool.play("sound/attack5.ogg", false);
                    break;
                case 18:
                    Game.soundPool.play("sound/enemydie1.ogg", false);
                    break;
                case 19:
                    Game.soundPool.play("sound/enemydie2.ogg", false);
                    break;
                case 20:
                    Game.soundPool.play("sound/Eat.ogg", false);
                    break;
                case 21:
                    Game.soundPool.play("sound/attack6.ogg", false);
                    break;
                case 22:
                    Game.soundPool.play("sound/changeweapon.ogg", false);
                    break;
                case 23:
                    Game.soundPool.play("sound/Ice.ogg", false);
                    break;
                case 24:
                    Game.soundPool.play("sound/EatAll.ogg", false);
                    break;
                case 25:
                    Game.soundPool.play("sound/BossLight.ogg", false);
                    break;
                default:
                    break;
            }
        } else {
            stopSound(-1);
        }
    }

    /**
     * Logs the id and stops the music player; the id does not choose what is stopped.
     */
    public static void stopSound(int id) {
        GameState.log("StopSound:" + id);
        Game.musicPlayer.stop();
    }

    /**
     * Maps a target type to its head image in UiManager.uiImages. Types 3, 4, 8, 10, 11, 15 and 18
     * have their own image, and every other type gets index 0.
     */
    private static int headImageFor(int headType) {
        int image;
        switch (headType) {
            case 3:
                image = 66;
                break;
            case 4:
                image = 70;
                break;
            case 8:
                image = 65;
                break;
            case 10:
                image = 64;
                break;
            case 11:
                image = 69;
                break;
            case 15:
                image = 67;
                break;
            case 18:
                image = 68;
                break;
            default:
                image = 0;
                break;
        }
        return image;
    }

    /**
     * On each axis with steps left, moves the screen offset once per call: odd counts add
     * shakeAmount and even counts subtract it. startShake sets six vertical steps, so the offset
     * goes -a, 0, -a, 0, -a, 0 and ends where it began.
     */
    static void updateShake() {
        if (Game.shakeY > 0) {
            int offsetY = Game.offsetY;
            Game.offsetY = (Game.shakeY % 2 != 1 ? -Game.shakeAmount : Game.shakeAmount) + offsetY;
            Game.shakeY--;
        }
        if (Game.shakeX > 0) {
            int offsetX = Game.offsetX;
            Game.offsetX = (Game.shakeX % 2 != 1 ? -Game.shakeAmount : Game.shakeAmount) + offsetX;
            Game.shakeX--;
        }
    }

    /**
     * Fills the screen with overlayColor while the overlay is on, and reports whether it drew.
     */
    final boolean drawOverlay() {
        if (overlayVisible) {
            Effects.drawFilledRect(Game.graphics, 0, 0, 640, 384, overlayColor);
        }
        return overlayVisible;
    }

    /**
     * While markerTimer is between 1 and 9, shows marker frames 5 and 6 in turn together with
     * frame 10. Nothing here changes markerTimer.
     */
    final void drawMarker() {
        if (this.markerTimer > 0 && this.markerTimer < 10) {
            drawUiSprite(12, markerFrame + 5);
            drawUiSprite(12, 10);
            markerFrame++;
            markerFrame %= 2;
        }
    }

    /**
     * Acts only in Game.state 7, and not during guide step 0. Key 65536 opens the menu if the hero
     * is alive, 32768 opens the quick menu and stops the music, 262144 opens the goods menu and
     * 524288 opens the upgrade menu. Only one key acts per frame.
     */
    final void handleHudKeys() {
        if ((!Game.guideActive || Game.guideStep != 0) && Game.state == 7) {
            if (Game.isKeyPressed(65536)) {
                if (GameState.hp(GameState.heroIndex) > 0) {
                    TextPager.setAutoPaging(false);
                    Game.openMenu();
                }
            } else if (Game.isKeyPressed(32768)) {
                Game.openQuickMenu();
                stopSound(-1);
            } else if (Game.isKeyPressed(262144)) {
                Game.openGoodsMenu();
            } else if (Game.isKeyPressed(524288)) {
                Game.openUpgradeMenu();
            }
        }
    }

    /**
     * Reads the category box with a 176-pixel target width. -2 closes the menu, -1 waits, and a
     * row index builds the goods list for that category.
     */
    final void updateCategoryMenu() {
        int selected = menuBox(Game.graphics, SpriteTable.categoryNames(), 176, true);
        switch (selected) {
            case -2:
                owner.closeMenu();
                break;
            case -1:
                break;
            default:
                selectGoodsCategory(selected);
                break;
        }
    }

    /**
     * Draws the category box with a 128-pixel target. Each draw grows boxWidth by 128 / 4 = 32, so
     * the input call, which waits for 176, accepts keys from the sixth draw on.
     */
    final void drawCategoryMenu() {
        drawUiSprite(12, 100);
        drawUiSprite(12, 74);
        Effects.drawNumber(Game.graphics, Game.digitImage, GameState.gold, 300, 284, 7, 7, 0, -1);
        menuBox(Game.graphics, SpriteTable.categoryNames(), 128, false);
    }

    /**
     * Back closes the menu. Confirm goes one step deeper, multiplying owner.menuState by ten, if a
     * list exists. Up and down reset the panel scroll and leave the move to drawGoodsList.
     */
    final void handleGoodsListKeys() {
        if (Game.isKeyPressed(65536)) {
            owner.closeMenu();
        } else if (Game.isKeyPressed(49184)) {
            if (Game.itemList != null) {
                owner.menuState *= 10;
            }
        } else if (Game.isKeyPressed(1028)) {
            resetScroll();
            moveUp = true;
        } else if (Game.isKeyPressed(2304)) {
            resetScroll();
            moveDown = true;
        }
    }

    /**
     * Draws up to three rows of goods from Game.itemList starting at scrollTop, the selected row
     * in another color, a scroll bar and the selected entry's description, then applies a pending
     * move. Up on the top row scrolls back by one, and down on the bottom row scrolls on until the
     * last entry is selected.
     */
    final void drawGoodsList() {
        drawUiSprite(12, 100);
        drawUiSprite(12, 74);
        drawUiSprite(12, 42);
        drawUiSprite(12, 75);
        drawUiSprite(12, 76);
        Effects.drawNumber(Game.graphics, Game.digitImage, GameState.gold, 300, 284, 7, 7, 0, -1);
        if (Game.itemList != null) {
            Graphics graphics = Game.graphics;
            if (Game.itemList != null) {
                int length = Game.itemList.length;
                // Vertical centring in a 27-pixel row: (27 - lineHeight) >> 1.
                int textTop = 27 - BitmapFont.lineHeight >> 1;
                int rows;
                if (length < 3) {
                    rows = length;
                } else {
                    rows = 3;
                }
                drawUiSprite(12, 77);
                for (int row = 0; row < rows; row++) {
                    // itemList holds goods positions; GameState.goodsAt turns them into item ids.
                    short index = Game.itemList[scrollTop + row];
                    drawItemIcon(Game.uiImages[65], 244, row * 27 + 133, GameState.goodsAt(index));
                    if (row == cursor) {
                        Effects.drawText(graphics, GameState.itemName(GameState.goodsAt(index)), 1447749,
                                (124 - BitmapFont.stringWidth(GameState.itemName(GameState.goodsAt(index))) >> 1) + 264, textTop + 128 + row * 27, 20);
                    } else {
                        Effects.drawText(graphics, GameState.itemName(GameState.goodsAt(index)), 13428728,
                                (124 - BitmapFont.stringWidth(GameState.itemName(GameState.goodsAt(index))) >> 1) + 264, textTop + 128 + row * 27, 20);
                    }
                }
                Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 393, 130, 6, 4, 0, 0);
                Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 393, rows * 27 + 138 - 15, 6, 4, 0, 4);
                Effects.drawConcentricRects(graphics, 394, 137, 4, rows * 27 - 16, new int[]{2312813});
                // The thumb height is the track (16 pixels shorter than the rows) divided by the
                // count, at least 3. Ten goods give (81 - 16) / 10 = 6, and entry 4 sits 4 * 65 /
                // 10 = 26 pixels down the track.
                int thumbHeight = (rows * 27 - 16) / length;
                Effects.drawConcentricRects(graphics, 393, (scrollTop + cursor) * (rows * 27 - 16) / length + 136, 6, thumbHeight <= 3 ? 3 : thumbHeight,
                        new int[]{2312813, 16772700});
                if (moveUp) {
                    if (cursor > 0) {
                        cursor--;
                    } else if (cursor == 0 && scrollTop > 0) {
                        scrollTop--;
                    }
                    moveUp = false;
                }
                if (moveDown) {
                    if (cursor < rows - 1) {
                        cursor++;
                    } else if (cursor == rows - 1 && scrollTop + cursor < length - 1) {
                        scrollTop++;
                    }
                    moveDown = false;
                }
            }
            // Uses selectedIndex, so cursor and scrollTop must point inside itemList; the move
            // rules above keep them there.
            drawPanelText(GameState.describe(GameState.goodsAt(Game.itemList[selectedIndex()]), 0, true, false), 248, 226, 144, 50);
        }
    }

    /**
     * Shows the long info of the selected goods in a 154 by 122 panel that scrolls by itself when
     * the text is taller.
     */
    final void drawGoodsDetail() {
        drawUiSprite(12, 100);
        drawUiSprite(12, 74);
        drawUiSprite(12, 62);
        Effects.drawNumber(Game.graphics, Game.digitImage, GameState.gold, 300, 284, 7, 7, 0, -1);
        drawPanelText(GameState.goodsInfo(Game.itemList[selectedIndex()]), 242, 144, 154, 122);
    }

    /**
     * Back divides owner.menuState by ten and confirm multiplies it by ten: menuState 30 goes back
     * to 3 or on to 300.
     */
    final void handleGoodsDetailKeys() {
        if (Game.isKeyPressed(65536)) {
            owner.menuState /= 10;
        } else if (Game.isKeyPressed(49184)) {
            owner.menuState *= 10;
        }
    }

    final void drawGoodsConfirm() {
        drawGoodsDetail();
        confirmBox(SpriteTable.texts[125], 0);
    }

    /**
     * Confirm buys the selected goods through GameState.buyGoods and queues a success or failure
     * message. Either answer then steps menuState back by ten, and 0 keeps the box open.
     */
    final void handleGoodsConfirm() {
        int result = confirmBox(SpriteTable.texts[125], 1);
        if (result == 1) {
            if (GameState.buyGoods(Game.itemList[selectedIndex()])) {
                addMessage(new StringBuilder(String.valueOf(SpriteTable.texts[126])).append(SpriteTable.texts[77]).append(SpriteTable.symbols[0])
                        .append(GameState.itemName(GameState.goodsAt(Game.itemList[selectedIndex()]))).toString());
            } else {
                addMessage(SpriteTable.texts[127]);
            }
            owner.menuState /= 10;
        } else if (result == 2) {
            owner.menuState /= 10;
        }
    }

    /**
     * Same three-row list as drawGoodsList, but the entries are positions in bag 0 shown with name
     * and level, and the thumb has no 3-pixel minimum.
     */
    final void drawUpgradeList() {
        drawUiSprite(12, 100);
        drawUiSprite(12, 2);
        drawUiSprite(12, 42);
        drawUiSprite(12, 75);
        drawUiSprite(12, 76);
        Effects.drawNumber(Game.graphics, Game.digitImage, GameState.gold, 300, 284, 7, 7, 0, -1);
        Graphics graphics = Game.graphics;
        if (Game.itemList != null) {
            int length = Game.itemList.length;
            int textTop = 27 - BitmapFont.lineHeight >> 1;
            int rows;
            if (length < 3) {
                rows = length;
            } else {
                rows = 3;
            }
            drawUiSprite(12, 77);
            for (int row = 0; row < rows; row++) {
                // itemList here holds positions in bag 0, as collectFlaggedItems builds it; itemAt
                // and itemLevel read bag 0 at that position.
                short index = Game.itemList[scrollTop + row];
                short item = GameState.itemAt(0, index);
                drawItemIcon(Game.uiImages[65], 244, textTop + 125 + row * 27, item);
                String label = new StringBuilder(String.valueOf(GameState.itemName(item))).append(SpriteTable.symbols[9]).append(GameState.itemLevel(0, index))
                        .append(SpriteTable.texts[83]).append(SpriteTable.symbols[10]).toString();
                if (row == cursor) {
                    Effects.drawText(graphics, label, 1447749, (125 - BitmapFont.stringWidth(label) >> 1) + 266, textTop + 127 + row * 27, 20);
                } else {
                    Effects.drawText(graphics, label, 13428728, (125 - BitmapFont.stringWidth(label) >> 1) + 266, textTop + 127 + row * 27, 20);
                }
            }
            Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 393, 129, 6, 4, 0, 0);
            Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 393, rows * 27 + 137 - 15, 6, 4, 0, 4);
            Effects.drawConcentricRects(graphics, 394, 137, 4, rows * 27 - 16, new int[]{2312813});
            Effects.drawConcentricRects(graphics, 393, (scrollTop + cursor) * (rows * 27 - 16) / length + 137, 6, (rows * 27 - 16) / length,
                    new int[]{2312813, 16772700});
            if (moveUp) {
                if (cursor > 0) {
                    cursor--;
                } else if (cursor == 0 && scrollTop > 0) {
                    scrollTop--;
                }
                moveUp = false;
            }
            if (moveDown) {
                if (cursor < rows - 1) {
                    cursor++;
                } else if (cursor == rows - 1 && scrollTop + cursor < length - 1) {
                    scrollTop++;
                }
                moveDown = false;
            }
        }
        if (Game.itemList != null) {
            drawPanelText(GameState.describe(GameState.itemAt(0, Game.itemList[selectedIndex()]), GameState.itemLevel(0, Game.itemList[selectedIndex()]), true, false), 249, 226, 142, 50);
        }
    }

    /**
     * Confirm goes deeper only while the selected item is below GameState.maxItemLevel. At the cap
     * a message is queued and the state stays.
     */
    final void handleUpgradeListKeys() {
        if (Game.isKeyPressed(65536)) {
            owner.closeMenu();
        } else if (Game.isKeyPressed(49184)) {
            if (Game.itemList != null) {
                if (GameState.itemLevel(0, Game.itemList[selectedIndex()]) < GameState.maxItemLevel) {
                    owner.menuState *= 10;
                } else {
                    addMessage(SpriteTable.texts[38]);
                }
            }
        } else if (Game.isKeyPressed(1028)) {
            resetScroll();
            moveUp = true;
        } else if (Game.isKeyPressed(2304)) {
            resetScroll();
            moveDown = true;
        }
    }

    /**
     * Shows the selected item's current and next level and, for six stats, the gain the next level
     * brings: the stat at level + 1 minus the stat at the current level.
     */
    final void drawUpgradeDetail() {
        drawUiSprite(12, 100);
        drawUiSprite(12, 2);
        drawUiSprite(12, 3);
        drawUiSprite(12, 4);
        Effects.drawNumber(Game.graphics, Game.digitImage, GameState.gold, 300, 284, 7, 7, 0, -1);
        short index = Game.itemList[selectedIndex()];
        short item = GameState.itemAt(0, index);
        TextPager.drawCentered(Game.graphics, GameState.itemName(item), -1, 126, 15597476, 6362880, 20);
        drawItemIcon(Game.uiImages[65], 269, 145, item);
        Effects.drawNumber(Game.graphics, Game.numberImages[3], GameState.itemLevel(0, index), 284, 167, 13, 15, 0, -1);
        drawItemIcon(Game.uiImages[65], 354, 145, item);
        Effects.drawNumber(Game.graphics, Game.numberImages[3], GameState.itemLevel(0, index) + 1, 370, 167, 13, 15, 0, -1);
        int nextAttack = GameState.attackAt(GameState.baseAttack(item), GameState.itemLevel(0, index) + 1);
        int nextDefense = GameState.defenseAt(GameState.baseDefense(item), GameState.itemLevel(0, index) + 1);
        int nextHp = GameState.hpAt(GameState.baseHp(item), GameState.itemLevel(0, index) + 1);
        int nextMp = GameState.mpAt(GameState.baseMp(item), GameState.itemLevel(0, index) + 1);
        int nextAgility = GameState.agilityAt(GameState.baseAgility(item), GameState.itemLevel(0, index) + 1);
        int nextLuck = GameState.luckAt(GameState.baseLuck(item), GameState.itemLevel(0, index) + 1);
        int attackGain = nextAttack - GameState.attackAt(GameState.baseAttack(item), GameState.itemLevel(0, index));
        int defenseGain = nextDefense - GameState.defenseAt(GameState.baseDefense(item), GameState.itemLevel(0, index));
        int hpGain = nextHp - GameState.hpAt(GameState.baseHp(item), GameState.itemLevel(0, index));
        int mpGain = nextMp - GameState.mpAt(GameState.baseMp(item), GameState.itemLevel(0, index));
        int agilityGain = nextAgility - GameState.agilityAt(GameState.baseAgility(item), GameState.itemLevel(0, index));
        int luckGain = nextLuck - GameState.luckAt(GameState.baseLuck(item), GameState.itemLevel(0, index));
        // The glyph cut from digitImage at x 84 is drawn before a gain only when the gain is above
        // zero.
        if (attackGain > 0) {
            Effects.drawImageAtOffset(Game.graphics, Game.digitImage, 278, 210, 7, 7, 84, 0);
        }
        Effects.drawNumber(Game.graphics, Game.digitImage, attackGain, 286, 210, 7, 7, 0, -1);
        if (defenseGain > 0) {
            Effects.drawImageAtOffset(Game.graphics, Game.digitImage, 278, 234, 7, 7, 84, 0);
        }
        Effects.drawNumber(Game.graphics, Game.digitImage, defenseGain, 286, 234, 7, 7, 0, -1);
        if (hpGain > 0) {
            Effects.drawImageAtOffset(Game.graphics, Game.digitImage, 278, 258, 7, 7, 84, 0);
        }
        Effects.drawNumber(Game.graphics, Game.digitImage, hpGain, 286, 258, 7, 7, 0, -1);
        if (mpGain > 0) {
            Effects.drawImageAtOffset(Game.graphics, Game.digitImage, 353, 210, 7, 7, 84, 0);
        }
        Effects.drawNumber(Game.graphics, Game.digitImage, mpGain, 361, 210, 7, 7, 0, -1);
        if (agilityGain > 0) {
            Effects.drawImageAtOffset(Game.graphics, Game.digitImage, 353, 234, 7, 7, 84, 0);
        }
        Effects.drawNumber(Game.graphics, Game.digitImage, agilityGain, 361, 234, 7, 7, 0, -1);
        if (luckGain > 0) {
            Effects.drawImageAtOffset(Game.graphics, Game.digitImage, 353, 258, 7, 7, 84, 0);
        }
        Effects.drawNumber(Game.graphics, Game.digitImage, luckGain, 361, 258, 7, 7, 0, -1);
    }

    final void handleUpgradeDetailKeys() {
        if (Game.isKeyPressed(65536)) {
            owner.menuState /= 10;
        } else if (Game.isKeyPressed(49184)) {
            owner.menuState *= 10;
        }
    }

    final void drawUpgradeConfirm() {
        drawUpgradeDetail();
        int cost = GameState.upgradeCost(GameState.itemLevel(0, Game.itemList[selectedIndex()]));
        confirmBox(new StringBuilder(String.valueOf(SpriteTable.texts[47])).append(cost).append("\u662f\u5426").append(SpriteTable.texts[84]).append(SpriteTable.symbols[6])
                .toString(), 0);
    }

    /**
     * On confirm, the cost for the current level is checked and paid, the item is upgraded and a
     * message is queued; a gold shortage only queues a message. Each path steps menuState back by
     * ten. Reaching maxItemLevel adds one more step, so the detail screen of a maxed item is left
     * as well.
     */
    final void handleUpgradeConfirm() {
        switch (confirmBox(" ", 1)) {
            case 1:
                {
                    int cost = GameState.upgradeCost(GameState.itemLevel(0, Game.itemList[selectedIndex()]));
                    if (GameState.hasGold(cost)) {
                        GameState.spendGold(cost);
                        GameState.upgradeItem(Game.itemList[selectedIndex()]);
                        if (GameState.itemLevel(0, Game.itemList[selectedIndex()]) >= GameState.maxItemLevel) {
                            owner.menuState /= 10;
                        }
                        addMessage(SpriteTable.texts[126]);
                    } else {
                        addMessage(SpriteTable.texts[127]);
                    }
                    owner.menuState /= 10;
                    break;
                }
            case 2:
                owner.menuState /= 10;
                TextPager.setAutoPaging(false);
                break;
            default:
                break;
        }
    }

    /**
     * Frees each slot by zeroing its type and restarts the spawn timer.
     */
    final void clearParticles() {
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = 0;
        }
        particleTimer = 0;
    }

    /**
     * Each new particle gets type 1, frame 0, and a step of 4 pixels right and 4 pixels down,
     * starting at y 0.
     */
    final void spawnParticles() {
        particleTimer++;
        if (particleTimer == 8) {
            // One particle every 8 calls, started at x = MathUtil.randomBelow(5) * 128 - 320 (a roll of
            // 2 gives -64). If all 30 slots are busy, the spawn is skipped.
            int x = MathUtil.randomBelow(5) * 128 - 320;
            int slot = 0;
            while (slot < particles.length) {
                if (particles[slot][0] != 0) {
                    slot++;
                    continue;
                }
                particles[slot][0] = 1;
                particles[slot][1] = x;
                particles[slot][2] = 0;
                particles[slot][3] = 0;
                particles[slot][4] = 4;
                particles[slot][5] = 4;
                particles[slot][6] = 0;
                break;
            }
            particleTimer = 0;
        }
    }

    /**
     * Moves each live particle by its steps, advances its animation through particleFrameInfo, and
     * frees it when it leaves the screen or its frames run out.
     */
    final void updateParticles() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] > 0) {
                // Particles moving up are freed by a bound read from the frame table; particles
                // moving down are freed once x passes 640 or y passes 384. The test uses the
                // position from before this call's move.
                if (particles[i][5] < 0) {
                    if (particles[i][1] < -particleFrameInfo(particles[i][0], particles[i][2], 0)
                            || particles[i][6] < -particleFrameInfo(particles[i][0], particles[i][2], 1)) {
                        particles[i][0] = 0;
                        continue;
                    }
                } else if (particles[i][1] > 640 || particles[i][6] > 384) {
                    particles[i][0] = 0;
                    continue;
                }
                particles[i][1] += particles[i][4];
                particles[i][6] += particles[i][5];
                int frameCount = particleFrameInfo(particles[i][0], particles[i][2], 0);
                int frameTicks = particleFrameInfo(particles[i][0], particles[i][2], 1);
                int nextType = particleFrameInfo(particles[i][0], particles[i][2], 2);
                particles[i][3]++;
                // After frameTicks calls the frame advances, and past the last frame the type
                // becomes nextType, which is 0 for type 1. Types with no table read 0 for all
                // three fields, so they end after one call.
                if (particles[i][3] >= frameTicks) {
                    particles[i][2]++;
                    particles[i][3] = 0;
                    if (particles[i][2] >= frameCount) {
                        particles[i][2] = 0;
                        particles[i][0] = nextType;
                    }
                }
            }
        }
    }

    /**
     * Draws sheet 54 at the particle's frame for types 1 and 2; other types are skipped.
     */
    final void drawParticles() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] != 0) {
                int frame = particles[i][2];
                switch (particles[i][0]) {
                    case 1:
                    case 2:
                        drawUiSprite(54, frame);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scrolls the bubble text up one line, stopping at offset 0. It acts only when the last
     * drawSpeechBubble measured more text than fits. It then clears contentHeight, so a second
     * call before the next draw does nothing.
     */
    public final void scrollBubbleUp() {
        if (viewHeight < contentHeight) {
            scrollOffset += BitmapFont.lineHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        contentHeight = 0;
    }

    /**
     * Scrolls one line down, clamped at -(contentHeight - viewHeight): 100 pixels of text in a
     * 60-pixel view stop at -40.
     */
    public final void scrollBubbleDown() {
        if (viewHeight < contentHeight) {
            scrollOffset -= BitmapFont.lineHeight;
            if (scrollOffset < -(contentHeight - viewHeight)) {
                scrollOffset = -(contentHeight - viewHeight);
            }
        }
        contentHeight = 0;
    }

    // mode 0 draws, 1 handles keys, -1 does both; returns 1 for yes, 2 for no, 0 while undecided
    final int confirmBox(String text, int mode) {
        if (mode == 0 || mode == -1) {
            drawUiSprite(12, 126);
            // The text is centred on a width of 174 - spaceWidth. With spaceWidth 6, x is (640 -
            // 168 + 4) >> 1 = 238.
            TextPager.drawPagedText(Game.graphics, text, 4600143, 640 - (174 - BitmapFont.spaceWidth) + 4 >> 1, (24 - BitmapFont.lineHeight >> 1) + 166, 176 - BitmapFont.spaceWidth, BitmapFont.lineHeight);
            if (choice == 0) {
                drawUiSprite(12, 20);
            } else if (choice == 1) {
                drawUiSprite(12, 21);
            }
            if (TextPager.isPageComplete() && MathUtil.everyNCalls(10)) {
                TextPager.revealPage();
            }
        }
        if (mode == 1 || mode == -1) {
            // Confirm returns 1 when the first button is highlighted and 2 otherwise, and back
            // returns 2. Each decision resets the input timers and choice. Keys 4112 and 8256 only
            // move the highlight to the first or second button.
            if (Game.isKeyPressed(49184)) {
                Game.setInputTimers(0);
                TextPager.setAutoPaging(false);
                if (choice == 0) {
                    choice = 0;
                    return 1;
                }
                choice = 0;
                return 2;
            }
            if (Game.isKeyPressed(65536)) {
                Game.setInputTimers(0);
                TextPager.setAutoPaging(false);
                choice = 0;
                return 2;
            }
            if (Game.isKeyPressed(4112)) {
                Game.setInputTimers(0);
                choice = 0;
            } else if (Game.isKeyPressed(8256)) {
                Game.setInputTimers(0);
                choice = 1;
            }
        }
        return 0;
    }

    /**
     * Draws the quantity box when handleInput is false and reads keys when it is true; the drawing
     * call returns 0. Reading returns -1 on back, the amount on confirm (then resets it to 1), and
     * 0 otherwise. The amount never drops below 1 and, when selling, never rises above the count
     * held of the selected bag item.
     */
    final int quantityBox(boolean handleInput, boolean showPrice, boolean buying) {
        if (!handleInput) {
            Effects.drawNineSlice(Game.graphics, Game.uiImages[37], 232, 162, 176, 60, 16, 16);
            Effects.drawFilledRect(Game.graphics, 236, 170, 64, 20, 9432551);
            Effects.drawFilledRect(Game.graphics, 302, 170, 101, 20, 9432551);
            Effects.drawImageAtOffset(Game.graphics, Game.arrowImage, 346, 161, 11, 11, 22, 0);
            Effects.drawImageAtOffset(Game.graphics, Game.arrowImage, 346, 188, 11, 11, 33, 0);
            TextPager.drawCentered(Game.graphics, SpriteTable.texts[93], (64 - BitmapFont.stringWidth(SpriteTable.texts[93]) >> 1) + 236, (20 - BitmapFont.lineHeight >> 1) + 170, 0, 10542272, 20);
            TextPager.drawCentered(Game.graphics, String.valueOf(tradeAmount), (101 - BitmapFont.stringWidth(String.valueOf(tradeAmount)) >> 1) + 301, (20 - BitmapFont.lineHeight >> 1) + 170,
                    4600143, 10542272, 20);
            if (!showPrice) {
                TextPager.drawCentered(Game.graphics, new StringBuilder(String.valueOf(SpriteTable.texts[94])).append(SpriteTable.texts[93]).toString(), -1, 200, 16776967, 0,
                        20);
            } else {
                // Buying prices the goods in itemList, and selling prices the item at the selected
                // position of bag bagTab: 3 items at 40 give 120.
                int total = buying ? tradeAmount * GameState.buyPrice(Game.itemList[selectedIndex()]) : tradeAmount * GameState.sellPrice(GameState.itemAt(bagTab, selectedIndex()));
                TextPager.drawCentered(Game.graphics, new StringBuilder(String.valueOf(SpriteTable.texts[95])).append(total).append("\u91d1\u5e01").toString(), -1,
                        200, 16776967, 0, 20);
            }
        }
        short result = 0;
        if (handleInput) {
            if (Game.isKeyPressed(65536)) {
                result = -1;
                tradeAmount = 1;
            } else if (Game.isKeyPressed(49184)) {
                result = tradeAmount;
                tradeAmount = 1;
            } else if (Game.isKeyPressed(6416)) {
                if (tradeAmount > 1) {
                    tradeAmount--;
                }
            } else if (Game.isKeyPressed(9284)) {
                if (buying) {
                    tradeAmount++;
                } else if (tradeAmount < GameState.getCount(GameState.itemAt(bagTab, selectedIndex()))) {
                    tradeAmount++;
                }
            }
        }
        return result;
    }

    /**
     * Draws up to five rows of recordList for tab bagTab, numbered from 1, with the selected row
     * in another color and a rule under each row. It then applies a pending move the same way the
     * goods list does.
     */
    final void drawRecordList() {
        drawUiSprite(12, 100);
        drawUiSprite(12, 93);
        drawUiSprite(12, this.bagTab + 95);
        drawUiSprite(12, 94);
        int tab = this.bagTab;
        int[] records = this.recordList;
        if (records != null) {
            int length = records.length;
            int textTop = 25 - BitmapFont.lineHeight >> 1;
            int rows;
            if (length < 5) {
                rows = length;
            } else {
                rows = 5;
            }
            String title = "";
            String detail = "";
            for (int row = 0; row < rows; row++) {
                int entry = scrollTop + row;
                switch (tab) {
                    case 0:
                    case 1:
                        // Tabs 0 and 1 store three ints per entry: an NPC index, a reward index,
                        // and the reward set that index is looked up in. Entry e therefore starts
                        // at e * 3.
                        title = SpriteTable.npcNames[records[entry * 3]];
                        detail = SpriteTable.rewardNames(records[entry * 3 + 2])[records[entry * 3 + 1]];
                        break;
                    case 2:
                        // Tab 2 stores one item id per entry; a negative id is shown as ???.
                        title = records[entry] >= 0 ? GameState.itemName(records[entry]) : "???";
                        detail = "";
                        break;
                    default:
                        break;
                }
                int number = entry + 1;
                if (row == cursor) {
                    Effects.drawText(Game.graphics, new StringBuilder(String.valueOf(number)).append(".").append(title).toString(), 9699328, 240,
                            textTop + 138 + row * 25, 20);
                    Effects.drawText(Game.graphics, detail, 9699328, 390 - BitmapFont.stringWidth(detail), row * 25 + (textTop + 138), 20);
                } else {
                    Effects.drawText(Game.graphics, new StringBuilder(String.valueOf(number)).append(".").append(title).toString(), 0, 240,
                            textTop + 138 + row * 25, 20);
                    Effects.drawText(Game.graphics, detail, 0, 390 - BitmapFont.stringWidth(detail), row * 25 + (textTop + 138), 20);
                }
                Effects.drawLine(Game.graphics, 240, BitmapFont.lineHeight + 138 + 1 + textTop + row * 25, 390, BitmapFont.lineHeight + 138 + 1 + textTop + row * 25, 3240634);
            }
            Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 393, 140, 6, 4, 0, 0);
            Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 393, rows * 25 + 148 - 15, 6, 4, 0, 4);
            Effects.drawConcentricRects(Game.graphics, 394, 148, 4, rows * 25 - 16, new int[]{2312813});
            Effects.drawConcentricRects(Game.graphics, 393, (scrollTop + cursor) * (rows * 25 - 16) / length + 148, 6, (rows * 25 - 16) / length,
                    new int[]{2312813, 16772700});
            if (moveUp) {
                if (cursor > 0) {
                    cursor--;
                } else if (cursor == 0 && scrollTop > 0) {
                    scrollTop--;
                }
                moveUp = false;
            }
            if (moveDown) {
                if (cursor < rows - 1) {
                    cursor++;
                } else if (cursor == rows - 1 && scrollTop + cursor < length - 1) {
                    scrollTop++;
                }
                moveDown = false;
            }
        }
    }

    /**
     * Opens the prompt box; updatePrompt runs it until an answer comes.
     */
    final void showPrompt(int id) {
        this.promptId = id;
        promptVisible = true;
    }

    /**
     * Starts a script only when none is running. The whole scriptType picks where the lines come
     * from: dialog text for 0 and 4 to 8, and task titles, rewards or descriptions for 1, 2 and 3.
     * Other types leave dialogLines as it was. The first line is parsed at once.
     */
    public final void startDialog(int id, int type) {
        if (!dialogActive) {
            expressionCount = 0;
            waitingExpression = false;
            blackScreen = false;
            this.scriptType = type;
            lineIndex = 0;
            this.scriptId = id;
            dialogActive = true;
            TextPager.setAutoPaging(false);
            UiManager.initUI("Head");
            switch (this.scriptType) {
                case 0:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    dialogLines = SpriteTable.dialogLines(id);
                    break;
                case 1:
                    dialogLines = TaskManager.getTitles(this.scriptId);
                    break;
                case 2:
                    dialogLines = TaskManager.getRewards(this.scriptId);
                    break;
                case 3:
                    dialogLines = TaskManager.getDescriptions(this.scriptId);
                    break;
                default:
                    break;
            }
            parseLine();
        }
    }

    /**
     * Runs the credits in two phases. Phase 0 first grows the black bars one pixel a frame to 30,
     * then scrolls creditLines up 2 pixels a frame from y 354, drawing only lines below the top
     * bar. It ends by itself once all lines have passed, or on the back key. Phase 1 shrinks the
     * bars, then clears the credit state and returns to Game.returnState.
     */
    final void drawCredits(Graphics graphics) {
        Effects.fillScreenColor(graphics, 0);
        // Lines that fit in 324 pixels, plus two for partly shown ones: with a 14-pixel line the
        // step is 16, and 324 / 16 + 2 = 22.
        int visibleLines = 324 / (BitmapFont.lineHeight + 2) + 2;
        if (creditPhase == 0) {
            if (creditBarHeight >= 30) {
                int first;
                // First line whose top is below y 30. At creditScroll 400 the text starts at -46,
                // so (30 + 46) / 16 = 4 lines are skipped.
                if (30 - (354 - creditScroll) > 0) {
                    first = (30 - (354 - creditScroll)) / (BitmapFont.lineHeight + 2);
                } else {
                    first = 0;
                }
                int last = first + visibleLines > creditLines.length ? creditLines.length : visibleLines + first;
                for (; first < last; first++) {
                    String line = creditLines[first];
                    int top = 354 - creditScroll;
                    TextPager.drawCentered(graphics, line, -1, (BitmapFont.lineHeight + 2) * first + top, 16444975, 6881869, 20);
                }
                creditScroll += 2;
                // A creditScroll past (lines + 1) * step + 324 puts the last line fully above y
                // 30.
                if (creditScroll > (creditLines.length + 1) * (BitmapFont.lineHeight + 2) + 384 - 60) {
                    creditPhase = 1;
                }
            } else {
                creditBarHeight++;
            }
            TextPager.drawCaptions(graphics, null, "\u8df3\u8fc7");
            if (Game.isKeyPressed(65536)) {
                creditPhase = 1;
            }
        } else if (creditBarHeight > 0) {
            creditBarHeight--;
        } else {
            creditPhase = 0;
            creditScroll = 0;
            creditLines = null;
            Game.state = Game.returnState;
        }
        Effects.clipTo(graphics, 0, 0, 640, 384);
        Effects.drawFilledRect(graphics, 0, 0, 640, creditBarHeight, 0);
        Effects.drawFilledRect(graphics, 0, 384 - creditBarHeight, 640, creditBarHeight, 0);
    }

    /**
     * Draws text in a scrolled bubble whose place and size depend on Session.layout and
     * Game.wideBubble. It records the full text height in contentHeight for the scroll calls. The
     * clip keeps the text inside the bubble, and lines whose offset falls outside 0 to 383 are not
     * drawn.
     */
    public final void drawSpeechBubble(Graphics graphics, String text) {
        int offsetX;
        if (Session.layout == 1) {
            offsetX = 0;
        } else if (!Game.wideBubble) {
            offsetX = 135;
        } else {
            offsetX = 150;
        }
        int offsetY;
        if (Session.layout == 1) {
            offsetY = 0;
        } else if (!Game.wideBubble) {
            offsetY = 30;
        } else {
            offsetY = 15;
        }
        // Base widths of 300, 206 or 280, less 9, give 291, 197 or 271 pixels.
        int width = (Session.layout == 1 ? 300 : !Game.wideBubble ? 206 : 280) - 9;
        viewHeight = 60;
        int left;
        if (Session.layout == 1) {
            left = 150;
        } else {
            left = 430;
        }
        int top;
        if (Session.layout == 1) {
            top = 275;
        } else {
            top = 265;
        }
        contentHeight = 0;
        Effects.clipTo(graphics, left - offsetX, contentHeight + top - offsetY, width, Session.layout == 1 ? viewHeight + 40 : viewHeight);
        graphics.setColor(15728548);
        String[] lines = TextPager.wrapText(text, width);
        for (int line = 0; line < lines.length; line++) {
            if (scrollOffset + contentHeight >= 0 && scrollOffset + contentHeight < 384) {
                Effects.drawTextCentered(graphics, lines[line], 16777215, left - offsetX, scrollOffset + top + contentHeight - offsetY, 20);
            }
            contentHeight += BitmapFont.lineHeight + 1;
        }
    }

    /**
     * A five-row list like the others, but it wraps: up at the very top jumps to the last entry,
     * and down at the very end goes back to the first. colors[0] gives each entry's color when
     * selected and colors[1] when not.
     */
    final void drawColoredList(Graphics graphics, String[] items, int[][] colors) {
        int length = items.length;
        if (length > 0) {
            int textTop = 30 - BitmapFont.lineHeight >> 1;
            int rows;
            if (length < 5) {
                rows = length;
            } else {
                rows = 5;
            }
            for (int row = 0; row < rows; row++) {
                String item = items[scrollTop + row];
                int itemWidth = BitmapFont.stringWidth(item);
                if (row == cursor) {
                    drawUiSprite(12, 7);
                    Effects.drawText(graphics, item, colors[0][scrollTop + row], (158 - itemWidth >> 1) + 232, row * 30 + (textTop + 122), 0);
                } else {
                    drawUiSprite(12, 8);
                    Effects.drawText(graphics, item, colors[1][scrollTop + row], (158 - itemWidth >> 1) + 232, row * 30 + (textTop + 122), 0);
                }
            }
            Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 391, 126, 6, 4, 0, 0);
            Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 391, rows * 30 + 133 - 15, 6, 4, 0, 4);
            Effects.drawConcentricRects(graphics, 392, 132, 4, rows * 30 - 16, new int[]{2312813});
            Effects.drawConcentricRects(graphics, 391, (scrollTop + cursor) * (rows * 30 - 16) / length + 132, 6, (rows * 30 - 16) / length,
                    new int[]{2312813, 16772208});
            if (moveUp) {
                if (cursor > 0) {
                    cursor--;
                } else if (cursor == 0) {
                    if (scrollTop > 0) {
                        scrollTop--;
                    } else {
                        // Jumps to the last page: with 8 entries and 5 rows, cursor 4 and
                        // scrollTop 3 select entry 7.
                        cursor = rows - 1;
                        scrollTop = length - cursor - 1;
                    }
                }
                moveUp = false;
            }
            if (moveDown) {
                if (cursor < rows - 1) {
                    cursor++;
                } else if (cursor == rows - 1) {
                    if (scrollTop + cursor < length - 1) {
                        scrollTop++;
                    } else {
                        resetCursor();
                    }
                }
                moveDown = false;
            }
        }
    }

    /**
     * Puts the text in the first empty slot and turns on the message box. When all ten slots are
     * taken, the text is dropped.
     */
    final void addMessage(String text) {
        for (int i = 0; i < this.messages.length; i++) {
            if (this.messages[i] == null) {
                this.messages[i] = text;
                messageVisible = true;
                break;
            }
        }
    }

    /**
     * Back steps menuState back by ten. Confirm goes deeper when buying, or when selling only if
     * the selection is inside the bag. Arrow keys reset the panel scroll and leave the move to
     * drawShopGrid.
     */
    final void handleShopKeys(boolean buying) {
        if (Game.isKeyPressed(65536)) {
            owner.menuState /= 10;
        } else if (Game.isKeyPressed(49184)) {
            if (buying || selectedIndex() < GameState.bagSize(bagTab)) {
                owner.menuState *= 10;
            }
        } else if (Game.isKeyPressed(1028)) {
            resetScroll();
            moveUp = true;
        } else if (Game.isKeyPressed(2304)) {
            resetScroll();
            moveDown = true;
        } else if (Game.isKeyPressed(4112)) {
            resetScroll();
            moveLeft = true;
        } else if (Game.isKeyPressed(8256)) {
            resetScroll();
            moveRight = true;
        }
    }

    /**
     * Starts vibration only when start is set and nobody owns it; the requester then owns it until
     * release is called with its id.
     */
    final void startVibration(boolean start, int requester) {
        if (start && this.vibrateOwner < 0) {
            Vibrator.start();
            this.vibrateOwner = requester;
        }
    }

    /**
     * Draws the goods for sale, or the selected bag tab, as a five-column grid of 16-pixel icons,
     * three rows (15 cells) at a time, with a scroll bar. It applies a pending move and shows the
     * description once menuState has gone a step deeper. scrollTop moves by whole rows of five,
     * and cursor is the cell, 0 to 14.
     */
    final void drawShopGrid(boolean buying, boolean showCursor) {
        if (buying) {
            Graphics graphics = Game.graphics;
            if (Game.itemList != null) {
                int visible;
                if (Game.itemList.length < 15) {
                    visible = Game.itemList.length;
                } else {
                    visible = 15;
                }
                for (int i = 0; i < visible; i++) {
                    if (scrollTop + i < Game.itemList.length) {
                        drawItemIcon(Game.uiImages[65], i % 5 * 30 + 248, i / 5 * 26 + 143, Game.itemList[scrollTop + i]);
                    }
                }
                if (showCursor) {
                    drawUiSprite(12, 78);
                }
                Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 390, 138, 6, 4, 0, 0);
                Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 390, 213, 6, 4, 0, 4);
                Effects.drawConcentricRects(graphics, 391, 143, 4, 69, new int[]{2312813});
                // Rows needed, rounded up: 12 entries give 3. The thumb is 69 / rows pixels high
                // and placed by the selected row.
                int rowCount = Game.itemList.length / 5 + (Game.itemList.length % 5 > 0 ? 1 : 0);
                Effects.drawConcentricRects(graphics, 390, selectedIndex() / 5 * (69 / rowCount) + 143, 6, 69 / rowCount, new int[]{2312813, 16772700});
                if (moveUp) {
                    if (cursor >= 5) {
                        cursor -= 5;
                    } else if (scrollTop >= 5) {
                        scrollTop -= 5;
                    }
                    moveUp = false;
                }
                if (moveDown) {
                    // Down moves one row. If that passes the last entry, the cursor is pulled back
                    // onto it: with 12 entries, cursor 8 gives 13, then 13 - 11 = 2 back to 11. On
                    // the last visible row it scrolls one row while more rows exist.
                    if (cursor < 10) {
                        cursor += 5;
                        if (selectedIndex() > Game.itemList.length - 1) {
                            cursor -= selectedIndex() - (Game.itemList.length - 1);
                        }
                    } else if (selectedIndex() / 5 < rowCount - 1) {
                        scrollTop += 5;
                        if (selectedIndex() > Game.itemList.length - 1) {
                            cursor -= selectedIndex() - (Game.itemList.length - 1);
                        }
                    }
                    moveDown = false;
                }
                // Left at the first visible cell scrolls up a row and selects the end of the row
                // that came into view: cursor 0 becomes 4.
                if (moveLeft) {
                    if (cursor > 0) {
                        cursor--;
                    } else if (scrollTop > 0) {
                        scrollTop -= 5;
                        cursor = cursor + 5 - 1;
                    }
                    moveLeft = false;
                }
                // Right at the last visible cell scrolls down a row and moves to the start of the
                // new bottom row: cursor 14 becomes 10.
                if (moveRight) {
                    if (cursor < visible - 1 && selectedIndex() < Game.itemList.length - 1) {
                        cursor++;
                    } else if (selectedIndex() < Game.itemList.length - 1) {
                        scrollTop += 5;
                        cursor = cursor - 5 + 1;
                    }
                    moveRight = false;
                }
            }
            // The description shows only when menuState is 10 or more, that is, after at least one
            // step deeper.
            if (owner.menuState >= 10) {
                short item = Game.itemList[selectedIndex()];
                drawPanelText(GameState.describe(item, GameState.isEnhanced(item) ? 1 : 0, true, false), 248, 226, 144, 50);
            }
        } else {
            Graphics graphics = Game.graphics;
            int tab = this.bagTab;
            int size = GameState.bagSize(tab);
            if (size > 0) {
                int visible;
                if (size < 15) {
                    visible = size;
                } else {
                    visible = 15;
                }
                if (showCursor) {
                    drawUiSprite(12, 78);
                }
                for (int i = 0; i < visible; i++) {
                    if (scrollTop + i < size) {
                        drawItemIcon(Game.uiImages[65], i % 5 * 30 + 248, i / 5 * 26 + 143, GameState.itemAt(tab, scrollTop + i));
                        // Bags other than 0 show each item's level in small digits at the corner
                        // of its cell.
                        if (tab != 0) {
                            Effects.drawNumber(Game.graphics, Game.smallDigitImages[0], GameState.itemLevel(tab, scrollTop + i), i % 5 * 30 + 267, i / 5 * 26 + 155, 6, 7, 1, -1);
                        }
                    }
                }
                Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 390, 138, 6, 4, 0, 0);
                Effects.drawImageAtOffset(Game.graphics, Game.scrollBarImage, 390, 213, 6, 4, 0, 4);
                Effects.drawConcentricRects(graphics, 391, 143, 4, 69, new int[]{2312813});
                int rowCount = size / 5 + (size % 5 > 0 ? 1 : 0);
                Effects.drawConcentricRects(graphics, 390, selectedIndex() / 5 * (69 / rowCount) + 143, 6, 69 / rowCount, new int[]{2312813, 16772700});
                if (moveUp) {
                    if (cursor >= 5) {
                        cursor -= 5;
                    } else if (scrollTop >= 5) {
                        scrollTop -= 5;
                    }
                    moveUp = false;
                }
                if (moveDown) {
                    if (cursor < 10) {
                        cursor += 5;
                        if (selectedIndex() > size - 1) {
                            cursor -= selectedIndex() - (size - 1);
                        }
                    } else if (selectedIndex() / 5 < rowCount - 1) {
                        scrollTop += 5;
                        if (selectedIndex() > size - 1) {
                            cursor -= selectedIndex() - (size - 1);
                        }
                    }
                    moveDown = false;
                }
                if (moveLeft) {
                    if (cursor > 0) {
                        cursor--;
                    } else if (scrollTop > 0) {
                        scrollTop -= 5;
                        cursor = cursor + 5 - 1;
                    }
                    moveLeft = false;
                }
                if (moveRight) {
                    if (cursor < visible - 1 && selectedIndex() < size - 1) {
                        cursor++;
                    } else if (selectedIndex() < size - 1) {
                        scrollTop += 5;
                        cursor = cursor - 5 + 1;
                    }
                    moveRight = false;
                }
            }
            if (owner.menuState >= 10) {
                short item = GameState.itemAt(this.bagTab, selectedIndex());
                drawPanelText(GameState.describe(item, GameState.isEnhanced(item) ? 1 : 0, true, false), 248, 226, 144, 50);
            }
        }
    }

    public final void resetBubble() {
        viewHeight = 0;
        contentHeight = 0;
        scrollOffset = 0;
    }

    final void clearNotice() {
        noticeState = 0;
        noticeHeight = 0;
        noticeLines = null;
    }

    // Notice banner: 1 opens, 2 holds, 3 closes, 4 pauses before repeating
    final void drawNotice() {
        int next = 0;
        // Runs only while no dialog is active and a notice is set. Every line is positioned using
        // the first line's width.
        if (!dialogActive && noticeState != 0) {
            int[] colors = {4463874, 13800477, 4463874, 6423814};
            int border = colors.length;
            // Full banner height is the text plus two times four border pixels, one per color
            // ring.
            int fullHeight = border * 2 + BitmapFont.lineHeight * noticeLines.length;
            int textWidth = BitmapFont.stringWidth(noticeLines[0]);
            if (noticeState < 4) {
                Effects.drawConcentricRects(Game.graphics, 0 - border, 20, border * 2 + 640, noticeState == 2 ? fullHeight : noticeHeight, colors);
                Effects.clipTo(Game.graphics, 0, 20, 640, noticeState == 2 ? fullHeight : noticeHeight - border);
                for (int line = 0; line < noticeLines.length; line++) {
                    Effects.drawTextCentered(Game.graphics, noticeLines[line], 16777215, 640 - textWidth >> 1, BitmapFont.lineHeight * line + 20 + border, 20);
                }
            }
            switch (noticeState) {
                case 1:
                    // Opening grows 4 pixels per frame until the full height; after that
                    // noticeHeight is reused as a frame counter.
                    noticeHeight += 4;
                    if (noticeHeight >= fullHeight) {
                        noticeHeight = 0;
                        next = 2;
                        break;
                    }
                    return;
                case 2:
                    // Holds for 30 frames, then sets noticeHeight back to full height so closing
                    // starts from there.
                    noticeHeight++;
                    if (noticeHeight >= 30) {
                        noticeHeight = fullHeight;
                        next = 3;
                        break;
                    }
                    return;
                case 3:
                    // Closing shrinks 4 pixels per frame until the height goes below 0.
                    noticeHeight -= 4;
                    if (noticeHeight < 0) {
                        noticeHeight = 0;
                        next = 4;
                        break;
                    }
                    return;
                case 4:
                    // After a 10-frame pause, a non-negative noticeRepeats is decremented, and the
                    // banner ends when it reaches 0: 2 gives two showings. A negative value, or 0,
                    // which becomes -1, repeats until clearNotice.
                    noticeHeight++;
                    if (noticeHeight >= 10) {
                        noticeHeight = 0;
                        if (noticeRepeats >= 0) {
                            noticeRepeats--;
                            if (noticeRepeats == 0) {
                                break;
                            }
                        }
                        next = 1;
                        break;
                    }
                    return;
                default:
                    return;
            }
            noticeState = next;
        }
    }

    /**
     * Keys 114720 leave the list with the cursor reset and go back to Game.returnState. Otherwise
     * up and down set move flags, unless 4112 or 8256 is pressed in the same frame.
     */
    final void handleListKeys() {
        if (Game.isKeyPressed(114720)) {
            resetCursor();
            Game.state = Game.returnState;
        } else if (!Game.isKeyPressed(4112) && !Game.isKeyPressed(8256)) {
            if (Game.isKeyPressed(1028)) {
                moveUp = true;
            } else if (Game.isKeyPressed(2304)) {
                moveDown = true;
            }
        }
    }

    /**
     * Opens the option box, clearing chosenOption until a new confirm.
     */
    final void showOptions(int id) {
        this.promptId = id;
        chosenOption = -1;
        optionsVisible = true;
    }

    /**
     * Accepts tint types 12, 13 and 14 only while no one owns the tint; the requester then becomes
     * the owner.
     */
    final void startTint(int type, int requester) {
        if (this.tintOwner < 0) {
            switch (type) {
                case 12:
                case 13:
                case 14:
                    this.tintType = type;
                    this.tintOwner = requester;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a notice only when none is showing, wrapping the text to the full 640-pixel width. A
     * new text that arrives while a notice shows is dropped.
     */
    final void showNotice(String text, int repeats) {
        if (noticeState == 0) {
            noticeState = 1;
            this.noticeRepeats = repeats;
            noticeLines = TextPager.wrapText(text, 640);
        }
    }

    /**
     * A confirmed amount is stored in owner.quantity and menuState goes one step deeper; -1 steps
     * back and 0 waits.
     */
    final void handleQuantityKeys(boolean buying) {
        int amount = quantityBox(true, false, buying);
        switch (amount) {
            case -1:
                owner.menuState /= 10;
                break;
            case 0:
                break;
            default:
                owner.quantity = amount;
                owner.menuState *= 10;
                break;
        }
    }

    final void pressUp() {
        moveUp = true;
    }

    /**
     * Redraws the shop with the grid cursor hidden, plus a confirm box naming the item and
     * owner.quantity.
     */
    final void drawTradeConfirm(boolean buying) {
        drawShopFrame(buying);
        drawShopGrid(buying, false);
        if (buying) {
            confirmBox(new StringBuilder(String.valueOf(SpriteTable.texts[76])).append(GameState.itemName(Game.itemList[selectedIndex()])).append("x").append(owner.quantity).append(SpriteTable.symbols[6])
                    .toString(), 0);
        } else {
            confirmBox(new StringBuilder(String.valueOf(SpriteTable.texts[124])).append(GameState.itemName(GameState.itemAt(bagTab, selectedIndex()))).append("x").append(owner.quantity)
                    .append(SpriteTable.symbols[6]).toString(), 0);
        }
    }

    final void pressDown() {
        moveDown = true;
    }

    /**
     * Takes the lock only when it is free; a second requester does not replace the first.
     */
    final void lock(int requester) {
        if (this.lockOwner == -1) {
            this.lockOwner = requester;
        }
    }

    /**
     * Reads the confirm box and settles the trade. Buying checks and spends quantity times price,
     * adds the goods and queues a message, or queues a shortage message. Selling adds the
     * earnings, removes the items, and resets the cursor if the selection fell off the end of the
     * bag. A decision in either mode divides menuState by 100, undoing two deeper steps: 200 goes
     * back to 2.
     */
    final void handleTradeConfirm(boolean buying) {
        if (buying) {
            switch (confirmBox("?", 1)) {
                case 1:
                    {
                        int cost = owner.quantity * GameState.buyPrice(Game.itemList[selectedIndex()]);
                        if (GameState.hasGold(cost)) {
                            GameState.spendGold(cost);
                            GameState.addItems(Game.itemList[selectedIndex()], owner.quantity);
                            addMessage(new StringBuilder(String.valueOf(SpriteTable.texts[77])).append(GameState.itemName(Game.itemList[selectedIndex()])).append("x").append(owner.quantity)
                                    .toString());
                        } else {
                            addMessage(SpriteTable.texts[78]);
                        }
                        owner.menuState /= 100;
                        break;
                    }
                case 2:
                    owner.menuState /= 100;
                    break;
                default:
                    break;
            }
        } else {
            switch (confirmBox(SpriteTable.symbols[6], 1)) {
                case 1:
                    {
                        short item = GameState.itemAt(bagTab, selectedIndex());
                        int earned = owner.quantity * GameState.sellPrice(item);
                        GameState.addGold(earned);
                        GameState.removeItems(item, owner.quantity);
                        if (selectedIndex() >= GameState.bagSize(bagTab)) {
                            resetCursor();
                        }
                        addMessage(new StringBuilder(String.valueOf(SpriteTable.texts[77])).append(earned).append("\u91d1\u5e01").toString());
                        break;
                    }
                case 2:
                    break;
                default:
                    return;
            }
            owner.menuState /= 100;
        }
    }

    final void resetCursor() {
        cursor = 0;
        scrollTop = 0;
    }

    /**
     * Shows a number over an actor as four digits, least significant first: 1203 gives 3, 0, 2, 1.
     * A negative value hides the mark and fills the digits with that value. A new value is ignored
     * while a mark shows, and a negative actor means the player.
     */
    final void showMark(int value, int actor) {
        if (value < 0) {
            markDigits[0] = value;
            markDigits[1] = value;
            markDigits[2] = value;
            markDigits[3] = value;
            markVisible = false;
        } else if (!markVisible) {
            if (actor < 0) {
                markActor = Game.playerIndex;
            } else {
                markActor = actor;
            }
            markDigits[0] = value % 10;
            markDigits[1] = value / 10 % 10;
            markDigits[2] = value / 100 % 10;
            markDigits[3] = value / 1000;
            markVisible = true;
        }
    }

    /**
     * True only when someone holds the lock and it is not this requester.
     */
    final boolean isLockedByOther(int requester) {
        return lockOwner >= 0 && lockOwner != requester;
    }

    final int selectedIndex() {
        return scrollTop + cursor;
    }

    /**
     * Frees each resource the requester owns, stopping vibration if it owned that. A negative
     * requester clears the tint whoever owns it.
     */
    final void release(int requester) {
        if (lockOwner == requester) {
            lockOwner = -1;
        }
        if (vibrateOwner == requester) {
            Vibrator.stop();
            vibrateOwner = -1;
        }
        if (tintOwner == requester || requester < 0) {
            tintType = -1;
            tintOwner = -1;
        }
    }

    /**
     * Picks the effect preset for the color. Mode 1 then plays it in reverse, and mode 2 hides the
     * overlay and plays it forward. updateFade watches it until it ends.
     */
    final void startFade(int color, int mode) {
        fadeMode = mode;
        Effects.selectPreset(color);
        switch (mode) {
            case 1:
                Effects.playReverse();
                break;
            case 2:
                overlayVisible = false;
                Effects.startPreset();
                break;
            default:
                break;
        }
    }

    /**
     * Back closes the menu and 51488 goes a step deeper. Key 12368 switches between the two shop
     * lists: menuState becomes 2 when buying and 1 otherwise, with the menu cursor and grid
     * selection reset.
     */
    final void handleShopMenuKeys(boolean buying) {
        if (Game.isKeyPressed(65536)) {
            owner.closeMenu();
        } else if (Game.isKeyPressed(51488)) {
            owner.menuState *= 10;
        } else if (Game.isKeyPressed(12368)) {
            owner.menuCursor = 0;
            owner.menuState = buying ? 2 : 1;
            resetCursor();
        }
    }

    /**
     * Runs the prompt box, whose text comes from SpriteTable.prompts at promptId * 3. Yes on
     * prompt 0 passes the gate to the town map entry, and yes on prompt 1 confirms quitting. No
     * closes any prompt, while yes on any other id leaves it open.
     */
    final void updatePrompt() {
        String text = SpriteTable.prompts[this.promptId * 3];
        int result = confirmBox(text, -1);
        if (result != 0) {
            if (result == 1) {
                switch (this.promptId) {
                    case 0:
                        ScriptRunner.passGate(GameState.townMapId, GameState.townEntry);
                        promptVisible = false;
                        break;
                    case 1:
                        owner.confirmQuit();
                        promptVisible = false;
                        break;
                    default:
                        break;
                }
            } else if (result == 2) {
                promptVisible = false;
            }
        }
    }

    /**
     * Points the target HUD at an actor, except for behaviors 12 to 15 and 20. Stats are copied,
     * and the 60-frame timer and the blink restarted, only when targetActor's id differs from the
     * actor's; otherwise only targetUpdated is set.
     */
    final void trackTarget(int index) {
        if (Game.actorList[index].behavior != 12 && Game.actorList[index].behavior != 13 && Game.actorList[index].behavior != 14
                && Game.actorList[index].behavior != 15 && Game.actorList[index].behavior != 20) {
            targetUpdated = true;
            if (targetActor == null) {
                targetActor = new Actor();
            }
            if (targetActor.id != Game.actorList[index].id) {
                targetActor.type = Game.actorList[index].type;
                targetActor.hp = Game.actorList[index].hp;
                targetActor.shownHp = Game.actorList[index].shownHp;
                targetActor.maxHp = Game.actorList[index].maxHp;
                targetActor.segmented = Game.actorList[index].segmented;
                targetHudTimer = 60;
                targetBlinkTimer = 0;
            }
        }
    }

    /**
     * Counts a hit toward the combo, restarting at 1 after a gap of 2000 ms or more and capping at
     * 9999. It spawns a digit actor for each significant digit, plus one more actor from helper
     * slot 4 at (505, 200). All of these stay fixed on screen instead of scrolling with the map.
     */
    final void addHit(boolean critical) {
        if ((int) (System.currentTimeMillis() - lastHitTime) >= 2000) {
            hitCombo = 0;
        }
        lastHitTime = System.currentTimeMillis();
        hitCombo++;
        comboFrame = 0;
        this.comboCritical = critical;
        int[] digits = new int[4];
        if (hitCombo > 0 && hitCombo > 0 && comboFrame >= 0) {
            if (hitCombo > 9999) {
                hitCombo = 9999;
            }
            digits[3] = hitCombo / 1000 % 10;
            digits[2] = hitCombo / 100 % 10;
            digits[1] = hitCombo / 10 % 10;
            digits[0] = hitCombo % 10;
            int[] scales = {0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7};
            int count;
            // Strips leading zeros but keeps at least one digit: 105 gives digits 5, 0, 1, 0 and a
            // count of 3.
            for (count = 4; count > 1 && digits[count - 1] <= 0; count--) {}
            for (int d = 0; d < count; d++) {
                // Digit d uses helper slot d and frame digit + 1 at x 413 - 35d, so the ones digit
                // is rightmost at 413 and the hundreds digit is at 343.
                int effect = Game.stage.initActor(Game.stage.helperSlots[d], digits[d] + 1, 413 - d * 35, 202);
                Game.actorList[effect].scrollsWithMap = false;
            }
            int effect = Game.stage.initActor(Game.stage.helperSlots[4], 0, 505, 200);
            Game.actorList[effect].scrollsWithMap = false;
            comboFrame++;
            if (comboFrame >= scales.length) {
                comboFrame = -1;
            }
        }
    }

    final void clearChosenOption() {
        chosenOption = -1;
    }

    final void showOverlay(int color) {
        overlayColor = color;
        overlayVisible = true;
    }

    /**
     * Draws and runs the option box for SpriteTable.choiceSets[promptId], with the options sharing
     * 176 pixels equally. Confirm stores the choice in chosenOption, sets the difficulty for set 0
     * or controlMode for set 1, and closes the box. Back closes without choosing, and left and
     * right move without wrapping. A negative promptId does nothing.
     */
    final void updateOptions() {
        if (promptId >= 0) {
            String[] options = SpriteTable.choiceSets[promptId];
            int length = options.length;
            // Three options give 58-pixel cells and a first button at ((58 - 46) >> 1) + 232 =
            // 238.
            int cellWidth = 176 / length;
            int left = (cellWidth - 46 >> 1) + 232;
            int textY = (25 - BitmapFont.lineHeight >> 1) + 179;
            Effects.drawNineSlice(Game.graphics, Game.uiImages[36], 232, 171, 176, 42, 16, 16);
            Effects.drawConcentricRects(Game.graphics, choice * cellWidth + left, 179, 46, 25, new int[]{4328777, 16242232, 16242232, 2259330, 1609359});
            for (int option = 0; option < length; option++) {
                int x = (46 - BitmapFont.stringWidth(options[option]) >> 1) + left;
                TextPager.drawOutlined(Game.graphics, options[option], x + option * cellWidth, textY);
            }
            if (Game.isKeyPressed(49184)) {
                chosenOption = choice;
                switch (promptId) {
                    case 0:
                        switch (choice) {
                            case 0:
                                GameState.difficulty = 0;
                                choice = 0;
                                optionsVisible = false;
                                return;
                            case 1:
                                GameState.difficulty = 1;
                                choice = 0;
                                optionsVisible = false;
                                return;
                            case 2:
                                GameState.difficulty = 2;
                                choice = 0;
                                optionsVisible = false;
                                return;
                            default:
                                choice = 0;
                                optionsVisible = false;
                                return;
                        }
                    case 1:
                        GameState.controlMode = choice;
                        break;
                    default:
                        break;
                }
                choice = 0;
                optionsVisible = false;
                return;
            }
            if (Game.isKeyPressed(65536)) {
                choice = 0;
                optionsVisible = false;
                return;
            }
            if (Game.isKeyPressed(4112)) {
                if (choice > 0) {
                    choice--;
                }
                return;
            }
            if (Game.isKeyPressed(8256) && choice < length - 1) {
                choice++;
            }
        }
    }

    /**
     * Shows a picked-up item over a dimmed screen. The box grows 44 pixels wide per frame, and a
     * quarter of its height, until it is 176 wide; then the text shows in one color if the hero
     * can equip the item and another if not. Back puts the item in the bag, and any other key
     * equips it. Either way the box resets and pickupVisible turns off.
     */
    final void updatePickup() {
        String description = GameState.describe(pickupItem, 1, false, true);
        // Height is the wrapped description plus one line and 32 pixels of frame.
        int height = (BitmapFont.lineHeight + 1) * (TextPager.wrapText(description, 640 - BitmapFont.spaceWidth).length + 1) + 32;
        Effects.fillRectArgb(Game.graphics, 0, 0, 640, 384, 2130706432);
        Effects.drawNineSlice(Game.graphics, Game.uiImages[36], 640 - boxWidth >> 1, 192, boxWidth, boxHeight, 16, 16);
        if (boxWidth >= 176) {
            boxWidth = 176;
            boxHeight = height;
            int textWidth = 168 - BitmapFont.spaceWidth;
            int left = 640 - textWidth >> 1;
            int color = GameState.canEquip(GameState.heroIndex, pickupItem) ? 0 : 10027008;
            TextPager.drawLines(Game.graphics, description, color, left, (20 - BitmapFont.lineHeight >> 1) + 197, textWidth);
            TextPager.drawCentered(Game.graphics, SpriteTable.texts[158], -1, height + 192 - (BitmapFont.lineHeight * 2 + 4), 15597476, 6362880, 20);
            TextPager.drawCentered(Game.graphics, SpriteTable.texts[90], left, height + 192 - (BitmapFont.lineHeight + 4), 15597476, 6362880, 20);
            TextPager.drawCentered(Game.graphics, SpriteTable.texts[87], left + textWidth, height + 192 - (BitmapFont.lineHeight + 4), 15597476, 6362880, 24);
            if (Game.isAnyKeyPressed() && !Game.isKeyPressed(65536)) {
                GameState.equip(GameState.heroIndex, pickupItem, true);
                boxWidth = 0;
                boxHeight = 0;
                TextPager.clearLines();
                pickupVisible = false;
                Game.setInputTimers(0);
            } else if (Game.isKeyPressed(65536)) {
                GameState.addItems(pickupItem, 1);
                boxWidth = 0;
                boxHeight = 0;
                TextPager.clearLines();
                pickupVisible = false;
                Game.setInputTimers(0);
            }
        } else {
            boxWidth += 44;
            boxHeight += height / 4;
        }
    }

    /**
     * Builds Game.itemList from the goods positions whose item has every bit of the category mask.
     * It goes one step deeper only if at least one matched; otherwise nothing changes.
     */
    final void selectGoodsCategory(int category) {
        int index = 0;
        int[] masks = SpriteTable.categoryMasks();
        int count = 0;
        for (int i = 0; i < GameState.goodsCount(); i++) {
            if ((GameState.itemFlags(GameState.goodsAt(i)) & masks[category]) == masks[category]) {
                count++;
            }
        }
        if (count != 0) {
            Game.itemList = new short[count];
            int slot = 0;
            for (; index < GameState.goodsCount(); index++, index = (short) index) {
                if ((GameState.itemFlags(GameState.goodsAt(index)) & masks[category]) == masks[category]) {
                    Game.itemList[slot] = (short) index;
                    slot++;
                }
            }
            owner.menuState *= 10;
        }
    }

    final void resetScroll() {
        scrollState = 0;
        scrollPos = 0;
    }

    /**
     * Shows the first queued message. The frame grows 160 pixels per call until 640, so the text
     * appears on the fifth call; boxWidth is shared with menuBox and updatePickup. Then any key
     * clears that slot, advances the dialog line if one is running, and collapses the frame for
     * the next message. With every slot empty, messageVisible turns off.
     */
    final void drawMessages() {
        int i = 0;
        while (i < this.messages.length) {
            if (this.messages[i] == null) {
                i++;
                continue;
            }
            String text = this.messages[i];
            // One line of text gives 32 pixels, and each extra wrapped line adds lineHeight + 1.
            int height = (BitmapFont.lineHeight + 1) * (TextPager.wrapText(text, 626).length - 1) + 32;
            int top = 384 - height >> 1;
            Graphics graphics = Game.graphics;
            int[] frameColors = {0, 13428728};
            Effects.drawConcentricRects(graphics, 7, top, 626, height, frameColors);
            Effects.drawConcentricRects(Game.graphics, 10, top + 3, 620, height - 6, new int[]{13428728, 5294815});
            if (boxWidth >= 640) {
                boxWidth = 640;
                TextPager.setAutoPaging(true);
                TextPager.drawPagedText(Game.graphics, text, 0, 7, top + 5 + (20 - BitmapFont.lineHeight >> 1), 626, height);
                drawUiSprite(12, arrowFrame / 2 + 16);
                arrowFrame++;
                arrowFrame %= 4;
                if (Game.isAnyKeyPressed()) {
                    if (messageVisible) {
                        TextPager.setAutoPaging(false);
                        this.messages[i] = null;
                    }
                    if (dialogActive) {
                        nextLine();
                    }
                    Game.setInputTimers(1);
                    boxWidth = 0;
                    arrowFrame = 0;
                }
            } else {
                boxWidth += 160;
            }
            return;
        }
        messageVisible = false;
    }

    /**
     * Runs one dialog frame: the stage script and the camera first, then one of three things. It
     * leaves the line once expressions are done, shows queued messages, or draws the speaker box
     * and waits for input. Messages come before the box, so a hint line is shown in the message
     * box and advanced from there.
     */
    public final void updateDialog() {
        Game.stage.runScript();
        SceneCamera.updateFrame();
        SceneCamera.drawFrame();
        if (waitingExpression) {
            if (expressionCount <= 0) {
                nextLine();
            }
        } else if (messageVisible) {
            drawMessages();
        } else {
            int textWidth;
            if (portraitLeft) {
                textWidth = UiManager.uiImages[80].a.getWidth() - 210;
            } else {
                textWidth = UiManager.uiImages[80].a.getWidth() - 270;
            }
            // Whole lines that fit in 120 pixels, less two. With a 14-pixel line, 120 / 16 = 7,
            // which leaves 5 lines and 80 pixels.
            int textHeight = (120 / (BitmapFont.lineHeight + 2) - 2) * (BitmapFont.lineHeight + 2);
            if (!blackScreen) {
                if (speakerName != null) {
                    if (showPortrait) {
                        // Named speakers get the frame on the chosen side plus the art for
                        // portraitType. Unnamed lines use the right-side frame with the text inset
                        // 46 pixels on each side.
                        drawPortrait(UiManager.uiImages[80], portraitLeft ? 26 : 640 - UiManager.uiImages[80].a.getWidth(), 205, true);
                    }
                    switch (portraitType) {
                        case 0:
                            drawPortrait(UiManager.uiImages[49], -48, 133, portraitLeft);
                            Effects.drawImage(Game.graphics, UiManager.uiImages[81], 200, 207);
                            break;
                        case 1:
                            Effects.drawImageAnchored(Game.graphics, UiManager.uiImages[50], 640 - UiManager.uiImages[50].a.getWidth() - 30, 162, 0);
                            Effects.drawImageTransformed(Game.graphics, UiManager.uiImages[83], 353, 205, 0);
                            break;
                        case 2:
                            Effects.drawImageAnchored(Game.graphics, UiManager.uiImages[79], 640 - UiManager.uiImages[79].a.getWidth(), 126, 0);
                            break;
                        case 3:
                        case 4:
                            Effects.drawImageAnchored(Game.graphics, UiManager.uiImages[58], 640 - UiManager.uiImages[58].a.getWidth() + 13, 126, 0);
                            break;
                        default:
                            break;
                    }
                    TextPager.drawPagedText(Game.graphics, speakerText, 15597476, portraitLeft ? 200 : 235, 255, textWidth, textHeight);
                } else {
                    drawPortrait(UiManager.uiImages[80], 640 - UiManager.uiImages[80].a.getWidth(), 215, true);
                    TextPager.drawPagedText(Game.graphics, speakerText, 15597476, 640 - UiManager.uiImages[80].a.getWidth() + 46, 265, UiManager.uiImages[80].a.getWidth() - 92, textHeight);
                }
            } else {
                // Black-screen lines clear the screen to color 0, centre the text in the middle
                // band, and put SpriteTable.texts[166] at the bottom.
                Effects.fillScreenColor(Game.graphics, 0);
                TextPager.drawPagedText(Game.graphics, speakerText, 16777215, 640 - textWidth >> 1, (128 - textHeight >> 1) + 128, textWidth, textHeight);
                Effects.drawText(Game.graphics, SpriteTable.texts[166], 15597476, 640 - BitmapFont.stringWidth(SpriteTable.texts[166]) >> 1, 384 - BitmapFont.lineHeight, 20);
            }
            if (Game.inDialog) {
                // Waits for a key or a tap: advance() shows the rest of the page, then the next page,
                // and after the last one the next line comes. Input timers are reset every frame.
                if (Game.isAnyKeyPressed() && TextPager.advance()) {
                    nextLine();
                }
                Game.setInputTimers(0);
            }
        }
    }

    final void startFlash() {
        flashFrame = 0;
    }

    /**
     * Runs four frames after startFlash: flashImages[0] twice, then flashImages[1] twice, then
     * back to idle at -1.
     */
    final void drawFlash() {
        if (flashFrame >= 0) {
            if (flashFrame < 4) {
                Effects.drawImage(Game.graphics, Game.flashImages[flashFrame / 2], 0, 0);
                flashFrame++;
            } else {
                flashFrame = -1;
            }
        }
    }

    /**
     * Fills the screen for the tint and for a blink, and returns true while either is active. A
     * blink of 3 shows counts 3, 2 and 1 as colors 0, then 16711680, then 16777215.
     */
    final boolean drawTint() {
        boolean active = true;
        if (tintType >= 0) {
            switch (tintType) {
                case 12:
                    Effects.fillScreenColor(Game.graphics, 0);
                    break;
                case 13:
                    Effects.fillScreenColor(Game.graphics, 16711680);
                    break;
                case 14:
                    Effects.fillScreenColor(Game.graphics, 16777215);
                    break;
                default:
                    tintType = -1;
                    break;
            }
        }
        if (blinkCounter > 0) {
            switch (blinkCounter % 4) {
                case 0:
                case 3:
                    Effects.fillScreenColor(Game.graphics, 0);
                    break;
                case 1:
                    Effects.fillScreenColor(Game.graphics, 16777215);
                    break;
                case 2:
                    Effects.fillScreenColor(Game.graphics, 16711680);
                    break;
                default:
                    break;
            }
            blinkCounter--;
        } else if (tintType < 0) {
            active = false;
        }
        return active;
    }

    /**
     * Starts a three-frame blink unless one is already running.
     */
    final void startBlink() {
        if (blinkCounter == 0) {
            blinkCounter = 3;
        }
    }

    final boolean isScreenEffectActive() {
        return blinkCounter != 0 || isTintActive();
    }

    final boolean isTintActive() {
        return tintType >= 0;
    }

    /**
     * Clears every screen effect and owner at once: lock, quake and shake counters, vibration,
     * tint, blink and flash. startQuake(0, 0) then finds the counters at zero and sets quakePower
     * to 0.
     */
    final void resetEffects() {
        lockOwner = -1;
        Game.quakeX = Game.quakeY = Game.shakeCountX = Game.shakeCountY = 0;
        startQuake(0, 0);
        Vibrator.stop();
        vibrateOwner = -1;
        tintType = -1;
        tintOwner = -1;
        blinkCounter = 0;
        flashFrame = -1;
    }

    /**
     * Draws the mark digits over markActor: each non-zero digit comes from sheet 17 at frame
     * (digit - 1) * 2 and switches to the next frame every 3 draws. While a guide step is set, its
     * check runs on each draw. A finished step gets 99 in column 7 and the mark is hidden, while
     * an unfinished one queues its hint when Game.hintFlag is set.
     */
    final void drawMark() {
        if (markVisible) {
            int markX = Game.actorList[markActor].x;
            int cameraX = Game.cameraX;
            int markY = Game.actorList[markActor].y;
            int cameraY = Game.cameraY;
            for (int i = 0; i < markDigits.length; i++) {
                int digit = markDigits[i];
                if (digit > 0) {
                    if (markActor == Game.playerIndex) {
                        switch (markDigits[i]) {
                            case 1:
                                {
                                    int[] frames = Game.actorList[followActor].frames;
                                    break;
                                }
                            case 3:
                                {
                                    int[] frames = Game.actorList[followActor].frames;
                                    int[] framesAgain = Game.actorList[followActor].frames;
                                    break;
                                }
                            case 4:
                                {
                                    int[] frames = Game.actorList[followActor].frames;
                                    int[] framesAgain = Game.actorList[followActor].frames;
                                    break;
                                }
                            default:
                                {
                                    int[] frames = Game.actorList[followActor].frames;
                                    break;
                                }
                        }
                    } else {
                        int[] frames = Game.actorList[markActor].frames;
                    }
                    if (markFrame % 6 < 3) {
                        digit--;
                        drawUiSprite(17, digit * 2);
                    } else {
                        digit--;
                        drawUiSprite(17, digit * 2 + 1);
                    }
                }
            }
            markFrame++;
            // The !messageVisible test stops the hint from being queued again each frame until the
            // player dismisses it.
            if (Game.guideActive && guideIndex != -1 && !this.messageVisible) {
                String hint = "";
                switch (Game.guideSteps[guideIndex][2]) {
                    case 1:
                        if (Game.guideMoveDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[3];
                        break;
                    case 2:
                        if (Game.guideJumpDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[4];
                        break;
                    case 3:
                        if (Game.guideAttackDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[5];
                        break;
                    case 4:
                        if (Game.guideSkillDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[6];
                        break;
                    case 5:
                        if (Game.guideItemDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[7];
                        break;
                    case 6:
                        if (Game.guideSwitchDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[15];
                        break;
                    case 7:
                        if (Game.guideComboDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[17];
                        break;
                    case 8:
                        if (Game.guideRageDone()) {
                            Game.guideSteps[guideIndex][7] = 99;
                            showMark(-1, -1);
                            guideIndex = -1;
                            return;
                        }
                        hint = SpriteTable.guideTexts()[8];
                        break;
                    default:
                        break;
                }
                if (Game.hintFlag != 0) {
                    addMessage(new StringBuilder(String.valueOf(SpriteTable.texts[82])).append(hint).toString());
                    Game.setInputTimers(0);
                }
            }
        }
    }

    /**
     * Draws debug text when GameState.debugMode is set. In play state 7, outside the town and with
     * no dialog or message, it draws the hero's HP and MP bars and level, and, for targetHudTimer
     * frames, the target's head, HP bar and count.
     */
    final void drawHud() {
        if (Game.guideShown && !Game.guidePaused || !Game.guideActive) {
            if (GameState.debugMode) {
                Effects.drawText(Game.graphics, new StringBuilder(String.valueOf(GameState.stageNumber)).append("(\u5173)").toString(), 16711680, 640, 16,
                        24);
                Effects.drawText(Game.graphics, new StringBuilder(String.valueOf(Game.actorList[Game.playerIndex].x >> 8)).append("(X)").toString(), 16711680,
                        640, 32, 24);
                Effects.drawText(Game.graphics, new StringBuilder(String.valueOf(Game.actorList[Game.playerIndex].y >> 8)).append("(Y)").toString(), 16711680,
                        640, 48, 24);
            }
            if (!dialogActive && !messageVisible && Game.state == 7 && !Game.hudHidden && Game.mapId != GameState.townMapId) {
                int hero = GameState.heroIndex;
                // Bars are cut to the image width times the ratio: a 200-pixel bar at 50 of 100 HP
                // shows 100 pixels.
                int hpWidth = UiManager.uiImages[14].a.getWidth() * GameState.hp(hero) / GameState.maxHp(hero);
                Effects.drawImage(Game.graphics, UiManager.uiImages[11], -5, -10);
                Effects.drawImageAtOffset(Game.graphics, UiManager.uiImages[14], 105, 13, hpWidth, UiManager.uiImages[14].a.getHeight(), 0, 0);
                int mpWidth = UiManager.uiImages[15].a.getWidth() * GameState.mp(hero) / GameState.maxMp(hero);
                Effects.drawImageAtOffset(Game.graphics, UiManager.uiImages[15], 97, 34, mpWidth, UiManager.uiImages[15].a.getHeight(), 0, 0);
                // Centres one or two 12-pixel digits in 44 pixels, giving x 16 or 10, plus 6.
                int levelX = 44 - (GameState.level(hero) >= 10 ? 2 : 1) * 12 >> 1;
                Effects.drawNumber(Game.graphics, UiManager.uiImages[31], GameState.level(hero), levelX + 6, 52, 16, 20, 0, -1, 12);
                if (targetHudTimer > 0) {
                    int width = UiManager.uiImages[16].a.getWidth();
                    int height = UiManager.uiImages[16].a.getHeight();
                    int hpBar = UiManager.uiImages[16].a.getWidth() * targetActor.hp / targetActor.maxHp;
                    int shownBar = UiManager.uiImages[16].a.getWidth() * targetActor.shownHp / targetActor.maxHp;
                    Effects.resetClip(Game.graphics);
                    int headWidth = UiManager.uiImages[headImageFor(targetActor.type)].a.getWidth();
                    UiManager.uiImages[headImageFor(targetActor.type)].a.getHeight();
                    Effects.drawImage(Game.graphics, UiManager.uiImages[headImageFor(targetActor.type)], 355 - headWidth, 11);
                    if (targetActor.hp <= 0) {
                        // A dead target's frame blinks every other frame, on a counter that wraps
                        // after 20.
                        if (targetBlinkTimer % 2 == 0) {
                            Effects.drawImage(Game.graphics, UiManager.uiImages[13], 358, 10);
                        }
                        targetBlinkTimer++;
                        if (targetBlinkTimer > 20) {
                            targetBlinkTimer = 0;
                        }
                    } else {
                        Effects.drawImage(Game.graphics, UiManager.uiImages[13], 358, 10);
                        if (targetActor.segmented) {
                            int segments;
                            if (Game.mapId != 205 && Game.mapId != 209) {
                                segments = 3;
                            } else {
                                segments = 2;
                            }
                            Image[] bars = {UiManager.uiImages[44], UiManager.uiImages[16], UiManager.uiImages[51]};
                            // Segmented bars split max HP into 3 parts, or into 2 on maps 205 and
                            // 209. With 300 max HP in 3 parts and 250 HP, barIndex is 2 and the
                            // rest is 50, so the full part below uses bars[1] and the current part
                            // uses bars[2] at half width. Full HP gives barIndex 3, which is
                            // lowered to 2. The count drawn is 250 * 3 / 300 + 1 = 3.
                            int hpRest = targetActor.hp % (targetActor.maxHp / segments);
                            int shownRest = targetActor.shownHp % (targetActor.maxHp / segments);
                            int barIndex = targetActor.hp / (targetActor.maxHp / segments);
                            if (barIndex >= 3) {
                                barIndex--;
                            }
                            if (barIndex - 1 >= 0) {
                                Effects.drawImageAtOffset(Game.graphics, bars[barIndex - 1], 367, 20, width, height, 0, 0);
                            }
                            Effects.drawImageAtOffset(Game.graphics, UiManager.uiImages[45], 367, 20, shownRest * width / (targetActor.maxHp / segments), height, 0, 0);
                            Effects.drawImageAtOffset(Game.graphics, bars[barIndex], 367, 20, hpRest * width / (targetActor.maxHp / segments), height, 0, 0);
                            if (targetActor.hp * segments / targetActor.maxHp > 0) {
                                Effects.drawImageAtOffset(Game.graphics, UiManager.uiImages[10], width + 319, 45, 19, 23, 266, 0);
                                Effects.drawNumber(Game.graphics, UiManager.uiImages[10], targetActor.hp * segments / targetActor.maxHp + 1, width + 335, 45, 19, 23, 0, -1, 16);
                            }
                        } else {
                            Effects.drawImageAtOffset(Game.graphics, UiManager.uiImages[45], 367, 20, shownBar, height, 0, 0);
                            Effects.drawImageAtOffset(Game.graphics, UiManager.uiImages[44], 367, 20, hpBar, height, 0, 0);
                        }
                    }
                    // The trailing bar drains a tenth of the gap per frame, at least 5, and stops
                    // at hp: a gap of 37 drops by 3, and a gap of 8 drops by 5 and is clamped.
                    if (targetActor.shownHp > targetActor.hp) {
                        targetActor.shownHp -= (targetActor.shownHp - targetActor.hp) / 10 == 0 ? 5 : (targetActor.shownHp - targetActor.hp) / 10;
                        if (targetActor.shownHp <= targetActor.hp) {
                            targetActor.shownHp = targetActor.hp;
                        }
                    }
                    // When the timer runs out the target is cleared, so trackTarget has to be
                    // called again to show it.
                    targetHudTimer--;
                    if (targetHudTimer <= 0) {
                        clearTarget();
                    }
                    targetUpdated = false;
                }
            }
        }
    }

    final void clearTarget() {
        targetActor = null;
        targetHudTimer = 0;
        targetBlinkTimer = 0;
        targetUpdated = false;
    }

    /**
     * When a fade is running and Effects.updateEffect reports that it has finished, mode 1 leaves
     * an overlay of color 0, and the mode goes back to 0.
     */
    final void updateFade() {
        if (fadeMode != 0 && !Effects.updateEffect(Game.graphics)) {
            switch (fadeMode) {
                case 1:
                    showOverlay(0);
                    break;
                default:
                    break;
            }
            fadeMode = 0;
        }
    }

    final void hideOverlay() {
        overlayVisible = false;
    }

    /**
     * A new story script was loaded. guideIndex is a row of the previous script table, so that
     * guide step and its mark are dropped.
     */
    final void beginScript() {
        showMark(-1, -1);
        guideIndex = -1;
    }

    // Script command 4 closes the confirm box that command 3 opened with showPrompt.
    final void closeDialogBox(int id) {
        if (promptId == id) {
            promptVisible = false;
        }
    }

    final void resetMenuState() {
        resetCursor();
        resetScroll();
    }

    /**
     * Forwards to Game.setInputTimers; drawMessages passes 1 and the boxes above pass 0.
     */
    final void setInputTimers(int ticks) {
        Game.setInputTimers(ticks);
    }

    /**
     * Opens the option box of the given id with the cursor on option first.
     */
    final void showChoice(int id, int first) {
        showOptions(id);
        choice = first;
    }

    // 49184 is the confirm key set the boxes above test.
    final boolean isOkHeld() {
        return Game.isKeyPressed(49184);
    }

    final boolean isKeyPressed(int keys) {
        return Game.isKeyPressed(keys);
    }
}
