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

    /** Once per class: start(), then lets the lists and data the stand-in sends after the entry arrive. */
    static void startOnce() throws Exception {
        if (host == null) {
            start(null);
            host.until(() -> GameState.slotMaps[3].size() == 2, 5000);
            World.settle(host, game);
        }
    }

    /** Closes what is open, then main menu page 1 or 2 (soft keys) and an item by its digit (Android key code). */
    static void pick(boolean page2, int digitKey) {
        for (int i = 0; i < 4 && GameState.screenMode != 1; i++) {
            host.key(2);
            host.run(300);
        }
        host.key(page2 ? 2 : 1);
        assertTrue(host.until(() -> MenuRenderer.mode == 4 && GameState.subState == (page2 ? 2 : 1), 2000));
        host.key(digitKey);
        host.run(800);
    }

    @AfterClass
    public static void stop() {
        if (game != null) {
            game.stop();
        }
    }
}
