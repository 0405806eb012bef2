package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import stub.GameServer;
import stub.UpdateServer;

/**
 * J39: the logo's left soft key starts the title track (raw music7); the activity's pause and
 * resume pause and restart it; a map's track from C=37 AM (taken through the reply dispatch, as
 * Session hands it on) replaces it while the sound chosen at the logo is on.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private Players players;

    @Test
    public void titleTrackPauseResumeAndMapTrack() throws Exception {
        // Every raw track is playable; remember each player the game makes.
        players = new Players();
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, new File("stubs/update"));
        try {
            GameHost host = new GameHost(null);
            assertTrue("logo", host.until(() -> GameLoop.state == 1 && GameLoop.screenState == 4, 10000));
            host.key(1);
            assertTrue("title track playing", host.until(() -> players.playing(0x7f040007) != null, 5000));
            assertEquals(2, GameLoop.state);
            ShadowMediaPlayer title = players.playing(0x7f040007);

            new Instrumentation().callActivityOnPause(GameMidlet.activity);
            assertEquals(State.PAUSED, title.getState());
            new Instrumentation().callActivityOnResume(GameMidlet.activity);
            assertEquals(State.STARTED, title.getState());

            // Map track 1 of C=37 AM: music6 plays, the title track is released.
            CommandBuffer.parse(GameDisplay.splitStrings("C=37=AM=0_1", '&'));
            assertTrue("map track playing", players.playing(0x7f040006) != null);
            assertEquals(State.END, title.getState());
        } finally {
            game.stop();
            update.stop();
        }
    }
}
