package com.renrelix.TY_awty_4022L;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Does the host's part for the start and the tests, as Android does it on a phone: creates
 * GameMidlet, hands its GameView a surface (a Canvas over a Bitmap), keeps the main looper
 * running so that runOnUiThread work and dialogs happen, and delivers touches and keys to the
 * GameView. What the screen shows (the frame with the game's Android dialogs over it) is written
 * to a folder as NNN.png, each time it changes, when a folder is given.
 */
final class GameHost implements SurfaceHolder {
    final int width;
    final int height;
    private final File shots;
    private final Bitmap bitmap;
    private final ReentrantLock frame = new ReentrantLock();
    private int[] shown = new int[0];
    private int count;

    /**
     * The host has no SMS service to split a text; one part is all a short text needs. The start
     * and the tests that send a text message name it in their @Config(shadows).
     */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            parts.add(text);
            return parts;
        }
    }

    GameHost(File shots) {
        this.shots = shots;
        if (shots != null) {
            shots.mkdirs();
            for (File old : shots.listFiles()) {
                old.delete();
            }
        }
        Robolectric.buildActivity(GameMidlet.class).setup();
        width = Math.max(GameLoop.gameView.getWidth(), 320);
        height = Math.max(GameLoop.gameView.getHeight(), 470);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        GameLoop.gameView.surfaceCreated(this);
        GameLoop.gameView.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
    }

    /** Keeps the main looper running for ms. */
    void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds; false when ms pass first. */
    boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
        }
        return true;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        if (shots != null) {
            saveIfChanged();
        }
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(100);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        run(100);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        GameLoop.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void key(int code) {
        GameLoop.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(200);
        // Held until a frame has taken it, as a finger is on a phone: on a slow machine the next
        // key would otherwise replace it before any frame saw it.
        until(() -> GameLoop.pendingAction == -1, 2000);
        GameLoop.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A view of the open dialog, by its id's name. */
    static View dialogView(String name) {
        int id = GameMidlet.activity.getResources().getIdentifier(name, "id", GameMidlet.activity.getPackageName());
        return DialogController.dialogView.findViewById(id);
    }

    /** The pixels the screen shows now. */
    int[] pixels() {
        int[] pixels = new int[width * height];
        frame.lock();
        try {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } finally {
            frame.unlock();
        }
        return pixels;
    }

    private void saveIfChanged() {
        Bitmap screen = screen();
        int[] pixels = new int[width * height];
        screen.getPixels(pixels, 0, width, 0, 0, width, height);
        if (!Arrays.equals(pixels, shown)) {
            shown = pixels;
            save(screen);
        }
    }

    void save() {
        save(screen());
    }

    private void save(Bitmap screen) {
        try (FileOutputStream out = new FileOutputStream(new File(shots, String.format("%03d.png", count++)))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the user sees: the game's frame with the views of GameMidlet's layout (the game's
     * Android dialogs) and an open alert over it, as Android composes them.
     */
    private Bitmap screen() {
        Bitmap screen = Bitmap.createBitmap(pixels(), width, height, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(screen);
        for (int i = 0; i < GameMidlet.layout.getChildCount(); i++) {
            View view = GameMidlet.layout.getChildAt(i);
            if (view != GameLoop.gameView && view.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(view.getLeft(), view.getTop());
                view.draw(canvas);
                canvas.restore();
            }
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            View decor = alert.getWindow().getDecorView();
            canvas.save();
            canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        return screen;
    }

    @Override public Canvas lockCanvas() { frame.lock(); return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { frame.unlock(); }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
    @Override public Surface getSurface() { return null; }
}
