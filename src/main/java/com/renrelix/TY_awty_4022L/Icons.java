package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Small shared images and the draw calls of the world screen (state 3). The images are loaded by
 * name, so a copy the server sends under the same name replaces them on the next update().
 */
public final class Icons {
	/**
	 * Image names, in the order of set(): the on-screen direction pad square, the menu cursor,
	 * the lock of unlearned skills, the world-map marker, the "ui" sheet (slot background cell at
	 * 20,46), the three bubble icons and the three frames shown over a role.
	 */
	private static final String[] names = {"dpad", "cursor", "lock", "marker", "ui", "menu14",
			"menu15", "menu17", "nu1", "nu2", "nu3"};
	private static Object[] sources = new Object[names.length];

	static Bitmap dpad = GameDisplay.loadDrawable(names[0]);
	static Bitmap cursor = GameDisplay.loadDrawable(names[1]);
	static Bitmap locked = GameDisplay.loadDrawable(names[2]);
	static Bitmap marker = GameDisplay.loadDrawable(names[3]);
	static Bitmap slotBackground = GameDisplay.loadDrawable(names[4]);
	static Bitmap bubbleIconOne = GameDisplay.loadDrawable(names[5]);
	static Bitmap bubbleIconTwo = GameDisplay.loadDrawable(names[6]);
	static Bitmap bubbleIconThree = GameDisplay.loadDrawable(names[7]);
	static Bitmap iconFrameA = GameDisplay.loadDrawable(names[8]);
	static Bitmap iconFrameB = GameDisplay.loadDrawable(names[9]);
	static Bitmap iconFrameC = GameDisplay.loadDrawable(names[10]);

	private Icons() {
	}

	private static void set(int index, Bitmap b) {
		switch (index) {
		case 0: dpad = b; break;
		case 1: cursor = b; break;
		case 2: locked = b; break;
		case 3: marker = b; break;
		case 4: slotBackground = b; break;
		case 5: bubbleIconOne = b; break;
		case 6: bubbleIconTwo = b; break;
		case 7: bubbleIconThree = b; break;
		case 8: iconFrameA = b; break;
		case 9: iconFrameB = b; break;
		default: iconFrameC = b; break;
		}
	}

	/**
	 * Run each frame of the waiting screens, while the server may be sending data: an image whose
	 * name has newly arrived in GameDisplay.serverCache is loaded again from that data.
	 */
	static void update() {
		for (int i = names.length - 1; i >= 0; i--) {
			Object data = GameDisplay.serverCache.get(names[i]);
			if (data instanceof byte[] && data != sources[i]) {
				sources[i] = data;
				Bitmap b = GameDisplay.loadDrawable(names[i]);
				if (b != null) {
					set(i, b);
				}
			}
		}
	}

	/**
	 * Cell n of the "ui" sheet at (x, y), as HudRenderer.drawHudIcon: 0/1 the 50x23 tabs, 4/5
	 * the 10x16 left and right arrows. The caller clips to the cell.
	 */
	static void draw(Canvas canvas, int n, int x, int y) {
		HudRenderer.drawHudIcon(canvas, n, x, y);
	}

	static void drawIcon(Canvas canvas, int n, int x, int y) {
		HudRenderer.drawHudIcon(canvas, n, x, y);
	}

	/**
	 * The world screen: map, sprites and HUD of GameState.screenMode, and a count or an amount being entered.
	 */
	static void drawBackdrop(Canvas canvas) {
		HudRenderer.drawScene(canvas);
		if (GameState.countEntry != null) {
			GameState.countEntry.draw(canvas);
		}
	}

	/**
	 * Touch hints over the world screen: the four arrows towards the screen edges, which mark the
	 * touch areas that walk in that direction (TouchDirectionTask).
	 */
	static void drawOverlay(Canvas canvas) {
		int centreX = (GameLoop.screenWidth >> 1) - 6;
		int centreY = (GameLoop.screenHeight >> 1) - 6;
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		DrawUtil.setColor(0xFFFFFF);
		GameDisplay.drawArrow(3, centreX, 24);
		GameDisplay.drawArrow(2, centreX, GameLoop.contentTop - 40);
		GameDisplay.drawArrow(0, 4, centreY);
		GameDisplay.drawArrow(1, GameLoop.screenWidth - 16, centreY);
	}

	/**
	 * The pending dialog box (options with the soft-key arrows, or hints) over the screen.
	 */
	static void drawHints(Canvas canvas) {
		HudRenderer.drawDialog(canvas);
	}
}
