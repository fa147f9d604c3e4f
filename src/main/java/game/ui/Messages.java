/*
 * Draws the purchase text box with TextPager and clears the lines TextPager keeps between draws.
 */
package game.ui;

import android.api.graphics.Graphics;
import app.core.TextPager;

/**
 * The purchase panel's text box: a centred 300-pixel-wide box on the 640x384 screen. The text is
 * wrapped once and kept until resetText, so a new text needs resetText first.
 */
final class Messages {

	void showText(Graphics g, String text) {
		// 170 + 300 + 170 = 640, so the box is centred across the screen's width.
		TextPager.drawLines(g, text, 0xEDFFA4, 170, 150, 300);
	}

	void resetText() {
		TextPager.clearLines();
	}

	/**
	 * Asks for the box to be on screen now. Demo's frame loop already redraws the view every
	 * 50 ms, after the text is drawn, so there is nothing left to do here.
	 */
	static void refresh() {
	}
}
