package game.ui;

/** The name under which half the files (UiButton, SceneCamera, TouchControls, PlayerActor, SpriteSheet) reach GameState. */
public class GameLogic extends GameState {

	/** TouchControls' count of the selected hero is its life (GameState.getCount counts items). */
	static int getCount(int hero) { return hp; }

	/** PlayerActor's itemCount(0) is the hero's level, refused at 99 like paid item 7 (GameState.itemCount is the life). */
	static int itemCount(int hero) { return level; }
}
