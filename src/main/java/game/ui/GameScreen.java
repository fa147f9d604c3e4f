package game.ui;

/**
 * GameScreen is the name under which half the files (UiButton, SceneCamera, TouchControls, ...)
 * reach Game; the statics are Game's, and the one Game instance is made as a GameScreen.
 */
public class GameScreen extends Game {}
