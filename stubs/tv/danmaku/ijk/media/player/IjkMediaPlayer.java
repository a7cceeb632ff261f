package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

/**
 * Stand-in for the native player library's IjkMediaPlayer, which no registry serves here: it hands
 * playback on to android.media.MediaPlayer.
 */
public class IjkMediaPlayer extends MediaPlayer {

    /**
     * Ends the native library's profiling; the stand-in has none to end.
     */
    public static void native_profileEnd() {
    }
}
