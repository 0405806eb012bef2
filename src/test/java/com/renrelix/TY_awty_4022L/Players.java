package com.renrelix.TY_awty_4022L;

import android.media.MediaPlayer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** From its making on: every raw track is playable, and each player the game makes is remembered. */
final class Players {
    private final List<MediaPlayer> made = new CopyOnWriteArrayList<>();

    Players() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
    }

    /** The player of raw track resId that is playing, or null. */
    ShadowMediaPlayer playing(int resId) {
        for (MediaPlayer p : made) {
            ShadowMediaPlayer s = Shadow.extract(p);
            if (s.getSourceResId() == resId && s.getState() == State.STARTED) {
                return s;
            }
        }
        return null;
    }
}
