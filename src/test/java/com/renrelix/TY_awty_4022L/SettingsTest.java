package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J40 and the rest of J39: the settings panel (page 1 item 5, mode 21) changes its rows with the right key, sends
 * the rows that go to the server, shows the changed values again when reopened; with the
 * volume on the level-up jingle (C=30 UP) plays, and volume 0 releases the music so that the next map track (C=37 AM) does not play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private Players players;
    private GameHost host;

    @Test
    public void settingsRowsKeptSentAndVolumeZeroStopsMusic() throws Exception {
        players = new Players();
        GameServer game = new GameServer(7001);
        try {
            host = new GameHost(null);
            assertTrue("world", World.enter(host));
            host.run(2000);
            host.key(1);
            assertTrue("main menu", host.until(() -> GameState.screenMode == 3 && MenuRenderer.mode == 4, 2000));
            host.key(13);                                  // '6': item 5, settings
            assertTrue("settings", host.until(() -> MenuRenderer.mode == 21, 2000));
            int[] before = MenuRenderer.costs.clone();

            for (int row = 0; row < 15; row++) {           // each row one step on (volume 0 -> 1)
                host.key(22);
                host.key(20);
            }
            for (int i = 0; i < 20 && GameState.menu.selection[2] != 2; i++) {
                host.key(19);                              // back to the volume row
            }
            assertEquals(2, GameState.menu.selection[2]);
            assertTrue("music on", GameState.musicOn);
            // The level-up line plays its jingle (raw music443) while the sound is on.
            CommandBuffer.parse(GameDisplay.splitStrings("C=30=UP=升到2级", '&'));
            assertNotNull("level-up jingle", players.playing(0x7f0401bb));
            for (int v = 0; v < 5; v++) {
                host.key(22);                              // volume up to 5, then 0
            }
            assertEquals("volume 0", 0, MenuRenderer.costs[2]);
            assertFalse("music off", GameState.musicOn);
            assertNull("players released", GameLoop.jingle);
            assertNull("jingle stopped", players.playing(0x7f0401bb));

            assertTrue("team switch sent", host.until(() -> StandIn.last(game, "switchTeam 0") != null, 3000));
            assertNotNull("accept items sent", StandIn.last(game, "ai " + MenuRenderer.costs[5]));
            assertNotNull("friends switch sent", StandIn.last(game, "switchFriends 0"));
            int[] changed = MenuRenderer.costs.clone();
            for (int row = 0; row < 15; row++) {
                if (row != 2) {
                    assertTrue("row " + row + " changed", before[row] != changed[row]);
                }
            }

            host.key(2);                                   // close, reopen: the values are kept
            assertTrue("closed", host.until(() -> GameState.screenMode == 1, 2000));
            host.key(1);
            host.until(() -> MenuRenderer.mode == 4, 2000);
            host.key(13);
            assertTrue("settings again", host.until(() -> MenuRenderer.mode == 21, 2000));
            for (int row = 0; row < 15; row++) {
                assertEquals("row " + row + " kept", changed[row], MenuRenderer.costs[row]);
            }

            // With volume 0 the next map track does not start.
            CommandBuffer.parse(GameDisplay.splitStrings("C=37=AM=0_1", '&'));
            assertNull("no map track", players.playing(0x7f040006));
        } finally {
            game.stop();
        }
    }
}
