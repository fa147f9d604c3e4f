/*
 * Integer-only helpers: random numbers from one shared Random, sine and cosine by degree read from
 * a 5-degree table in thousandths, and call counters and a timer kept in static fields that every
 * caller shares.
 */
package app.core;

import java.util.Random;

/**
 * 数学工具
 */
public final class MathUtil {

    // 随机数
    public static Random random = new Random();
	/**
	 * Shared by all everyNCalls callers whatever n they pass, so their counts interleave.
	 */
	static int sequenceCounter = 0;
	static int frameCounter = 0;
	
    private static final int[] sizeLevels = { 64, 173, 472, 1285, 3494 };
    public static final int sizeLevel = sizeLevels[1];

	// 正弦表(按度, 放大64倍)
	private static final short[] sine64Table = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10,
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 25, 26, 27, 28, 29, 30, 31,
			32, 32, 33, 34, 35, 36, 37, 38, 39, 40,
			41, 41, 42, 43, 44, 45, 46, 46, 47, 48,
			49, 49, 50, 51, 51, 52, 53, 53, 54, 54,
			55, 55, 56, 57, 57, 58, 58, 58, 59, 59,
			60, 60, 60, 61, 61, 61, 62, 62, 62, 62,
			63, 63, 63, 63, 63, 63, 63, 63, 63, 63,
			64 };

	// 正切表(按度, 放大64倍)
	private static final int[] tangent64Table = { 0, 0, 1, 2, 3, 5, 6, 7, 8, 9,
			10, 11, 13, 14, 15, 16, 17, 18, 20, 21,
			22, 23, 25, 26, 27, 29, 30, 31, 33, 34,
			36, 37, 39, 40, 42, 43, 45, 47, 49, 50,
			52, 54, 56, 58, 60, 62, 65, 67, 69, 72,
			74, 77, 80, 83, 86, 89, 93, 96, 100, 104,
			108, 113, 117, 122, 128, 134, 140, 147, 154, 162,
			171, 180, 191, 202, 216, 230, 247, 266, 288, 314,
			345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444,
			7333, 33554431 };

	/**
	 * 随机产生1-3
	 */
	public static int randomOneToThree(){
		// nextInt() % 3 lies in -2..2; abs folds it to 0..2, then +1 shifts it to 1..3.
		return Math.abs(random.nextInt() % 3) + 1;
	}

	public static int randomBelow(int maxVal) {
		// maxVal zero throws ArithmeticException; otherwise the result runs 0..|maxVal|-1.
		return Math.abs(random.nextInt() % maxVal);
	}

	public static int sineScaled(int angle, int radius) {
		// sine is in thousandths, so /1000 rescales it, truncating toward zero; radius above
		// 2147483 overflows the int product.
		return sine(angle) * radius / 1000;
	}

	public static int randomRemainder(int divisor) {
		if (divisor == 0)
			return 0;
		else
			return random.nextInt() % divisor;
	}

	public static int cosineScaled(int angle, int radius) {
		return sine(angle + 90) * radius / 1000;
	}

	public static boolean everyFiftyCalls() {
		frameCounter++;
		if (frameCounter >= 50) {
			frameCounter = 0;
			return true;
		}
		return false;
	}

    public static final int power(int base, int exp) {
        // exp <= 0 gives 1; power(2, 3) recurses to 2*2*2 = 8.
        return (exp > 0) ? MathUtil.power(base, exp - 1) * base : 1;
    }

	public static boolean chancePercent(int percent) {
		return randomBelow(100) < percent;
	}

	public static boolean everyNCalls(int n) {
		boolean flag = false;
		sequenceCounter++;
		if (sequenceCounter >= n) {
			sequenceCounter = 0;
			flag = true;
		}
		return flag;
	}

	public static long lastTimeMillis;

	public static boolean hasElapsed(int elapsedMillis) {
		boolean flag = false;
		// Non-positive input resets the timer, and the first positive call only starts it. With
		// 500 and a start at 1000 ms, the call at 1400 gives false and the one at 1500 gives true,
		// which clears the timer so timing restarts.
		if (elapsedMillis <= 0)
			lastTimeMillis = 0L;
		else if (lastTimeMillis == 0L)
			lastTimeMillis = System.currentTimeMillis();
		else if (System.currentTimeMillis() - lastTimeMillis >= elapsedMillis) {
			lastTimeMillis = 0L;
			flag = true;
		}
		return flag;
	}

	// 以度为单位, 结果放大1000倍
	private static int sine(int angle) {
		int sinFlag;
		// % keeps the dividend's sign, so -30 is moved to 330 before folding into a quadrant.
		int degree = angle % 360;
		if (degree < 0)
			degree += 360;
		if (degree <= 90)
			sinFlag = quarterSine(degree);
		else if (degree <= 180)
			sinFlag = quarterSine(180 - degree);
		else if (degree <= 270)
			sinFlag = -quarterSine(degree - 180);
		else
			sinFlag = -quarterSine(360 - degree);
		return sinFlag;
	}

	// 正弦表
	private static int quarterSine(int angle) {
		int[] sineTable = { 0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766,
				819, 866, 906, 940, 966, 985, 996, 1000 };
		// One entry per 5 degrees over 0..90, so angles round down to a step: 47 reads index 9.
		return sineTable[angle / 5];
	}
}
