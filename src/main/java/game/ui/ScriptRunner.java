/*
 * Runs story scripts stored as integer tables: each row is a command whose code is in column 0,
 * its arguments in columns 1 to 5, the block length in column 6 and its status in column 7. Rows
 * are grouped into blocks whose length is read from column 6 of the block's first row. runScript
 * is called repeatedly; it starts each row of the current block that has not started, then polls
 * the rows that are waiting, and moves Game.scriptPoint to the next block only after a call in
 * which no row was left unfinished. loadStory installs a table and sets the running flags, and
 * resetScript clears them at the end of the table. loadSceneData builds the shared Game.sceneData
 * buffer and the index ranges that createActor and newFlash search for free actor slots, where
 * flags[3] marks a slot as in use.
 */
package game.ui;

import app.core.Effects;
import app.core.ResourceLoader;
import app.core.TextPager;
import app.core.TileMap;
import com.wanfeng.kjysblzs.Demo;

public final class ScriptRunner {
    /**
     * Block indexes into Game.sceneData set by loadSceneData. Each one is a short offset divided
     * by Game.blockSize, and end values are exclusive.
     */
    int tableStart;
    int sceneEnd;
    int mapStart;
    int mapEnd;
    /**
     * First and one-past-last actor index searched for a free slot by createActor and newFlash.
     * Both are derived from the built-in 396-short segment's position in Game.sceneData.
     */
    int actorStart;
    int actorEnd;
    /**
     * Set by loadSceneData to the same value as actorEnd.
     */
    int ssStart;
    /**
     * Six indexes starting two past actorEnd, with helperIcons continuing straight after them.
     * Example: actorEnd 69 gives helperSlots 71 to 76 and helperIcons 77 to 82.
     */
    int[] helperSlots;
    int[] helperIcons;
    /**
     * Length of the date data. It is written only when that file loads, so a missing file keeps
     * the previous value.
     */
    int scriptDataLength;
    int counter = 0;
    boolean loaded = false;
    /**
     * Reset to 0 each time loadSceneData runs.
     */
    int frame;
    // Set by a behavior 16 trigger actor, with its args[0] as the target.
    boolean pendingJump;
    int pendingJumpTarget;

    /**
     * Both helper arrays are sized once here at six entries; loadSceneData only refills them and
     * never resizes them.
     */
    public ScriptRunner() {
        this.helperSlots = new int[6];
        this.helperIcons = new int[6];
    }

    /**
     * Drops the table and sets scriptRunning false, so runScript returns at once until loadStory
     * installs a new table. runScript calls this when scriptPoint moves past the last row.
     */
    static void resetScript() {
        Game.scriptTable = null;
        Game.scriptPoint = 0;
        Game.scriptRunning = false;
        Game.scriptWaiting = false;
        Game.scriptDone = true;
        System.gc();
    }

    /**
     * Resets the scene first, then wraps only the first string of the dialog text file to a width
     * of 620 and switches to mode 16.
     */
    static void loadDialog(final int dalogIndex) {
        Game.resetScene();
        final String[] array = ResourceLoader.loadStringArray("/dalog_data/" + dalogIndex + ".t");
        Game.screen.creditLines = TextPager.wrapText(array[0], 620);
        Game.mode = 16;
    }

    /**
     * In mode 7 the story loads only while the key flag is positive; otherwise the call does
     * nothing. A successful load restarts at row 0, and screen.beginScript is called after the
     * flags are set.
     */
    static void loadStory(final String s) {
        if (Game.mode != 7 || GameState.getFlag(GameState.keyFlag) > 0) {
            final int[][] table = ResourceLoader.loadIntMatrix("/story_data/" + s + ".bin");
            // A missing file leaves the table, scriptPoint and the running flags as they were.
            if (table == null) {
                return;
            }
            Game.scriptTable = table;
            Game.scriptDone = false;
            Game.scriptPoint = 0;
            Game.scriptRunning = true;
            Game.screen.beginScript();
        }
    }

    /**
     * Loads the tile map, then puts the camera at the origin and resets the scroll limits, so
     * neither carries over from the previous map. Example: scene 7 becomes "/scene/007.map", while
     * 1234 is used as it stands.
     */
    static void loadScene(final int currentScene) {
        String str;
        // scene files are named with a three-digit, zero-padded number
        for (str = String.valueOf(currentScene); str.length() < 3; str = "0" + str) {}
        TileMap.load("/scene/" + str + ".map");
        Game.cameraX = 0;
        Game.cameraY = 0;
        SceneCamera.resetScrollLimits();
    }

    /**
     * A scene id of 0 or less is only logged. Entering the boss scene from any scene other than
     * bossSceneId first calls exitScene. A valid target clears the UI and sets mode 2.
     */
    static void passGate(final int sceneId, final int entryPoint) {
        GameState.log("pass gate to " + sceneId + "--" + entryPoint);
        if (sceneId > 0) {
            if (sceneId == GameState.bossScene && Game.sceneId != GameState.bossSceneId) {
                Game.exitScene();
            }
            Game.entryPoint = entryPoint;
            Game.sceneId = sceneId;
            // The entry index restarts at 0 for every gate pass.
            Game.entryIndex = 0;
            if (GameState.resetOnPass) {
                GameState.resetTimers(0);
            }
            UiManager.clearUI();
            Game.mode = 2;
        }
    }

    /**
     * Linear search from actorStart up to actorEnd for the first slot whose in-use flag (flags[3])
     * is false. That slot gets a new Actor and EffectPool but keeps its slot number, which also
     * becomes its id. The method returns the index, or -1 when every slot is in use; the log then
     * shows n3 equal to actorEnd.
     */
    private int createActor(final int type, final int state, final int x, final int y) {
        int n3;
        for (n3 = this.actorStart; n3 < this.actorEnd; ++n3) {
            if (!Game.actors[n3].flags[3]) {
                final int slot = Game.actors[n3].slot;
                Game.actors[n3] = new Actor();
                Game.actors[n3].fx = new EffectPool();
                Game.actors[n3].slot = slot;
                Game.actors[n3].id = slot;
                Game.actors[n3].flags[0] = false;
                Game.actors[n3].flags[1] = false;
                Game.actors[n3].flags[2] = true;
                Game.actors[n3].flags[3] = true;
                // Pixel coordinates become fixed point by a shift of 8, so x 100 is stored as
                // 25600.
                Game.actors[n3].x = x << 8;
                Game.actors[n3].y = y << 8;
                Game.actors[n3].active = false;
                // Created actors always get layer 200, while initActor and newFlash take the layer
                // from the caller.
                Game.actors[n3].layer = 200;
                Game.actors[n3].setType(type, state);
                GameState.log("creat ID=(" + n3 + ")Actor-----Began=" + this.actorStart);
                return n3;
            }
        }
        GameState.log("out of creat ID=(" + n3 + ")Actor! so All Actor useing.");
        return -1;
    }

    final int spawnActor(final int sourceIndex, final int state) {
        // Negative arguments return -1 before actor sourceIndex is read. Otherwise a type-1 actor
        // is created at actor sourceIndex's pixel position, 42 pixels higher (smaller y).
        if (sourceIndex < 0 || state < 0) {
            return -1;
        }
        final Actor actor = Game.actors[sourceIndex];
        // Position is shifted back to pixels because createActor shifts it again. Example: y 25600
        // becomes 100 pixels, then 58, and is stored as 14848.
        return this.createActor(1, state, actor.x >> 8, (actor.y >> 8) - 42);
    }

    final int initActor(final int n, final int state, final int x, final int layer) {
        // Slot n is overwritten without checking flags[3]. y is always 140 pixels and the type is
        // always 16, with state passed as the second setType argument.
        final int y = 140 << 8;
        // The existing Actor object is kept rather than replaced. x arrives in pixels and is
        // shifted, while y is already fixed point (140 << 8 = 35840).
        Game.actors[n].flags[0] = false;
        Game.actors[n].flags[1] = false;
        Game.actors[n].flags[2] = true;
        Game.actors[n].flags[3] = true;
        Game.actors[n].x = x << 8;
        Game.actors[n].y = y;
        Game.actors[n].active = false;
        // The layer comes from the caller, unlike createActor's fixed 200.
        Game.actors[n].layer = layer;
        Game.actors[n].setType(16, state);
        GameState.log("creat ID=(" + n + ")Actor-----Began=" + this.actorStart);
        return n;
    }

    /**
     * The search runs from Game.scriptRunner.actorStart up to this runner's actorEnd. A free slot
     * is reused through reset() rather than replaced, and x and y are stored exactly as passed, so
     * the caller supplies fixed-point values. The state is always 0, and the result is -1 when no
     * slot is free.
     */
    final int newFlash(final int type, final int x, final int y, final int layer) {
        int n2 = Game.scriptRunner.actorStart;
        while (n2 < this.actorEnd) {
            if (!Game.actors[n2].flags[3]) {
                Game.actors[n2].reset();
                Game.actors[n2].flags[0] = false;
                Game.actors[n2].flags[1] = false;
                Game.actors[n2].flags[2] = true;
                Game.actors[n2].flags[3] = true;
                Game.actors[n2].x = x;
                Game.actors[n2].y = y;
                Game.actors[n2].layer = layer;
                Game.actors[n2].setType(type, 0);
                GameState.log("NewFlash() ID=(" + n2 + ") type=" + type + " state=" + 0 + "-----Began=" + this.actorStart);
                return n2;
            }
            ++n2;
        }
        GameState.log("Err:NewFlash() out of creat ID=(" + n2 + ")Actor! so All Actor useing.");
        return -1;
    }

    // Column 7 of a script row holds its status: 0 = not started, 1 = waiting, 99 = finished.
    final void runScript() {
        // While no script is running the table is not touched, so calls before loadStory or after
        // resetScript do nothing.
        if (!Game.scriptRunning) {
            return;
        }
        // Only the first row's column 6 sets the block size. Example: scriptPoint 4 with length 3
        // processes rows 4, 5 and 6.
        final int blockLength = Game.scriptTable[Game.scriptPoint][6];
        GameState.log("ScriptPoint = " + Game.scriptPoint);
        int i = Game.scriptPoint;
        // Starts at 1 and is cleared by any row whose status was below 99 when the start step
        // ended.
        int blockDone = 1;
        while (i < Game.scriptPoint + blockLength) {
            GameState.log("ScriptType = " + Game.scriptTable[i][0]);
            // Only rows with status 0 run their start action; rows already waiting or finished
            // skip straight to the check below.
            if (Game.scriptTable[i][7] == 0) {
                switch (Game.scriptTable[i][0]) {
                    case 1: {
                        loadDialog(Game.scriptTable[i][1]);
                        // The dialog value is stored after loadDialog returns, which is after
                        // loadDialog has reset the scene.
                        Game.dialogValue = Game.scriptTable[i][2];
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 2: {
                        passGate(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 3: {
                        Game.screen.showPrompt(Game.scriptTable[i][1]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 4: {
                        Game.screen.closeDialogBox(Game.scriptTable[i][1]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 5: {
                        Game.screen.startDialog(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 6: {
                        // Column 1 is the actor and column 2 the state. Column 3 equal to 0 calls
                        // markRemoved(false). Column 4 is a new type, or a negative value to keep
                        // the type and change only facing and state.
                        final int n3 = Game.scriptTable[i][1];
                        final int n4 = Game.scriptTable[i][2];
                        final boolean b = Game.scriptTable[i][3] == 0;
                        final int n5 = Game.scriptTable[i][4];
                        if (Game.actors[n3] != null && Game.actors[n3].flags[3]) {
                            if (n5 < 0) {
                                Game.actors[n3].setFacingAndState(n4);
                            }
                            else {
                                Game.actors[n3].setType(n5, n4);
                            }
                            if (b) {
                                Game.actors[n3].markRemoved(false);
                            }
                            // The row index is stored only when the actor exists and is in use;
                            // the row is set to waiting either way.
                            Game.actors[n3].scriptIndex = i;
                        }
                        // Commands 6, 7, 8, 17, 38 and 50 are set to waiting and have no case in
                        // the check below. The actor keeps this row index in scriptIndex, and this
                        // method never sets these rows to 99 itself.
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 7: {
                        // Column 1 is the actor, column 2 the target x, column 3 a speed in pixels
                        // and column 4 the state. Example: speed 3 becomes vx 768 in fixed point.
                        final int n6 = Game.scriptTable[i][1];
                        final int n7 = Game.scriptTable[i][2];
                        final int n8 = Game.scriptTable[i][3];
                        final int n9 = Game.scriptTable[i][4];
                        if (Game.actors[n6] != null && Game.actors[n6].flags[3]) {
                            Game.scriptRunning = true;
                            Game.actors[n6].setFacingAndState(n9);
                            Game.actors[n6].moveTargetX = n7;
                            Game.actors[n6].vx = n8 << 8;
                            Game.actors[n6].scriptIndex = i;
                        }
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 8: {
                        // The same as command 7 on the y axis: the target goes to moveTargetY and
                        // the speed, shifted by 8, to vy.
                        final int n11 = Game.scriptTable[i][1];
                        final int n12 = Game.scriptTable[i][2];
                        final int n13 = Game.scriptTable[i][3];
                        final int n14 = Game.scriptTable[i][4];
                        if (Game.actors[n11] != null && Game.actors[n11].flags[3]) {
                            Game.scriptRunning = true;
                            Game.actors[n11].setFacingAndState(n14);
                            Game.actors[n11].moveTargetY = n12;
                            Game.actors[n11].vy = n13 << 8;
                            Game.actors[n11].scriptIndex = i;
                        }
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 9: {
                        final int n16 = Game.scriptTable[i][1];
                        // Only a column 2 value of exactly 1 passes true to setFacing.
                        final boolean b2 = Game.scriptTable[i][2] == 1;
                        if (Game.actors[n16] != null && Game.actors[n16].flags[3]) {
                            Game.actors[n16].setFacing(b2);
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 10: {
                        final int n17 = Game.scriptTable[i][1];
                        final boolean b3 = Game.scriptTable[i][2] == 1;
                        // Writes the in-use flag directly, without checking its old value. Writing
                        // false makes the slot free for createActor and newFlash to reuse.
                        if (Game.actors[n17] != null) {
                            Game.actors[n17].flags[3] = b3;
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 11: {
                        final int n18 = Game.scriptTable[i][1];
                        // Clears flags 2 and 3, which also frees the slot for the actor searches.
                        if (Game.actors[n18] != null) {
                            Game.actors[n18].flags[2] = false;
                            Game.actors[n18].flags[3] = false;
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 12: {
                        TileMap.disabled = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 13: {
                        final int n19 = Game.scriptTable[i][1];
                        final int n20 = Game.scriptTable[i][2];
                        // A mode of 0 or less leaves the controller mode as it is, and a negative
                        // column 2 leaves selIndex as it is.
                        if (n19 > 0) {
                            Demo.controller.setMode(n19);
                        }
                        if (n20 >= 0) {
                            Game.selIndex = n20;
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 14: {
                        Effects.selectPreset(Game.scriptTable[i][1]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 15: {
                        // When column 5 is 0 or more, the actor in column 1 takes that actor's
                        // fixed-point position unchanged. Otherwise columns 2 and 3 are pixels and
                        // are shifted.
                        if (Game.scriptTable[i][5] >= 0) {
                            final int n21 = Game.scriptTable[i][1];
                            final int n22 = Game.scriptTable[i][5];
                            if (Game.actors[n21] != null && Game.actors[n21].flags[3]) {
                                Game.actors[n21].x = Game.actors[n22].x;
                                Game.actors[n21].y = Game.actors[n22].y;
                            }
                        }
                        else {
                            final int n23 = Game.scriptTable[i][1];
                            final int n24 = Game.scriptTable[i][2];
                            final int n25 = Game.scriptTable[i][3];
                            if (Game.actors[n23] != null && Game.actors[n23].flags[3]) {
                                Game.actors[n23].x = n24 << 8;
                                Game.actors[n23].y = n25 << 8;
                            }
                        }
                        // The camera follows the column 1 actor whenever column 4 is positive,
                        // even when the move above was skipped.
                        if (Game.scriptTable[i][4] > 0) {
                            SceneCamera.followSprite(true, Game.actors[Game.scriptTable[i][1]]);
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 16: {
                        Game.sceneEnded = true;
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 17: {
                        // Column 1 is the source actor and column 2 the state. spawnActor also
                        // returns -1 for negative arguments, so such a row also stays at 0.
                        final int slot = this.spawnActor(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        // As in command 20, with no free slot the row stays at 0 and is tried again.
                        if (slot < 0) {
                            break;
                        }
                        Game.actors[slot].scriptIndex = i;
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 18: {
                        int n27;
                        // Column 2 of 0 or less means the current scene, and column 1 is passed as
                        // the second argument.
                        if ((n27 = Game.scriptTable[i][2]) <= 0) {
                            n27 = Game.sceneId;
                        }
                        GameState.changeScene(n27, Game.scriptTable[i][1]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 19: {
                        // The actor index is used without a null or in-use check.
                        Game.actors[Game.scriptTable[i][1]].showHp = (Game.scriptTable[i][2] != 0);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 20: {
                        // Columns 4 and 5 are pixel offsets from the column 1 actor. Example: a
                        // source x of 25600 (100 pixels) with offset 10 creates the type 17 actor
                        // at 110 pixels and stores deltaX as 2560.
                        final int n28 = Game.scriptTable[i][1];
                        final int n29 = (Game.actors[n28].x >> 8) + Game.scriptTable[i][4];
                        final int n30 = (Game.actors[n28].y >> 8) + Game.scriptTable[i][5];
                        final int slot = this.createActor(17, Game.scriptTable[i][3], n29, n30);
                        if (slot < 0) {
                            GameState.log("All Actor useing,don't creat helpICON");
                            break;
                        }
                        Game.actors[slot].deltaX = Game.scriptTable[i][4] << 8;
                        Game.actors[slot].deltaY = Game.scriptTable[i][5] << 8;
                        Game.actors[slot].comboStep = Game.scriptTable[i][2];
                        // Unlike commands 17 and 38, this row finishes as soon as the actor exists
                        // and never waits.
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 21: {
                        // A column 4 of 0 or more overwrites columns 1 and 2 in the table with
                        // that actor's pixel position. The table row itself keeps those
                        // coordinates.
                        if (Game.scriptTable[i][4] >= 0) {
                            Game.scriptTable[i][1] = Game.actors[Game.scriptTable[i][4]].x >> 8;
                            Game.scriptTable[i][2] = Game.actors[Game.scriptTable[i][4]].y >> 8;
                        }
                        // Column 5 and the test column 3 == 0 are passed to panTo. The row then
                        // waits until Game.sceneReady is false.
                        SceneCamera.panTo(Game.scriptTable[i][1], Game.scriptTable[i][2], Game.scriptTable[i][5], Game.scriptTable[i][3] == 0);
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 22: {
                        Game.sceneCamera.resetPanState();
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 23: {
                        // The status stays 0 until refocus returns true, so refocus is called
                        // again on each call and the row counts as unfinished.
                        if (SceneCamera.refocus(Game.scriptTable[i][1])) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 24: {
                        // Polled on each call like command 23 until hasFocusChanged returns true.
                        if (SceneCamera.hasFocusChanged()) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 25: {
                        Game.screen.resetMenuState();
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 26: {
                        Game.screen.setInputTimers(Game.scriptTable[i][1]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 27: {
                        GameState.showIcons = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 28: {
                        Game.screen.showChoice(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 29: {
                        // Only the first string of the dialog file is added as a message.
                        Game.screen.addMessage(ResourceLoader.loadStringArray("/dalog_data/" + Game.scriptTable[i][1] + ".t")[0]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 30: {
                        Game.screen.showMark(Game.scriptTable[i][2], Game.scriptTable[i][1]);
                        // The row index is kept in guideIndex, and the row waits. The check below
                        // has no case 30, so this method never finishes it.
                        Game.screen.guideIndex = i;
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 31: {
                        GameState.showBars = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 32: {
                        GameState.showBars = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 33: {
                        // Waits until Game.checkRegion accepts columns 1 to 4 in the check below.
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 34: {
                        TaskManager.setState(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 35: {
                        // A counting wait. Column 1 is the limit, and column 2 is the counter,
                        // which is incremented inside the table.
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 36: {
                        // Column 3 equal to -1 restores the default limits; any other value
                        // applies columns 1 and 2.
                        if (Game.scriptTable[i][3] == -1) {
                            SceneCamera.resetScrollLimits();
                        }
                        else {
                            SceneCamera.setScrollLimits(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 37: {
                        // A negative icon is still stored in currentIcon, but the input timers are
                        // left unchanged.
                        if ((GameState.currentIcon = Game.scriptTable[i][1]) >= 0) {
                            Game.screen.setInputTimers(GameState.iconFor(GameState.currentIcon));
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 38: {
                        // Columns 1 to 4 are the type, state, pixel x and pixel y. With no free
                        // slot the row stays at 0 and is tried again on the next call.
                        final int slot = this.createActor(Game.scriptTable[i][1], Game.scriptTable[i][2], Game.scriptTable[i][3], Game.scriptTable[i][4]);
                        if (slot < 0) {
                            break;
                        }
                        Game.actors[slot].scriptIndex = i;
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 39: {
                        // Only a column 2 value of exactly 1 makes the actor active; no null or
                        // in-use check is made.
                        Game.actors[Game.scriptTable[i][1]].active = (Game.scriptTable[i][2] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 40: {
                        Game.screen.startFade(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 41: {
                        if (Game.scriptTable[i][2] == 1) {
                            // Column 2 equal to 1 shows the overlay named by column 1; any other
                            // value hides it.
                            Game.screen.showOverlay(Game.scriptTable[i][1]);
                        }
                        else {
                            Game.screen.hideOverlay();
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 42: {
                        Game.resetScene();
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 43: {
                        GameState.setSpeed(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 44: {
                        GameState.addCount(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 45: {
                        GameState.setFlag(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 46: {
                        Game.screen.isOkHeld();
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 47: {
                        Game.screen.isKeyPressed(Game.scriptTable[i][1]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 48: {
                        // Both refresh flags are set together after the purchase call.
                        Game.audioPlayer.startPurchase(Game.scriptTable[i][1]);
                        Game.refreshAll = true;
                        Game.redrawAll = true;
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 49: {
                        Game.saveGame();
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 50: {
                        // Column 1 is the actor. Its waitState is reset to 0 whichever branch
                        // runs.
                        final int n32 = Game.scriptTable[i][1];
                        final Actor actor = Game.actors[n32];
                        if (actor != null && actor.flags[3]) {
                            // A negative height counts as airborne: height moves by jumpSpeed in
                            // fixed point and jumpSpeed grows by dz, once per start of
                            // the command. Otherwise the actor returns to state 0.
                            if (actor.height < 0) {
                                // Example: height -2560, jumpSpeed -5 and dz 1 give height -3840
                                // and jumpSpeed -4.
                                actor.height += actor.jumpSpeed << 8;
                                actor.jumpSpeed += actor.dz;
                            }
                            else {
                                actor.setFacingAndState(0);
                            }
                            Game.actors[n32].waitState = 0;
                            Game.actors[n32].scriptIndex = i;
                        }
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 51: {
                        GameState.setSceneMusic(Game.scriptTable[i][1]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 52: {
                        GameState.freezeTime = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 53: {
                        GameState.freezeCamera = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 54: {
                        GameState.setCounter(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 55: {
                        GameState.setSpeedFade(Game.scriptTable[i][1], Game.scriptTable[i][2], false);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 56: {
                        GameState.setMax(Game.scriptTable[i][1], Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 57: {
                        // Position and height are saved in their fixed-point form, without
                        // shifting.
                        GameState.savedX = Game.actors[Game.scriptTable[i][1]].x;
                        GameState.savedY = Game.actors[Game.scriptTable[i][1]].y;
                        GameState.savedHeight = Game.actors[Game.scriptTable[i][1]].height;
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 58: {
                        // Column 1 equal to 1 sets the pending flag, and column 2 is stored as the
                        // button's pending action.
                        Game.pendingFlag = (Game.scriptTable[i][1] == 1);
                        UiButton.pendingAction = Game.scriptTable[i][2];
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 59: {
                        // Waits; the check below compares the actor's type with column 2.
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 60: {
                        Game.scriptTable[i][7] = 1;
                        break;
                    }
                    case 61: {
                        // The teaching UI loads only while the flag is still false. After a row
                        // with column 1 equal to 1, later rows load nothing until a row sets the
                        // flag back to false.
                        if (!Game.teachJuqing) {
                            UiManager.loadUI("JuQingTeach", "GameMainUI", false);
                        }
                        Game.teachJuqing = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 62: {
                        if (Game.stageId != Game.scriptTable[i][1]) {
                            Game.stageId = Game.scriptTable[i][1];
                        }
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 63: {
                        GameState.switchOn[Game.scriptTable[i][1]] = (Game.scriptTable[i][1] == Game.scriptTable[i][2]);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 64: {
                        // Column 1 indexes the switch array and column 2 equal to 1 turns it on.
                        GameState.switchSet[Game.scriptTable[i][1]] = (Game.scriptTable[i][2] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 65: {
                        // The same pattern as command 61: ShopTeach is initialised only while
                        // teachShop is false.
                        if (!Game.teachShop) {
                            UiManager.initUI("ShopTeach");
                        }
                        Game.teachShop = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 66: {
                        // Auto paging is always turned off here, and pagingOn comes from column 1.
                        TextPager.setAutoPaging(false);
                        Game.pagingOn = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    case 67: {
                        Game.bannerOn = (Game.scriptTable[i][1] == 1);
                        Game.scriptTable[i][7] = 99;
                        break;
                    }
                    default: {
                        // An unknown command logs and keeps status 0, so the row counts as
                        // unfinished and is retried and logged on every call.
                        GameState.log("Script err: null command");
                        break;
                    }
                }
            }
            // commands still waiting check whether their completion condition has been met
            if (Game.scriptTable[i][7] < 99) {
                // The check runs in the same call as the start step, so a condition that already
                // holds finishes the row at once.
                switch (Game.scriptTable[i][0]) {
                    case 5: {
                        // The dialog row finishes once the screen reports no active dialog.
                        if (!Game.screen.dialogActive) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 21: {
                        // Pan and pan-reset rows finish once Game.sceneReady is false.
                        if (!Game.sceneReady) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 22: {
                        if (!Game.sceneReady) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 60: {
                        // The row finishes once the actor in column 2 passes inRangeY with 384
                        // and column 1.
                        if (Game.actors[Game.scriptTable[i][2]].inRangeY(384, Game.scriptTable[i][1])) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 59: {
                        // When the actor's type differs from column 2, it is set to that type with
                        // state column 3, the pending flag is cleared and the row finishes.
                        if (Game.actors[Game.scriptTable[i][1]].type != Game.scriptTable[i][2]) {
                            Game.actors[Game.scriptTable[i][1]].setType(Game.scriptTable[i][2], Game.scriptTable[i][3]);
                            Game.pendingFlag = false;
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 33: {
                        // The row finishes once Game.checkRegion returns true for columns 1 to 4.
                        if (Game.checkRegion(Game.scriptTable[i][1], Game.scriptTable[i][2], Game.scriptTable[i][3], Game.scriptTable[i][4])) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                    case 35: {
                        // The value is compared before it is incremented. Example: limit 3 with
                        // counter 0 compares 0, 1, 2 and then 3, so the row finishes on the fourth
                        // check.
                        if (Game.scriptTable[i][2]++ >= Game.scriptTable[i][1]) {
                            Game.scriptTable[i][7] = 99;
                            break;
                        }
                        break;
                    }
                }
                // This is also reached by rows that turned 99 in the check above, so such a block
                // moves on one call later.
                blockDone = 0;
            }
            ++i;
        }
        // advance to the next block only when every command of this block has finished
        if (blockDone != 0 && (Game.scriptPoint += blockLength) >= Game.scriptTable.length) {
            // The += only runs when blockDone is nonzero, because of short-circuit evaluation.
            // Example: scriptPoint 4, length 3 and 7 rows give 7 >= 7, which ends the script.
            resetScript();
        }
    }

    /**
     * Concatenates the date file, the scene file and three built-in short tables into one buffer
     * shared by Game.sceneData and Game.spawnData. It then derives the block ranges by dividing
     * each segment's start offset by Game.blockSize, and a missing file counts as length 0.
     * Example: with lengths 100 and 200 and blockSize 10, sceneEnd and mapStart are 10, mapEnd and
     * actorStart are 30, and actorEnd is 69 (696 / 10 truncated).
     */
    final void loadSceneData(final int sceneId) {
        final short[] dateData = ResourceLoader.readShortArray("/s_date/" + GameState.dateIndex + ".bin");
        final short[] sceneFileData = ResourceLoader.readShortArray("/m_s_date/" + sceneId + ".bin");
        // A fixed 396-short segment placed at actorStart, so it is the range createActor and
        // newFlash search.
        final short[] array = new short[396];
        final int n2 = 0;
        array[n2] = 35;
        array[2] = 20;
        array[11] = 36;
        array[13] = 20;
        array[22] = 39;
        array[24] = 20;
        array[33] = 45;
        array[35] = 20;
        array[44] = 1;
        array[46] = 20;
        array[55] = 2;
        array[57] = 20;
        array[66] = 26;
        array[68] = 20;
        array[77] = 28;
        array[79] = 20;
        array[88] = 7;
        array[90] = 20;
        array[99] = 5;
        array[101] = 20;
        array[110] = 17;
        array[112] = 20;
        array[121] = 32;
        array[123] = 20;
        array[132] = 33;
        array[134] = 20;
        array[143] = 42;
        array[145] = 20;
        array[154] = 43;
        array[156] = 20;
        array[165] = 37;
        array[167] = 20;
        array[176] = 44;
        array[178] = 20;
        array[187] = 24;
        array[189] = 20;
        array[198] = 19;
        array[200] = 20;
        array[211] = 20;
        array[222] = 20;
        array[233] = 20;
        array[244] = 20;
        array[255] = 20;
        array[266] = 20;
        array[277] = 20;
        array[288] = 20;
        array[299] = 20;
        array[310] = 20;
        array[321] = 20;
        array[332] = 20;
        array[343] = 20;
        array[354] = 20;
        array[365] = 20;
        array[376] = 20;
        array[387] = 20;
        // Two fixed 66-short segments that are appended after the actor segment.
        final short[] array3 = new short[66];
        array3[0] = 16;
        array3[2] = 20;
        array3[11] = 16;
        array3[13] = 20;
        array3[22] = 16;
        array3[24] = 20;
        array3[33] = 16;
        array3[35] = 20;
        array3[44] = 16;
        array3[46] = 20;
        array3[55] = 16;
        array3[57] = 20;
        final short[] array4 = new short[66];
        array4[n2] = 16;
        array4[2] = 20;
        array4[11] = 16;
        array4[13] = 20;
        array4[22] = 16;
        array4[24] = 20;
        array4[33] = 16;
        array4[35] = 20;
        array4[44] = 16;
        array4[46] = 20;
        array4[55] = 16;
        array4[57] = 20;
        this.frame = 0;
        int n3;
        // scriptDataLength is updated only on this branch, so a missing date file leaves the
        // previous value in place.
        if (dateData != null) {
            n3 = (this.scriptDataLength = dateData.length);
        }
        else {
            n3 = 0;
        }
        int length;
        if (sceneFileData != null) {
            length = sceneFileData.length;
        }
        else {
            length = 0;
        }
        final int length2 = array.length;
        final int length3 = array3.length;
        final int length4 = array4.length;
        // n2 is 0, so each bound reduces to a running total of segment lengths, and integer
        // division drops any partial block.
        this.tableStart = (n2 + n2) / Game.blockSize;
        this.sceneEnd = (n2 + n3) / Game.blockSize;
        this.mapStart = (n2 + n3) / Game.blockSize;
        this.mapEnd = (n2 + n3 + length) / Game.blockSize;
        this.actorStart = (n2 + n3 + length + n2) / Game.blockSize;
        this.actorEnd = (n2 + n3 + length + n2 + length2) / Game.blockSize;
        this.ssStart = n2 + this.actorEnd;
        // Helper indexes start two past actorEnd, with helperIcons following the six helperSlots.
        for (int i = 0; i < this.helperSlots.length; ++i) {
            this.helperSlots[i] = this.actorEnd + 2 + i;
        }
        for (int j = 0; j < this.helperIcons.length; ++j) {
            this.helperIcons[j] = this.actorEnd + 2 + j + this.helperSlots.length;
        }
        // One array is assigned to both fields, so writes through either one are seen by the
        // other.
        Game.sceneData = Game.spawnData = new short[n2 + n3 + length + n2 + length2 + length3 + length4];
        if (n3 > 0) {
            System.arraycopy(dateData, 0, Game.sceneData, n2, n3);
        }
        if (length > 0) {
            System.arraycopy(sceneFileData, 0, Game.sceneData, n2 + n3, length);
        }
        if (length2 > 0) {
            System.arraycopy(array, 0, Game.sceneData, n2 + n3 + length + n2, length2);
        }
        if (length3 > 0) {
            System.arraycopy(array3, 0, Game.sceneData, n2 + n3 + length + n2 + length2, length3);
        }
        if (length4 > 0) {
            System.arraycopy(array3, 0, Game.sceneData, n2 + n3 + length + n2 + length2 + length3, length4);
        }
        // The camera allocates one entry per short of the buffer, not per block.
        SceneCamera.allocateSlots(Game.sceneData.length);
        SceneCamera.clearTransientSprites();
    }

    /**
     * Dialog "expression" line: the NPC in slot npc takes the expression as its state. An unknown
     * NPC or expression arrives as -1 and changes nothing. The change is immediate, so it is
     * counted finished here; the dialog adds it to expressionCount right after this call.
     */
    final void setExpression(final int npc, final int expression) {
        if (npc >= 0 && expression >= 0) {
            Game.actors[npc].setFacingAndState(expression);
        }
        // The decrement runs on both paths, including when npc or expression is -1.
        Game.screen.expressionCount--;
    }
}
