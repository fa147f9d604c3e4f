/*
 * Tracks quests stored six ints per task in taskData. activateTask moves a task to state 2 (type 2
 * tasks go straight to 3). checkTasks moves an active task to 3 once its goals are met, and
 * completeTask sets 4, unlocks follow-up tasks at 1 and pays rewards. Type 1 goals are item counts
 * read from findResData pairs. Type 3 goals are kills: onEnemyKilled decrements killTargetData
 * while killEnemyData supplies the totals shown. Progress text scrolls upward through ten popup
 * slots that addPopup fills and drawPopups advances each frame.
 */
package game.ui;

import app.core.BitmapFont;
import app.core.Effects;
import app.core.ResourceLoader;

public final class TaskManager {

    /**
     * Slot 0 holds the state, 1 the type, 4 the reward item and 5 the reward gold; the task count
     * is length / 6.
     */
    static int[] taskData;               // 任务数据，每个任务 6 项
    /**
     * Pairs of enemy id and total count, read only for progress text.
     */
    static short[][] killEnemyData;
    /**
     * Pairs of enemy id and remaining count; onEnemyKilled lowers the remaining counts.
     */
    static short[][] killTargetData;

    /**
     * Per task, the follow-up task ids set to state 1 on completion; negative ids are skipped.
     */
    private static int[][] taskNewLife;
    /**
     * Pairs of item id and amount, handed to GameState.grantItem on completion.
     */
    private static short[][] awardResData;
    /**
     * Pairs of item id and required count for type 1 tasks.
     */
    private static short[][] findResData;

    /**
     * The slot of the most recent popup, used to space the next one.
     */
    static int lastSlot;
    static int[][] taskSlots = new int[10][2];  // 每行：[是否显示, y 坐标]
    static String[] popupTexts = new String[10];

    static int getState(int taskId) {
        return taskData[taskId * 6];
    }

    static void loadTaskFiles() {
        taskNewLife = ResourceLoader.loadJaggedIntArray("/data/TaskNewLife.bin");
        awardResData = ResourceLoader.loadJaggedShortArray("/data/TaskAwardRes.bin");
        findResData = ResourceLoader.loadJaggedShortArray("/data/TaskFindRes.bin");
    }

    /**
     * Messages and the scene change happen before the new state is stored. So in case 2
     * getState(0) still reads the old value when task 0 itself is the one being set.
     */
    static void setState(int taskId, int nextStatus) {
        switch (nextStatus) {
            case 2:
                Game.screen.addMessage(SpriteTable.texts[132] + getNameText(taskId));
                if (getState(0) == 2) {
                    Game.screen.clearNotice();
                    Game.screen.showNotice(SpriteTable.texts[159], -1);
                }
                break;
            case 3:
                // Type 2 tasks show the start message again on reaching 3, since activateTask
                // moves them there directly.
                if (getType(taskId) != 2) {
                    Game.screen.addMessage(getNameText(taskId) + SpriteTable.texts[133]);
                } else {
                    Game.screen.addMessage(SpriteTable.texts[132] + getNameText(taskId));
                }
                break;
            case 4:
                GameState.openScene(5);
                break;
            default:
                break;
        }
        taskData[taskId * 6] = nextStatus;
    }

    // 新提示从底部出现，与上一条保持至少一行间距
    private static void addPopup(String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < taskSlots.length; i++) {
            if (taskSlots[i][0] == 0) {
                popupTexts[i] = text;
                taskSlots[i][0] = 1;
                taskSlots[i][1] = 384;
                if (384 - taskSlots[lastSlot][1] <= BitmapFont.lineHeight + 4) {
                    taskSlots[i][1] = 384 + (BitmapFont.lineHeight + 4) - ((384 - taskSlots[lastSlot][1]));
                }
                lastSlot = i;
                return;
            }
        }
    }

    private static int getTargetId(int taskId, int index) {
        // Indexes past the last pair give -1.
        if (index >= getTargetLength(taskId)) {
            return -1;
        }
        return findResData[taskId][index*2];
    }

    static void loadKillData() {
        taskData = ResourceLoader.loadIntArray("/data/TaskData.bin");
        killEnemyData = ResourceLoader.loadJaggedShortArray("/data/KillEnemy.bin");
        killTargetData = ResourceLoader.loadJaggedShortArray("/data/KillEnemy.bin");
    }

    /**
     * Only tasks in state 2 with type 3 are scanned. Every pair matching the id is decremented and
     * gets a popup, so a task can reach state 3 inside this loop through decrementCount.
     */
    static void onEnemyKilled(int signatureId) {
        GameState.log("死亡身份：" + signatureId);
        for (int taskId = 0; taskId < taskData.length / 6; ++taskId) {
            if (getState(taskId) != 2 || getType(taskId) != 3) {
                continue;
            }
            GameState.log("任务ID：" + taskId);
            for (int i = 0; i < getKillLength(taskId); ++i) {
                GameState.log("任务击杀身份=" + getKillId(taskId, i));
                if (getKillId(taskId, i) != signatureId) {
                    continue;
                }
                decrementCount(taskId, i);
                addPopup(buildDescription(taskId, signatureId));
            }
        }
    }

    private static int getTargetCount(int taskId, int index) {
        if (index >= getTargetLength(taskId)) {
            return -1;
        }
        return findResData[taskId][index*2+1];
    }

    /**
     * A labelled continue skips a task as soon as one goal is unmet. A task with no goal pairs has
     * nothing to fail and moves straight to 3. Types other than 1 and 3 are never moved here.
     */
    static void checkTasks() {
        tasks:
        for (int taskId = 0; taskId < taskData.length / 6; ++taskId) {
            if (getState(taskId) != 2) {
                continue;
            }
            switch (getType(taskId)) {
                case 1: {
                    for (int i = 0; i < getTargetLength(taskId); ++i) {
                        if (GameState.getCount(getTargetId(taskId, i)) >= getTargetCount(taskId, i)) {
                            continue;
                        }
                        continue tasks;
                    }
                    setState(taskId, 3);
                    break;
                }
                case 3: {
                    for (int i = 0; i < getKillLength(taskId); ++i) {
                        if (getRemaining(taskId, i) <= 0) {
                            continue;
                        }
                        continue tasks;
                    }
                    setState(taskId, 3);
                    break;
                }
            }
        }
    }

    static String[] getDescriptions(int taskId) {
        return SpriteTable.taskTexts[taskId][4];
    }

    private static int getKillId(int taskId, int index) {
        if (index >= getKillLength(taskId)) {
            return -1;
        }
        return killTargetData[taskId][index*2];
    }

    static void drawPopups() {
        for (int i = 0; i < taskSlots.length; ++i) {
            if (taskSlots[i][0] != 1) {
                continue;
            }
            // Each visible popup is clipped to a 60-unit band across the bottom of the 640 by 384
            // area.
            Effects.clipTo(Game.canvas, 0, 384 - 60, 640, 60);
            Effects.drawTextCentered(Game.canvas, popupTexts[i], 16777215, 640, taskSlots[i][1], 24);
            // Each popup rises 2 units per frame and frees its slot once it is more than one line
            // plus 4 above the top. Example: with lineHeight 20, a popup starting at 384 frees its
            // slot after 205 frames, at -26.
            taskSlots[i][1] -= 2;
            if (taskSlots[i][1] >= -(BitmapFont.lineHeight + 4)) {
                continue;
            }
            taskSlots[i][0] = 0;
        }
    }

    static String[] getTitles(int taskId) {
        return SpriteTable.taskTexts[taskId][1];
    }

    private static int getKillCount(int taskId, int index) {
        if (index >= getKillLength(taskId)) {
            return -1;
        }
        return killEnemyData[taskId][index*2+1];
    }

    /**
     * A type 1 task is checked right after activation, since the needed items may already be held.
     */
    static void activateTask(int taskId) {
        switch (getType(taskId)) {
            case 1: {
                setState(taskId, 2);
                checkTasks();
                break;
            }
            case 2: {
                setState(taskId, 3);
                break;
            }
            default: {
                setState(taskId, 2);
            }
        }
    }

    private static int getRemaining(int taskId, int index) {
        if (index >= getKillLength(taskId)) {
            return -1;
        }
        return killTargetData[taskId][index*2+1];
    }

    static String[] getRewards(int taskId) {
        return SpriteTable.taskTexts[taskId][3];
    }

    /**
     * Order: mark the task done, unlock follow-ups, apply the type 1 item counts, recheck other
     * ready tasks, then pay gold, the reward item and the award list.
     */
    static void completeTask(int taskId) {
        setState(taskId, 4);
        for (int i = 0; i < taskNewLife[taskId].length; ++i) {
            int nextTaskId = i >= taskNewLife[taskId].length ? -1 : taskNewLife[taskId][i];
            if (nextTaskId >= 0) {
                setState(nextTaskId, 1);
            }
        }
        switch (getType(taskId)) {
            case 1: {
                for (int i = 0; i < getTargetLength(taskId); ++i) {
                    // Each goal pair is passed to GameState.addCount. After that, every type 1
                    // task in state 3 is re-tested and goes back to 2 if any goal is no longer
                    // met; the inner break stops at the first failure.
                    GameState.addCount(getTargetId(taskId, i), getTargetCount(taskId, i));
                }
                for (int taskId2 = 0; taskId2 < taskData.length / 6; ++taskId2) {
                    if (getState(taskId2) != 3) {
                        continue;
                    }
                    switch (getType(taskId2)) {
                        case 1: {
                            for (int i = 0; i < getTargetLength(taskId2); ++i) {
                                if (GameState.getCount(getTargetId(taskId2, i)) >= getTargetCount(taskId2, i)) {
                                    continue;
                                }
                                setState(taskId2, 2);
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
        int rewardGold = taskData[taskId * 6 + 5];
        if (rewardGold > 0) {
            GameState.addGold(rewardGold);
            // Only a positive gold reward is paid and announced.
            Game.screen.addMessage(SpriteTable.texts[77] + rewardGold + "金币");
        }
        int rewardItem = taskData[taskId * 6 + 4];
        if (rewardItem > 0) {
            GameState.addItem(rewardItem, 1);
        }
        grantAwards(taskId);
    }
    
    /**
     * The remaining count is clamped at 0 so extra kills do not go negative, and the tasks are
     * re-checked right away.
     */
    private static void decrementCount(int taskId, int index) {
        killTargetData[taskId][index*2+1]--;
        if (killTargetData[taskId][index*2+1] < 0) {
            killTargetData[taskId][index*2+1] = 0;
        }
        checkTasks();
    }

    private static int getType(int taskId) {
        return taskData[taskId * 6 + 1];
    }

    /**
     * Builds the name, symbol 13, kills done, symbol 14 and the total, where done is total minus
     * remaining. Example: a total of 5 with 3 remaining shows 2 and 5. Returns null when no pair
     * matches, and addPopup ignores that.
     */
    private static String buildDescription(int taskId, int signatureId) {
        String description = null;
        for (int i = 0; i < getKillLength(taskId); ++i) {
            if (getKillId(taskId, i) == signatureId) {
                description = SpriteTable.npcNames[getKillId(taskId, i)] + SpriteTable.symbols[13]
                        + (getKillCount(taskId, i) - getRemaining(taskId, i)) + SpriteTable.symbols[14] + getKillCount(taskId, i);
                break;
            }
        }
        return description;
    }

    private static int getAwardCount(int taskId) {
        return awardResData[taskId].length / 2;
    }

    /**
     * Awards are read as item and amount pairs, one grant per pair.
     */
    private static void grantAwards(int taskId) {
        for (int awardCount = getAwardCount(taskId), i = 0; i < awardCount; ++i) {
            GameState.grantItem(i >= getAwardCount(taskId) ? -1 : awardResData[taskId][i*2], i >= getAwardCount(taskId) ? -1 : awardResData[taskId][i*2+1]);
        }
    }

    /**
     * Counts pairs, so a trailing odd entry is ignored.
     */
    private static int getTargetLength(int taskId) {
        return findResData[taskId].length / 2;
    }

    private static int getKillLength(int taskId) {
        return killTargetData[taskId].length / 2;
    }
    
    /**
     * Task texts are indexed by part: [0] holds the name, [1] the titles, [3] the rewards and [4]
     * the descriptions.
     */
    private static String getNameText(int taskId) {
        return SpriteTable.taskTexts[taskId][0][0];
    }
}
