package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.AfterClass;
import stub.GameServer;

/**
 * For the world test classes whose methods go on from each other: the stand-in on 7001 and the
 * game, kept in statics over the methods, the stand-in stopped after the class.
 */
public abstract class InWorld {
    static GameServer game;
    static GameHost host;

    /** Starts the stand-in and the game (frames saved to shots when given), keeps stdout, enters the world. */
    static void start(File shots) throws Exception {
        game = new GameServer(7001);
        World.keepOutput();
        host = new GameHost(shots);
        assertTrue("world", World.enter(host));
    }

    /** Once per class: start(), then lets the lists the stand-in sends after the entry arrive. */
    static void startOnce() throws Exception {
        if (host == null) {
            start(null);
            host.until(() -> GameState.slotMaps[3].size() == 2, 5000);
            host.run(1500);
        }
    }

    @AfterClass
    public static void stop() {
        if (game != null) {
            game.stop();
        }
    }
}
