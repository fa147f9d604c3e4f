/*
 * Loads every text file except the dialog scripts once, when the class is first touched, and hands
 * out their rows; most fields and getters share table's row arrays, while dialog scripts are read
 * from disk anew on each request.
 */
package game.ui;

import app.core.ResourceLoader;

/**
 * The game's text table (callers once named it Strings and Texts too). The texts are data in
 * assets/text, read on first use with ResourceLoader's string loaders:
 * table.t (loadStringMatrix) holds one row per list: 0 texts, 1 symbols, 2 npcNames, 3 labels,
 * 4 portraitNames, 5 expressionNames, 6 prompts, 7 categoryNames, 8 guideTexts, 9 the help and
 * about paragraphs. choices.t and rewards.t are matrices of option and reward-name sets, tasks.t
 * (loadStringCube) holds per task [0] name, [1] accept dialog, [2] goal, [3] finish dialog,
 * [4] in-progress dialog. Dialog scripts are /dalog_data/id.t, as ScriptRunner reads them.
 */
final class SpriteTable {

	/**
	 * Must stay above the fields that index it: static fields initialise in textual order, so a
	 * later declaration would leave table null and make texts = table[0] throw. The fields below
	 * hold the row arrays themselves, so writing through texts changes table[0] too.
	 */
	private static final String[][] table = ResourceLoader.loadStringMatrix("/text/table.t");

	/** System messages and prefixes, such as [77] "获得" and [132]/[133] task accepted/met. */
	static String[] texts = table[0];
	/** Separators: [0] speaker separator of dialog lines, [6] question mark, [9]/[10] brackets. */
	static String[] symbols = table[1];
	/** Names by NPC id (actor type). */
	static String[] npcNames = table[2];
	/** Paragraphs of TextWord/DrawText layout elements, by their text index. */
	static String[] labels = table[3];
	/** Speaker names that pick a portrait. */
	static String[] portraitNames = table[4];
	/** Expression names by actor state. */
	static String[] expressionNames = table[5];
	/** Yes/no questions, three entries per prompt id; the first is shown. */
	static String[] prompts = table[6];
	static String[][] choiceSets = ResourceLoader.loadStringMatrix("/text/choices.t");
	static String[][][] taskTexts = ResourceLoader.loadStringCube("/text/tasks.t");
	private static final String[][] rewards = ResourceLoader.loadStringMatrix("/text/rewards.t");

	/** The help paragraph (Help: layout elements). */
	static String getPrimary() {
		return table[9][0];
	}

	/** The about paragraph (About: layout elements). */
	static String getSecondary() {
		return table[9][1];
	}

	/** Shop categories; each goes with the item flag mask of the same index. */
	static String[] categoryNames() {
		return table[7];
	}

	/** All goods, then the usable ones (GameState.itemFlags 0x80). */
	static int[] categoryMasks() {
		// Builds a new array on each call, so a caller changing it never affects the next; index 0
		// pairs with categoryNames()[0].
		return new int[] {0, 0x80};
	}

	/** Tutorial hints by guide step. */
	static String[] guideTexts() {
		return table[8];
	}

	static String[] dialogLines(int id) {
		// Nothing is cached: each call reads the file again, e.g. id 12 reads /dalog_data/12.t.
		return ResourceLoader.loadStringArray("/dalog_data/" + id + ".t");
	}

	static String[] rewardNames(int set) {
		return rewards[set];
	}
}
