package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J10, a returning visitor: the records the world entry wrote (L_VISTOR, L_USER and the role's
 * profile, GameLoop.saveRecord(1)) are read at the next start; quick start then shows the info
 * page and its confirm logs straight in with the stored role (login mode 4).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReturningVisitorTest {

    @Test
    public void quickStartWithStoredRole() throws Exception {
        GameServer game = new GameServer(7001);
        try {
            StandIn.login(7001, "vacc", "vpw12", "vis1", 2, "shen");
            GameHost host = new GameHost(null);
            assertTrue(host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 10000));
            // What the last session's world entry left: its role's records (as C=18 L=1 writes
            // them), then the start-up load that reads them.
            GameLoop.account = "vacc";
            GameLoop.password = "vpw12";
            GameLoop.userName = "vis1";
            GameLoop.nickname = "1";
            Session.serverName = "1";
            GameLoop.saveRecord(1);
            GameLoop.account = GameLoop.password = GameLoop.userName = "0";
            // A null loginBox makes loadResources read everything again, as on a new start.
            java.lang.reflect.Field loginBox = GameLoop.class.getDeclaredField("loginBox");
            loginBox.setAccessible(true);
            loginBox.set(null, null);
            Preloader.run();
            assertTrue(host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 5000));
            host.run(500);

            host.tap(160, 251);
            assertTrue("info page", host.until(() -> GameLoop.state == 9, 3000));
            assertEquals(19, MenuRenderer.mode);
            assertEquals("vacc", GameLoop.account);
            assertEquals("vis1", GameLoop.userName);
            assertTrue(game.received.size() == 1);
            host.run(300);
            host.key(23);
            assertTrue("world", host.until(() -> GameLoop.state == 3, 8000));
            String[] login = StandIn.last(game, "Clogin vacc").split(" ");
            assertEquals("vpw12", login[2]);
            assertEquals("vis1", login[3]);
            assertEquals("4", login[5]);
        } finally {
            game.stop();
        }
    }
}
