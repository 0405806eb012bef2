/*
 * A SurfaceView that forwards input and surface events to GameLoop. Each touch first goes to a
 * GestureDetector, which sends a down to handleTouch, scrolls to handleScroll and a single tap to
 * releaseTouch. Key presses and releases reach GameLoop only while holding the activity's monitor.
 * Surface creation, change, destruction and visibility changes each call one GameLoop static
 * method. drawFrame passes a canvas to GameLoop.instance for rendering.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public final class GameView extends SurfaceView implements GestureDetector.OnGestureListener,
		SurfaceHolder.Callback {

	private GestureDetector gestureDetector;

	public GameView() {
		super(GameMidlet.activity);
		getHolder().addCallback(this);
		setFocusable(true);
		// Registers this view as the gesture listener, so onDown, onScroll and onSingleTapUp
		// receive the detector's gestures.
		gestureDetector = new GestureDetector(this);

	}

	public static void drawFrame(Canvas canvas) {
		GameLoop.instance.renderFrame(canvas);
	}

	@Override
	public final boolean onDown(MotionEvent event) {
		return GameLoop.instance.handleTouch(event);
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Returning false means flings are not handled.
		return false;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key waits for the frame under way (GameLoop.run holds GameMidlet.activity while it
		// updates and draws), so each frame reads a key from its start and clears it at its end.
		synchronized (GameMidlet.activity) {
			return GameLoop.instance.handleKey(keyCode);
		}
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing any key clears the stored key input, under the same lock as onKeyDown.
		synchronized (GameMidlet.activity) {
			return GameLoop.clearKeyInput();
		}
	}

	@Override
	// 长按触屏超过一定时长，就会触发这个事件。
	public final void onLongPress(MotionEvent event) {
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return GameLoop.handleScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public final void onShowPress(MotionEvent e) {
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		// A single tap reaches releaseTouch both here and on ACTION_UP.
		return GameLoop.instance.releaseTouch();
	}

	@Override
	public final boolean onTouchEvent(MotionEvent touchEvent) {
		// The detector sees each event first, so onDown and onSingleTapUp run before the ACTION_UP
		// handling below. Returning true keeps the rest of the gesture coming to this view.
		gestureDetector.onTouchEvent(touchEvent);
		switch (touchEvent.getAction()) {
		case MotionEvent.ACTION_UP:
			GameLoop.instance.releaseTouch();
			break;
		}

		return true;
	}

	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// View.GONE matches neither branch, so GameLoop is not told.
		if (visibility == View.INVISIBLE) {
			GameLoop.onHidden();
		} else if (visibility == View.VISIBLE) {
			GameLoop.onShown();
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		GameLoop.onSurfaceChanged();
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		GameLoop.attachSurface(holder);

	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		GameLoop.onSurfaceDestroyed();
	}

}
