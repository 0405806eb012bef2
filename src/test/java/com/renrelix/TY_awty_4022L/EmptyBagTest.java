package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * The bag of a role that holds nothing (J23's error path): the bag page opens empty with the
 * server's answer, and its keys do nothing harmful on the empty grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmptyBagTest {
    @Test
    public void anEmptyBagOpensEmptyAndShowsTheServersText() throws Exception {
        GameServer.startItems = 0;
        GameServer game = new GameServer(7001);
        try {
            World.keepOutput();
            GameHost host = new GameHost(null);
            assertTrue(World.enter(host));
            host.run(1500);
            host.key(1);
            assertTrue(host.until(() -> MenuRenderer.mode == 4 && GameState.subState == 1, 2000));
            host.key(10);
            assertTrue(host.until(() -> World.received("Cdownitemlist 0 16"), 3000));
            assertTrue(host.until(() -> "背包是空的".equals(GameState.toastText), 3000));
            assertEquals(5, MenuRenderer.mode);
            assertEquals(0, GameState.slotMaps[0].size());
            assertEquals(0, GameState.menu.getCount(2));
            assertEquals("-1", GameState.menu.getAnswer());
            // Confirm and the cursor keys on the empty grid leave the bag as it is; back closes it.
            host.key(23);
            host.key(23);
            host.key(22);
            host.key(20);
            host.run(500);
            assertEquals("nothing to use", null, StandIn.last(game, "Cuseitem"));
            assertEquals(5, MenuRenderer.mode);
            assertEquals(11, GameState.screenMode);
            host.key(2);
            assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
        } finally {
            game.stop();
        }
    }
}
