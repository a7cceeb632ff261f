/*
 * A SurfaceView that plays a video through IjkMediaPlayer and exposes MediaPlayerControl for a
 * controller. setVideoPath releases any previous player, creates a new one, wires its callbacks
 * and prepares it asynchronously. The prepared callback sets mPrepared, and until then the control
 * methods do nothing or return 0. The surface holder is tracked through a callback, so the player
 * gets the display whenever both exist, whichever comes first. Reported video sizes trigger a
 * relayout, and onMeasure fits the video into the given space according to the scale type.
 */
package soltarel.com.cn.videoplayer.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Shows and plays a video through IjkMediaPlayer. An IMediaController set on it drives playback
 * through this view's MediaPlayerControl.
 */
public class IjkVideoView extends SurfaceView implements MediaController.MediaPlayerControl {

    private IjkMediaPlayer mMediaPlayer;
    private boolean mPrepared = false;
    private int mBufferPercentage = 0;
    private int mVideoWidth, mVideoHeight;
    private String mScaleType;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Whichever of surface and player comes second attaches the display; losing the surface
        // detaches it, so the player never draws to a destroyed surface.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                if (mMediaPlayer != null)
                    mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
                if (mMediaPlayer != null)
                    mMediaPlayer.setDisplay(null);
            }
        });
    }

    public void setMediaController(IMediaController controller) {
        // The controller gets this view both as the player it drives and as the view it anchors
        // to.
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * "fitParent" fills the view's parent; any other keeps the video's aspect ratio inside it.
     */
    public void setScaleType(String scaleType) {
        mScaleType = scaleType;
        requestLayout();
    }

    /**
     * Opens the video; the prepared listener is called when it can start. A source that can't be
     * opened goes to the error listener.
     */
    public void setVideoPath(String path) {
        // Releasing the old player first keeps at most one player alive and leaves mPrepared false
        // until the new source is ready.
        stopPlayback();
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                // The prepared listener must already be set, because it is called without a null
                // check.
                mOnPreparedListener.onPrepared(mp);
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mVideoWidth = width;
                mVideoHeight = height;
                requestLayout();
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPercentage = percent;
            }
        });
        // The completion and error listeners are copied now, so listeners set after this call
        // reach only the next player.
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        // If the surface doesn't exist yet, surfaceCreated attaches it later.
        if (mSurfaceHolder != null)
            mMediaPlayer.setDisplay(mSurfaceHolder);
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or prepare is reported like a player error, with
            // MEDIA_ERROR_UNKNOWN and extra 0.
            mOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size when the parent leaves the size open, and the
        // parent's size otherwise.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (!"fitParent".equals(mScaleType) && mVideoWidth > 0 && mVideoHeight > 0) {
            // Comparing cross products avoids division. For a 1280x720 video in 1080x1920,
            // 1280*1920 > 1080*720, so height becomes 1080*720/1280 = 607. A 720x1280 video in
            // 1080x1080 takes the other branch, and width becomes 1080*720/1280 = 607.
            if (mVideoWidth * height > width * mVideoHeight)
                height = width * mVideoHeight / mVideoWidth;
            else
                width = height * mVideoWidth / mVideoHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void start() {
        // A start before preparation is dropped, not queued.
        if (mPrepared)
            mMediaPlayer.start();
    }

    @Override
    public void pause() {
        if (isPlaying())
            mMediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mPrepared)
            mMediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        // mPrepared is checked first, so the player is never asked before it is ready.
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }
}
