package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J13, the session in the world: each message framed and answered once (the poll goes on and
 * the player's data the stand-in sends with it arrives), a dropped connection is opened again by
 * the next send, and when an endpoint stops answering the next one of the list takes over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
    GameHost host;

    int polls(GameServer server) {
        int n = 0;
        synchronized (server.received) {
            for (String m : server.received) {
                n += m.contains("Cpoll ") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void pollReconnectFailover() throws Exception {
        GameServer game = new GameServer(7001);
        GameServer second = null;
        try {
            StandIn.login(7001, "dora", "dora123", "dee", 2, "xian");
            host = new GameHost(null);
            assertTrue(host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 10000));
            // The endpoints the chosen server connects to: the stand-in, then a second one.
            Session.proxyList = "#99_127.0.0.1:7001|127.0.0.1:7003";
            World.login(host, "dora", "dora123");
            World.pickServer(host);
            World.pickLine(host);
            host.run(300);
            host.key(23);
            assertTrue("world", host.until(() -> GameLoop.state == 3, 8000));

            // The poll: one reply per message; the player's data comes with the first ones.
            assertTrue("polls", host.until(() -> polls(game) >= 3, 10000));
            assertTrue("player data", host.until(() -> "dee".equals(GameState.player.text), 3000));

            // Paused, the session thread waits without spinning after it sent a command; the
            // command's characters from 128 up reach the server as they are; the poll goes on
            // after the resume.
            ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
            long session = GameLoop.connectionA.getId();
            GameLoop.pauseGame();
            GameState.sendCommand("say", "café·Ω", null, null, null, false);
            assertTrue("text", host.until(() -> StandIn.last(game, "Csay café·Ω ") != null, 5000));
            Thread.sleep(300);
            long used = cpu.getThreadCpuTime(session);
            Thread.sleep(1000);
            assertTrue("cpu while paused", cpu.getThreadCpuTime(session) - used < 100_000_000L);
            int paused = polls(game);
            GameLoop.resumeGame();
            assertTrue("polls after the pause", host.until(() -> polls(game) > paused, 5000));

            // A dropped connection: the next send opens a new one.
            int before = polls(game);
            game.dropConnections();
            assertTrue("polls after the drop", host.until(() -> polls(game) >= before + 2, 10000));
            assertEquals(3, GameLoop.state);

            // The stand-in stops: after the failures the next endpoint gets the messages.
            game.stop();
            second = new GameServer(7003);
            GameServer next = second;
            assertTrue("failover", host.until(() -> polls(next) >= 1, 15000));
            assertEquals(1, Session.serverIndex);
        } finally {
            game.stop();
            if (second != null) {
                second.stop();
            }
        }
    }
}
