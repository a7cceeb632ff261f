/*
 * Wraps an IjkVideoView for a screen. It registers the view's prepared, completion and error
 * callbacks once, in the constructor, and turns them into PlayerStateListener calls, while the
 * other methods pass straight through to the view. A typical order is setPlayerStateListener, then
 * play: onLoading comes first, onPlay follows when the view is prepared and started, then
 * onComplete or onError. Every callback uses the listener without a null check, so the listener
 * must be set before play.
 */
package soltarel.com.cn.videoplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.WindowManager;

import soltarel.com.cn.videoplayer.media.IjkVideoView;

/**
 * Plays a video in an IjkVideoView and tells a PlayerStateListener how playback goes.
 */
public class PlayerManager {

    public interface PlayerStateListener {
        void onComplete();

        void onError();

        void onLoading();

        void onPlay();
    }

    /**
     * The screen's touches go here first.
     */
    public GestureDetector gestureDetector;

    private final Activity activity;
    private final IjkVideoView videoView;
    private PlayerStateListener playerStateListener;
    private boolean fullScreenOnly = false;

    /**
     * The listeners are set here, before any play, because IjkVideoView copies its completion and
     * error listeners into each new player when a path is set.
     */
    public PlayerManager(Activity activity, final IjkVideoView videoView) {
        this.activity = activity;
        this.videoView = videoView;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the source is ready, so callers need not call start
                // after play.
                videoView.start();
                playerStateListener.onPlay();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playerStateListener.onComplete();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playerStateListener.onError();
                // Returning true reports the error as handled.
                return true;
            }
        });
    }

    public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
    }

    public void setScaleType(String scaleType) {
        videoView.setScaleType(scaleType);
    }

    /**
     * Full screen when asked for, or always when set full screen only.
     */
    public void playInFullScreen(boolean fullScreen) {
        // fullScreenOnly wins: while it is set, passing false still adds the full-screen flag.
        if (fullScreen || fullScreenOnly)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setPlayerStateListener(PlayerStateListener playerStateListener) {
        this.playerStateListener = playerStateListener;
    }

    /**
     * Reports onLoading, then onPlay once playing; a null path is an error.
     */
    public void play(String path) {
        playerStateListener.onLoading();
        // A null path stops here, after onLoading has been reported, and leaves the view's current
        // source untouched.
        if (path == null) {
            playerStateListener.onError();
            return;
        }
        videoView.setVideoPath(path);
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
    }

    /**
     * Before the view is prepared this is 0, because IjkVideoView reports 0 until then.
     */
    public long getDuration() {
        return videoView.getDuration();
    }

    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void pause() {
        videoView.pause();
    }

    public void start() {
        videoView.start();
    }

    public void stop() {
        videoView.stopPlayback();
    }
}
