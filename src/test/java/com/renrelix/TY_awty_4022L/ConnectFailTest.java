package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J8: with no game server, choosing a server ends on the access-point hint page (state 4,
 * screenState 8), whose left key opens the options' access-point list and right key the title;
 * a server that never answers ends, after the 30 s wait, on "网络连接中断" (screenState 9), which
 * the session's closed socket turns into the hint page; a soft key leads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectFailTest {
    private static GameHost host;

    private static boolean title() {
        return GameLoop.state == 2 && GameLoop.screenState == 2;
    }

    /** Title row 1, the first server of the list, and the account dialog if the guest gets it. */
    private static void chooseServer() {
        for (int i = 0; i < 6 && GameState.menu.selection[0] != 1; i++) {
            host.key(20);
        }
        host.key(23);
        assertTrue("server list", host.until(() -> GameLoop.state == 7 && GameLoop.screenState == 1, 2000));
        host.key(23);
        host.until(() -> GameLoop.state != 7 || !GameLoop.drawEnabled && DialogController.dialogView != null
                && DialogController.dialogView.isShown(), 2000);
        if (GameLoop.state == 7) {
            ((EditText) GameHost.dialogView("accountEditText")).setText("abc123");
            ((EditText) GameHost.dialogView("passwordEditText")).setText("12345");
            GameHost.dialogView("account_ok_btn").performClick();
        }
    }

    @Test
    public void a_refusedConnectionShowsHintPageAndLeftOpensAccessPoints() {
        host = new GameHost(System.getProperty("screens") == null ? null : new java.io.File(System.getProperty("screens")));
        assertTrue("title", host.until(ConnectFailTest::title, 10000));
        chooseServer();
        assertTrue("hint page", host.until(() -> GameLoop.state == 4 && GameLoop.screenState == 8, 5000));
        host.key(1);
        assertTrue("access points", host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 7, 1500));
        assertEquals("platform in force marked", Session.protocol - 2, GameState.menu.selection[0]);
        host.key(2);
        assertTrue(host.until(() -> GameLoop.screenState == 3, 1500));
        host.key(2);
        assertTrue(host.until(ConnectFailTest::title, 1500));
    }

    @Test
    public void b_rightKeyOnHintPageGoesToTitle() {
        chooseServer();
        assertTrue("hint page", host.until(() -> GameLoop.state == 4 && GameLoop.screenState == 8, 5000));
        host.key(2);
        assertTrue(host.until(ConnectFailTest::title, 1500));
    }

    @Test
    public void c_silentServerTimesOutOnAFailureScreen() throws Exception {
        try (ServerSocket silent = new ServerSocket(7001)) {
            Thread accept = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    Thread.sleep(20000);
                } catch (Exception e) {
                    // closed with the test
                }
            });
            accept.setDaemon(true);
            accept.start();
            chooseServer();
            assertTrue("waiting", host.until(() -> GameLoop.state == 4 && GameLoop.screenState == 0, 3000));
            host.run(500);                                        // the login is sent
            GameState.lastInputTime = GameLoop.frameTime - 30001;  // the 30 s pass
            // "网络连接中断" (9) shows for a moment; closing the socket then brings the hint page (8).
            assertTrue("hint page", host.until(() -> GameLoop.state == 4 && GameLoop.screenState == 8, 3000));
            host.run(1000);                                       // the reader's own failure comes too
            host.key(2);
            assertTrue(host.until(ConnectFailTest::title, 2000));
        }
    }
}
