/*
 * Holds one static layout switch, shared by every reader in the process.
 */
package game.ui;

/**
 * Screen layout of the session. DialogScreen.drawSpeechBubble puts the bubble at the right
 * (layout 0, the default) or as a wider box lower left (layout 1).
 */
final class Session {
	static int layout;
}
