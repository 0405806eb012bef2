package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J4 title menu by keys and by touch (J17/J18: GameView events reach GameLoop), J6 help and
 * about pages, J7 the quit dialog. The exit row and the dialog's "yes" end the process
 * (System.exit), so they are not pressed here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    private static GameHost host;

    /**
     * Taps row i of the six 19-px title rows from the screen centre (drawn with squareMatrix),
     * lifting the finger once a frame has taken the touch.
     */
    private static void tapRow(int i) {
        float scale = host.width / (float) ScreenSize.screenWidth;
        float x = host.width / 2f;
        float y = ((GameLoop.screenHeight >> 1) + 19 * i + 9) * scale;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue("touch taken", host.until(() -> GameLoop.touchX == -1, 1000));
        host.touch(MotionEvent.ACTION_UP, x, y);
    }

    private static boolean title() {
        return GameLoop.state == 2 && GameLoop.screenState == 2;
    }

    @Test
    public void a_keysMoveAndChooseRows() {
        host = new GameHost(null);
        assertTrue("title", host.until(TitleMenuTest::title, 10000));
        host.key(19);
        assertTrue(host.until(() -> GameState.menu.selection[0] == 0, 1000));
        host.key(20);
        host.key(20);
        assertTrue(host.until(() -> GameState.menu.selection[0] == 2, 1000));
        host.key(23);
        assertTrue("options list", host.until(() -> GameLoop.screenState == 3 && MenuRenderer.mode == 9, 1000));
        host.key(2);
        assertTrue("back to title", host.until(TitleMenuTest::title, 1000));
    }

    @Test
    public void b_tapsOpenHelpAndAboutAndBackLeavesThem() {
        tapRow(3);
        assertTrue("help page", host.until(() -> GameLoop.state == 5, 1500));
        assertEquals(3, MenuRenderer.mode);
        // A text longer than the page moves a whole page per down key.
        String[] lines = new String[60];
        java.util.Arrays.fill(lines, "x");
        GameState.menu.setOptions(lines);
        int page = (GameLoop.screenHeight - 30) / GameDisplay.lineHeight;
        host.key(20);
        assertTrue("scrolled a page", host.until(() -> GameState.menu.selection[2] == page, 1000));
        host.key(2);
        assertTrue(host.until(TitleMenuTest::title, 1500));

        tapRow(4);
        assertTrue("about page", host.until(() -> GameLoop.state == 6, 1500));
        host.key(23);
        assertTrue("confirm leaves it", host.until(TitleMenuTest::title, 1500));

        tapRow(2);
        assertTrue("options by touch", host.until(() -> GameLoop.screenState == 3, 1500));
        host.key(2);
        assertTrue(host.until(TitleMenuTest::title, 1500));

        tapRow(0);
        assertTrue("login page", host.until(() -> GameLoop.state == 8, 1500));
        host.key(2);
        assertTrue(host.until(TitleMenuTest::title, 1500));
    }

    @Test
    public void c_backAsksToQuitAndNoReturns() {
        GameMidlet.activity.onBackPressed();
        assertTrue("quit dialog", host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注意", shadowOf(dialog).getTitle().toString());
        assertEquals("是", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("否", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse("drawing stops under the dialog", GameLoop.drawEnabled);
        assertTrue("loop parked", host.until(() -> GameLoop.loopThread.getState() == Thread.State.WAITING, 2000));

        // With the loop parked, what the GameView's keys leave for it can be read: the digit,
        // '*' and '#' keys come as the characters the screens compare ('0' quits a failure page).
        int[][] keys = {{KeyEvent.KEYCODE_0, 0}, {KeyEvent.KEYCODE_9, 9}, {KeyEvent.KEYCODE_STAR, 10},
                {KeyEvent.KEYCODE_POUND, 11}, {KeyEvent.KEYCODE_DPAD_CENTER, 18}};
        for (int[] k : keys) {
            GameLoop.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k[0]));
            assertEquals("key " + k[0], k[1], GameLoop.getPressedKey());
        }
        GameLoop.resetTouch();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(200);
        assertFalse(dialog.isShowing());
        assertTrue(GameLoop.drawEnabled);
        int before = GameLoop.frameTime;
        assertTrue("loop runs again", host.until(() -> GameLoop.frameTime != before, 1000));
        int row = GameState.menu.selection[0];
        host.key(20);
        assertTrue("title takes keys", host.until(() -> title() && GameState.menu.selection[0] == (row + 1) % 6, 1000));
    }
}
