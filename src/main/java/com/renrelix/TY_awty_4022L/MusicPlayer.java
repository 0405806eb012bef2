/*
 * Keeps one shared MediaPlayer for music. Constructing with a resource id releases any previous
 * player and loads the new one; pause() and resume() switch playback and track it in playing;
 * release() or a completion callback frees it.
 */
package com.renrelix.TY_awty_4022L;

import android.media.MediaPlayer;

public final class MusicPlayer implements MediaPlayer.OnCompletionListener {
    
    private static MediaPlayer player;
    private static boolean playing = false;
    
    public MusicPlayer(int resId) {
        // Id 0 leaves the current player as it is.
        if (resId == 0)
            return;
        
        try {
            release();
            
            player = MediaPlayer.create(GameMidlet.activity, resId);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void pause() {
        if (player == null || !playing)
            return;
        
        try {
            player.pause();
            playing = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void resume() {
        if (player == null || playing)
            return;
        
        try {
            playing = true;
            player.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void release() {
        if (player != null) {
            player.release();
            // With player null, pause() and resume() return at once until a new instance loads
            // music.
            player = null;
            playing = false;
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        release();
    }
    
}
