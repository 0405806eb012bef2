package com.renrelix.TY_awty_4022L;

/**
 * The start-up load, once the loop exists and before the view does.
 */
public final class Preloader {

	private Preloader() {
	}

	/**
	 * Loads what the title screens need (GameLoop.loadResources: their bitmaps, the "game"
	 * string table, the L_SYS settings). loadResources leaves state -1, so the state set before
	 * (the logo, 1, if none was) is entered again afterwards.
	 */
	static void run() {
		byte next = GameLoop.state > 0 ? GameLoop.state : 1;
		GameLoop.loadResources();
		// The player exists from the start: the role list (C=63 XB) and the appearance editor
		// (menu modes 22/23) draw it before the world is entered.
		GameState.init();
		GameLoop.setState(next);
	}
}
