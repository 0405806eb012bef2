package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J34, the dialog plumbing, offline: the login page's form opens the account dialog (kind 14)
 * through GameMidlet.openDialog and GameStarter; its view lies over the game while the loop
 * waits, and cancel removes it and lets the loop go on. Then showMessage's alert box, as the GM
 * dialog (kind 16, opened as DisplayUtil's main menu item does) shows it for an empty field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogTest {

    @Test
    public void dialogOverTheGameThenAlert() throws Exception {
        GameHost host = new GameHost(null);
        assertTrue(host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 10000));
        host.run(500);
        host.tap(160, 226);                           // title menu row "Login"
        assertTrue(host.until(() -> GameLoop.state == 8, 3000));
        host.run(500);
        host.tap(160, 200);                           // the form: account entry
        assertTrue(host.until(() -> DialogController.dialogView != null
                && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
        View dialog = DialogController.dialogView;
        assertNotSame(null, GameHost.dialogView("accountEditText"));
        assertFalse(GameLoop.drawEnabled);
        assertTrue(host.until(() -> GameLoop.loopThread.getState() == Thread.State.WAITING, 2000));
        int parked = GameLoop.frameTime;
        host.run(400);
        assertEquals("the loop waits while the dialog is up", parked, GameLoop.frameTime);

        GameHost.dialogView("account_cancel_btn").performClick();
        assertTrue(host.until(() -> dialog.getParent() == null, 2000));
        assertTrue("the loop goes on", host.until(() -> GameLoop.frameTime != parked, 2000));
        assertTrue(GameLoop.drawEnabled);
        assertEquals(8, GameLoop.state);

        // GM dialog, as the main menu's item 10 opens it; sending with the field empty alerts.
        GameMidlet.openDialog((byte) 16, null);
        assertTrue(host.until(() -> DialogController.dialogView != null
                && DialogController.dialogView.getParent() == GameMidlet.layout
                && DialogController.dialogView != dialog, 3000));
        GameHost.dialogView("gm_S_Y_btn").performClick();
        host.run(300);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        assertEquals("内容不能为空", ShadowAlertDialog.getShownDialogs().isEmpty() ? null
                : org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
        assertEquals(GameLoop.screenWidth, alert.getWindow().getAttributes().width);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertFalse(alert.isShowing());
        assertSame("the dialog stays for another try", GameMidlet.layout, DialogController.dialogView.getParent());
    }
}
