/*
 * Pairs an owning GameScreen with a slot index fixed at construction.
 */
package game.ui;

public final class ScreenSlot {
	final GameScreen owner;
	int index = 0;

	public ScreenSlot(GameScreen panel, int slot) {
		owner = panel;
		index = slot;
	}
}
