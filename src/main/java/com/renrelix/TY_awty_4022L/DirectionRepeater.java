/*
 * Re-posts one fixed direction as the pending action, with touchDown, every 100 ms while the
 * owner's actionPending holds, then clears its actionThread.
 */
package com.renrelix.TY_awty_4022L;

final class DirectionRepeater implements Runnable {

	private GameLoop owner;
	private final int direction;

	DirectionRepeater(GameLoop loop, int dir) {
		owner = loop;
		direction = dir;
	}

	@Override
	public final void run() {
		while (owner.actionPending) {
			GameLoop.pendingAction = direction;
			GameLoop.touchDown = true;
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
		}
		owner.actionThread = null;
	}
}
