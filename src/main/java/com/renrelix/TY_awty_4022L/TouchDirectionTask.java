package com.renrelix.TY_awty_4022L;

/**
 * Every 80 ms, once the frames have had the touch, turns the touch point into a direction by
 * comparing its distance from the screen centre on each axis. The larger axis wins. Setting
 * touchX to -1 marks the touch consumed. Example: on a 480x800 screen, (400,300) gives
 * |160| > |100|, so the code is 2. The bottom 80 px never yields 3.
 */
final class TouchDirectionTask implements Runnable {

	private GameLoop owner;

	TouchDirectionTask(GameLoop loop) {
		owner = loop;
	}

	@Override
	public final void run() {
		int x = GameLoop.touchX;
		int y = GameLoop.touchY;
		// Two frames hit-test the touch first (the HUD, an NPC, another player): one that takes
		// it (touchX -1) leaves no walk.
		final int frame = GameState.frameTick;
		while (GameState.touchPending && GameState.frameTick - frame < 2) {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}
		if (GameLoop.touchX < 0) {
			x = -1;
		}
		while (GameState.running && GameState.touchPending) {
			// A touch made while this task still runs (its down starts no second task) takes the
			// place of the one before: this task marks each touch it takes with touchX -1.
			if (GameLoop.touchX >= 0) {
				x = GameLoop.touchX;
				y = GameLoop.touchY;
			}
			if (GameState.activeDialog != null
					&& x > 0 && GameState.screenMode == 1) {
				final int width = DisplayUtil.getScreenWidth();
				final int height = DisplayUtil.getScreenHeight();
				// Direction codes: 1 up, 2 right, 3 down, 4 left
				if (Math.abs(x - width / 2) > Math.abs(y - height / 2)) {

					if (x > width / 2) {
						GameLoop.pendingAction = 2;
						GameLoop.touchX = -1;
					} else if (x < width / 2) {
						GameLoop.pendingAction = 4;
						GameLoop.touchX = -1;
					}

				} else {
					if (y < height / 2) {
						GameLoop.pendingAction = 1;
						GameLoop.touchX = -1;
					} else if (y > height / 2 && y < DisplayUtil.getScreenHeight() - 80) {
						GameLoop.pendingAction = 3;
						GameLoop.touchX = -1;
					}
				}
			}
			try {
				Thread.sleep(80L);
			} catch (Exception e) {
			}
		}

		// Clears the owner's reference once the game stops running, so the next touch in
		// handleTouch starts a new task.
		owner.touchThread = null;
	}
}
