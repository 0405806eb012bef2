package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.GameServer;

/**
 * J37, the code-entry dialogs, in the world with stub.GameServer. The stand-in sends no C=5
 * notice, so kinds 11/12/13 are opened as MessageHandler.applyNoticeUpdates opens them for
 * N0/N1/N2 (openDialog with the value split on '|'); kind 5 (pay code) has no opener in the
 * present code and is opened the same way. The stand-in refuses payment (unpaid).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeDialogTest {
    private GameHost host;

    private View open(int kind, String value) {
        View old = DialogController.dialogView;
        GameMidlet.openDialog((byte) kind, GameDisplay.splitStrings(value, '|'));
        assertTrue("kind " + kind + " shows", host.until(() -> DialogController.dialogView != old
                && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
        host.run(200);
        return DialogController.dialogView;
    }

    private static void type(String id, String text) {
        ((EditText) GameHost.dialogView(id)).setText(text);
    }

    /** Clicks OK; the alert's text when one shows (then dismissed), else null. */
    private String ok() {
        GameHost.dialogView("ok_btn").performClick();
        host.run(200);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == null || !alert.isShowing()) {
            return null;
        }
        alert.dismiss();
        return Shadows.shadowOf(alert).getMessage().toString();
    }

    private void closed(View dialog) {
        assertTrue(host.until(() -> dialog.getParent() == null && GameLoop.drawEnabled, 2000));
    }

    @Test
    public void codesAreCheckedThenSent() throws Exception {
        World.keepOutput();
        GameServer game = new GameServer(7001);
        try {
            host = new GameHost(null);
            assertTrue("in the world", World.enter(host));

            View ack = open(11, "N请输入激活码");
            assertEquals("the marker N is not shown", "请输入激活码", ((TextView) GameHost.dialogView("infoTextView")).getText().toString());
            assertEquals(View.GONE, GameHost.dialogView("excodeEditText2").getVisibility());
            assertEquals("empty code", "请正确输入", ok());
            type("codeEditText", "A1 B");
            assertEquals("a space", "请正确输入", ok());
            type("codeEditText", "A1B2");
            assertEquals(null, ok());
            assertTrue(host.until(() -> World.received("Cack 0 A1B2 "), 5000));
            closed(ack);

            // Three parts: every field must be filled; they are sent joined by spaces.
            View three = open(11, "N激活码|N第二码|N第三码");
            type("codeEditText", "A1");
            type("excodeEditText2", "B2");
            assertEquals("third empty", "请正确输入", ok());
            type("excodeEditText", "C3");
            assertEquals(null, ok());
            assertTrue(host.until(() -> World.received("Cack 0 A1 B2 C3 "), 5000));
            closed(three);

            // Kind 12 (N1) takes any first code, spaces too; kind 13 (N2) as kind 11.
            View free = open(12, "N留言");
            type("codeEditText", "see you");
            assertEquals(null, ok());
            assertTrue(host.until(() -> World.received("Cack 0 see you "), 5000));
            closed(free);
            View third = open(13, "N验证码");
            type("codeEditText", "x y");
            assertEquals("请正确输入", ok());
            GameHost.dialogView("cancel_btn2").performClick();
            closed(third);
            int frame = GameLoop.frameTime;
            assertTrue("the loop goes on", host.until(() -> GameLoop.frameTime != frame, 2000));

            // Pay code: letters and digits only; the stand-in answers unpaid.
            View pay = open(5, "N充值卡号|N充值密码");
            type("codeEditText", "CARD-1");
            type("excodeEditText2", "PW1");
            assertEquals("请正确输入", ok());
            type("codeEditText", "CARD1");
            assertEquals(null, ok());
            assertTrue(host.until(() -> World.received("Cpay_cz 0 CARD1 PW1 "), 5000));
            closed(pay);
            assertFalse(World.received("Cack 0 x y"));
        } finally {
            game.stop();
        }
    }
}
