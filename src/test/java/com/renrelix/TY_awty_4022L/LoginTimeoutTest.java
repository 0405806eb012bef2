package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J13: a login that gets no answer. The server here takes the connection and never replies; the
 * wait gives up when 30 s have passed since the send (GameState.lastInputTime): at 29 s the
 * client still waits, past 30 s it goes back to the title. The 30 s are not waited for: the time
 * of the send is moved back instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTimeoutTest {

    @Test
    public void noAnswerIn30s() throws Exception {
        try (ServerSocket silent = new ServerSocket(7001, 5, InetAddress.getLoopbackAddress())) {
            Thread accept = new Thread(() -> {
                try {
                    Socket s = silent.accept();
                    while (s.getInputStream().read() >= 0) {
                    }
                } catch (Exception e) {
                }
            });
            accept.setDaemon(true);
            accept.start();
            GameHost host = new GameHost(null);
            assertTrue(host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 10000));
            host.run(500);
            host.tap(160, 226);
            assertTrue(host.until(() -> GameLoop.state == 8, 3000));
            host.tap(160, 200);
            assertTrue(host.until(() -> DialogController.dialogView != null && DialogController.dialogView.getParent() != null, 3000));
            ((EditText) GameHost.dialogView("accountEditText")).setText("eve");
            ((EditText) GameHost.dialogView("passwordEditText")).setText("eve123");
            GameHost.dialogView("account_ok_btn").performClick();
            host.run(300);
            host.key(1);
            assertTrue(host.until(() -> GameLoop.state == 7 && GameLoop.serverListMode == 3, 3000));
            host.run(300);
            host.key(23);
            assertTrue("waiting", host.until(() -> GameLoop.state == 7 && GameLoop.screenState == 0, 3000));
            host.run(1000);
            GameState.lastInputTime = GameLoop.frameTime - 29000;
            host.run(1000);
            assertEquals(7, GameLoop.state);
            assertEquals(0, GameLoop.screenState);
            GameState.lastInputTime = GameLoop.frameTime - 31000;
            assertTrue("back to the title", host.until(() -> GameLoop.state == 2, 3000));
        }
    }
}
