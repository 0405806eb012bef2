/*
 * Drives a first start through quick start as a guest up to the register dialog that picking a
 * server opens, then feeds that dialog bad account and password pairs and one good pair. Each
 * refused pair must raise an alert with the expected text, leave the loop in state 7 and send
 * nothing to the stub server. The good pair must reach the role list, and its Clogin line must
 * carry the lowered account, the password and mode 15. type fills and confirms the dialog; refused
 * wraps it with the alert checks.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.GameServer;

/**
 * J10 (first start: quick start goes in as a guest) and J12 (the register dialog, kind 2, that a
 * guest gets on picking a server): wrong entries show the code's message and send nothing; a good
 * one is sent as login mode 15 and the server's role list follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickStartTest {
    GameHost host;

    @Test
    public void guestRegisters() throws Exception {
        GameServer game = new GameServer(7001);
        try {
            host = new GameHost(null);
            assertTrue(host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 10000));
            host.run(500);
            // The tap goes to quick start on the title, which sets the guest account "*" and the
            // guest name before the server list opens.
            host.tap(160, 251);
            assertTrue("server list", host.until(() -> GameLoop.state == 7 && GameLoop.serverListMode == 3, 3000));
            assertEquals("*", GameLoop.account);
            assertEquals("游客", GameLoop.userName);
            host.run(300);
            // Confirming a server as a guest opens the register dialog instead of logging in.
            host.key(23);
            assertTrue("register dialog", host.until(() -> DialogController.dialogView != null
                    && DialogController.dialogView.getParent() != null, 3000));

            // The refusals cover an account under 3 and over 11 characters, a space and an @ in
            // it, and a password under 5 characters or with a space.
            refused("ab", "pass123", "账号必须帐号3-11个小写字母或数字！");
            refused("abcdefghijkl", "pass123", "账号必须帐号3-11个小写字母或数字！");
            refused("ab cd", "pass123", "您输入了非法字符！");
            refused("ab@cd", "pass123", "您输入了非法字符！");
            refused("bob12", "pa12", "密码5-16个小写字母或数字");
            refused("bob12", "pass 123", "密码5-16个小写字母或数字");
            // None of the refused pairs may reach the stub server, so its received list must still
            // be empty.
            assertTrue(game.received.isEmpty());

            // The account is typed with a capital letter; the Clogin line checked below carries it
            // as "bob12".
            type("Bob12", "pass123");
            assertTrue("role list", host.until(() -> GameLoop.state == 7 && GameLoop.serverListMode == 2
                    && GameLoop.screenState == 1, 5000));
            // Split on spaces, field 1 is the account, field 2 the password and field 5 the login
            // mode.
            String[] login = StandIn.last(game, "Clogin").split(" ");
            assertEquals("bob12", login[1]);
            assertEquals("pass123", login[2]);
            assertEquals("15", login[5]);
        } finally {
            game.stop();
        }
    }

    void type(String account, String password) {
        ((EditText) GameHost.dialogView("accountEditText")).setText(account);
        ((EditText) GameHost.dialogView("passwordEditText")).setText(password);
        GameHost.dialogView("account_ok_btn").performClick();
        host.run(300);
    }

    void refused(String account, String password, String message) {
        // Clearing earlier alerts makes getLatestAlertDialog return the one this pair raised, not
        // one left from the previous pair.
        ShadowAlertDialog.reset();
        type(account, password);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account + "/" + password, message, Shadows.shadowOf(alert).getMessage().toString());
        // Dismissing the alert leaves the register dialog open for the next pair.
        alert.dismiss();
        assertEquals(7, GameLoop.state);
    }
}
