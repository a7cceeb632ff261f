/*
 * Plays the video named by the intent's "fileUrl" extra through a PlayerManager wrapping an
 * IjkVideoView, with an overlay of play/pause, done, a seek bar and time labels. onCreate binds
 * the views and starts playback; the manager then calls back onPlay, which hides the loading
 * spinner, marks the player ready and starts two Timers: a 500 ms tick copying duration and
 * position into the seek bar and labels, and a 4-second auto-hide that hides the overlay and goes
 * fullscreen. Tapping the media controller shows the overlay and restarts the auto-hide, and
 * onStop stops playback, cancels both timers and finishes.
 */
package soltarel.com.cn.videoplayer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import soltarel.com.cn.legaldialog.CommonDialog;
import soltarel.com.cn.videoplayer.media.IjkVideoView;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends AppCompatActivity implements PlayerManager.PlayerStateListener, View.OnClickListener
{
    private FrameLayout mMediaControl;
    private FrameLayout mOverlayPanel;
    private IjkVideoView mPlayerView;
    private TextView mDuration;
    private TextView mPosition;
    private SeekBar mProgress;
    private ImageButton mDone;
    private ImageButton mPlayPause;
    /**
     * Created in initPlayer during onCreate and used afterwards by touch handling, seeking, clicks
     * and the progress timer.
     */
    private PlayerManager player;
    private String mPath = "";
    /**
     * Set only in onPlay; until then play/pause clicks are ignored.
     */
    private boolean isReady = false;
    /**
     * One-shot timer that hides the overlay; each startAutoHide replaces it.
     */
    private Timer autoHideControl = null;
    private Timer durationTimer = null;
    /**
     * Configures non-fullscreen, fit-to-parent playback and registers this activity as the state
     * listener before play is called on mPath.
     */
    private void initPlayer(IjkVideoView videoView) {

        player = new PlayerManager(this, videoView);
        player.setFullScreenOnly(false);
        player.setScaleType("fitParent");
        player.playInFullScreen(false);
        player.setPlayerStateListener(this);
        player.play(mPath);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the player's gesture detector first; only events it does not consume reach
        // the default handling.
        boolean consumed = player.gestureDetector.onTouchEvent(event);
        if(consumed){
            return true;
        }else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onComplete() {
        Log.i("Player", "complete");
    }

    @Override
    public void onError() {
        Log.e("Player", "error");
        // The dialog's confirm button both dismisses it and closes the activity, so an error
        // always ends playback here.
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle("视频播放出现问题，请重试或者使用其他方式！");
        dialog.setOnEnsureClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                VideoPlayerActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onLoading() {
        Log.i("Player", "loading");

    }

    @Override
    public void onPlay() {
        mPlayPause.setImageResource(R.drawable.pause_circle_24);
        ProgressBar pb = (ProgressBar) findViewById(R.id.loading_view);
        pb.setVisibility(View.GONE);
        isReady = true;
        // Progress updates and the 4-second auto-hide begin only once playback has actually
        // started.
        startTimer();
        startAutoHide();
    }

    private void showControl() {
        mOverlayPanel.setVisibility(View.VISIBLE);
        // Clearing FLAG_FULLSCREEN brings the status bar back alongside the navigation bar
        // restored below.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        showBottomUIMenu();
        startAutoHide();
    }

    private void hideControl() {
        // This can run on the auto-hide Timer thread, so view and window changes, and the timer's
        // cancel, are posted to the UI thread, where startAutoHide sets the timer.
        VideoPlayerActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                mOverlayPanel.setVisibility(View.INVISIBLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                hideBottomUIMenu();
                if(autoHideControl != null)
                    autoHideControl.cancel();
                autoHideControl = null;
            }
        });
    }

    protected void showBottomUIMenu(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            // View.VISIBLE and SYSTEM_UI_FLAG_VISIBLE are both 0, so both branches clear every
            // system UI flag.
            v.setSystemUiVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // With IMMERSIVE_STICKY a swipe shows the bars only briefly and they hide again
            // without clearing these flags.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void startAutoHide() {
        // Cancelling the previous timer keeps one pending hide, so each call pushes the deadline
        // back to 4 s from now.
        if(autoHideControl != null)
            autoHideControl.cancel();
        autoHideControl = new Timer();
        autoHideControl.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer thread; hideControl posts its work to the UI thread.
                hideControl();
            }
        }, 4000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves mPath null, and it is passed to play as is.
        mPath = getIntent().getStringExtra("fileUrl");
        setContentView(R.layout.activity_video_player);

        mPlayerView = (IjkVideoView) findViewById(R.id.player_view);
        mOverlayPanel = (FrameLayout) findViewById(R.id.overlay_panel);
        mOverlayPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideControl();
            }
        });
        mMediaControl = (FrameLayout) findViewById(R.id.media_controller);
        mMediaControl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showControl();
            }
        });

        mDuration = (TextView) findViewById(R.id.tv_duration);
        mPosition = (TextView) findViewById(R.id.tv_position);
        mProgress = (SeekBar) findViewById(R.id.progress_view);
        mDone = (ImageButton) findViewById(R.id.btn_done);
        mDone.setOnClickListener(this);
        mPlayPause = (ImageButton) findViewById(R.id.btn_play_pause);
        mPlayPause.setOnClickListener(this);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress timer's setProgress also fires this callback with fromUser false;
                // without the check every tick would seek.
                if(fromUser==true) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        initPlayer(mPlayerView);



    }

    /**
     * Stopping any earlier timer first keeps only one ticking even if onPlay fires again, for
     * example after a pause and resume.
     */
    private void startTimer() {
        stopTimer();
        durationTimer = new Timer();
        // First tick runs 500 ms after scheduling, then every 500 ms.
        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs off the UI thread, so reading the player and touching the
                // views is posted to it.
                VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @SuppressLint({"NewApi", "DefaultLocale"})
                    @Override
                    public void run() {

                        long duration = player.getDuration();
                        long position = player.getCurrentPosition();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            mProgress.setMin(0);
                        // The bar's max is the raw duration value, so the progress a user drags is
                        // in the same unit that seekTo receives.
                        mProgress.setMax((int)duration);
                        mProgress.setProgress((int)position);

                        mDuration.setText(formatedDurationMilli(duration));
                        mPosition.setText(formatedDurationMilli(position));
                    }
                });
            }
        }, 500, 500);
    }

    /**
     * Example: 3,725,000 gives 3725 s, hour 1, remainder 125, minute 2, second 5, shown "1:02:05";
     * 65,000 gives "01:05", with hours omitted when zero. Locale.US keeps ASCII digits.
     */
    private static String formatedDurationMilli(long duration) {
        int totalSecond = (int) duration / 1000;
        int hour = totalSecond / 3600;
        int secondInHour = totalSecond % 3600;
        int minute = secondInHour / 60;
        int second = secondInHour % 60;

        String formatedText;
        if (hour > 0) {
            formatedText = String.format(Locale.US, "%d:%02d:%02d", hour, minute, second);
        } else {
            formatedText = String.format(Locale.US, "%02d:%02d", minute, second);
        }
        return formatedText;
    }
    /**
     * Nulling after cancel makes a second call do nothing.
     */
    private void stopTimer() {
        if(durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops and both timers are cancelled before the activity finishes, so no tick or
        // hide runs against a finishing screen.
        player.stop();
        stopTimer();
        IjkMediaPlayer.native_profileEnd();
        if(autoHideControl != null)
            autoHideControl.cancel();
        // Leaving the screen ends the activity rather than keeping it for a return.
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Done closes the screen; play/pause toggles the player and swaps its icon to show the
        // action a next tap would take.
        if(v.getId()== R.id.btn_done)
            finish();
        else if(v.getId()==R.id.btn_play_pause) {
            if(isReady==false)
                return;
            if (player.isPlaying()) {
                player.pause();
                mPlayPause.setImageResource(R.drawable.play_circle_24);
            } else {
                player.start();
                mPlayPause.setImageResource(R.drawable.pause_circle_24);
            }
        }
    }
}
