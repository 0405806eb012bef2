package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            World.login(host, "eve", "eve123");
            host.run(300);
            host.key(23);
            assertTrue("waiting", host.until(() -> GameLoop.state == 7 && GameLoop.screenState == 0, 3000));
            host.run(1000);
            GameState.lastInputTime = GameLoop.frameTime - 29000;
            host.run(1000);
            assertEquals(7, GameLoop.state);
            assertEquals(0, GameLoop.screenState);
            GameState.lastInputTime = GameLoop.frameTime - 31000;
            // The title; the reader's failure on the socket that the wait closed may bring the hint
            // page after it.
            assertTrue("back to the title", host.until(() -> GameLoop.state == 2
                    || GameLoop.state == 4 && GameLoop.screenState == 8, 3000));
        }
    }
}
