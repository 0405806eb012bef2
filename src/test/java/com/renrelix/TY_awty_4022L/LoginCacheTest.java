package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J43 with J11: the login reply of a server (its line list) is kept under the server and the
 * account; picking the same server again shows the kept reply without asking the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginCacheTest {
    private static int logins(GameServer game) {
        synchronized (game.received) {
            return (int) game.received.stream().filter(m -> m.contains("Clogin dora1 ")).count();
        }
    }

    @Test
    public void theSameServerAgainReplaysItsKeptLineList() throws Exception {
        GameServer game = new GameServer(7001);
        try {
            GameHost host = new GameHost(null);
            World.login(host, "dora1", "secret1");
            World.pickServer(host);
            assertEquals(1, logins(game));
            // Back to the server list (built on the phone), then the same server once more.
            host.run(800);
            host.key(2);
            assertTrue(host.until(() -> GameLoop.serverListMode == 3, 3000));
            host.run(800);
            host.key(23);
            assertTrue(host.until(() -> GameLoop.serverListMode == 2 && GameLoop.screenState == 1, 3000));
            host.run(1500);
            assertEquals(1, logins(game));
            assertTrue(GameState.menu.getItem(2).contains("1线"));
        } finally {
            game.stop();
        }
    }
}
