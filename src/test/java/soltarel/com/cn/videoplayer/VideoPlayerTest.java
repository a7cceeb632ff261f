/*
 * Tests VideoPlayerActivity under Robolectric, where ShadowMediaPlayer plays registered media info
 * instead of real video. playing() registers a 10-second clip for URL, opens the activity with it
 * as the fileUrl extra, and waits until the duration label reads 00:10. The tests then drive the
 * play/pause button, the seek bar, tap-to-hide controls, the error dialog for a failing or missing
 * URL, and the control handed to a media controller.
 */
package soltarel.com.cn.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.soltarel.TestHelper;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import soltarel.com.cn.legaldialog.CommonDialog;
import soltarel.com.cn.videoplayer.media.IMediaController;
import soltarel.com.cn.videoplayer.media.IjkVideoView;

/** The video player screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Used only as a key in ShadowMediaPlayer's table, so no server is needed.
     */
    private static final String URL = "http://127.0.0.1/video.mp4";

    private static VideoPlayerActivity open(String fileUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        // Passing null leaves the extra unset, for the missing-URL case.
        if (fileUrl != null)
            intent.putExtra("fileUrl", fileUrl);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    private static VideoPlayerActivity playing() throws Exception {
        // MediaInfo takes duration and preparation delay in ms: 10000 ms shows as 00:10, and no
        // delay lets preparing finish at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));
        VideoPlayerActivity activity = open(URL);
        TestHelper.waitFor(() -> "00:10".equals(text(activity, R.id.tv_duration)));
        return activity;
    }

    private static String text(VideoPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(VideoPlayerActivity activity) {
        // Compares icons by the drawable resource they were made from.
        return shadowOf(((ImageButton) activity.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void player_playsPausesSeeksAndCloses() throws Exception {
        VideoPlayerActivity activity = playing();
        IjkVideoView video = (IjkVideoView) activity.findViewById(R.id.player_view);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.pause_circle_24, icon(activity));
        activity.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.play_circle_24, icon(activity));
        activity.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(video.isPlaying());

        SeekBar bar = (SeekBar) activity.findViewById(R.id.progress_view);
        // The listener is called directly with fromUser true; progress 6000 is expected to show as
        // 00:06.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        TestHelper.waitFor(() -> text(activity, R.id.tv_position).equals("00:06"));
        activity.findViewById(R.id.btn_done).performClick();
        // Done closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controls_hideFourSecondsAfterATap() throws Exception {
        VideoPlayerActivity activity = playing();
        View panel = activity.findViewById(R.id.overlay_panel);
        // A tap on the shown panel hides it, which clears any earlier timer before the timed
        // check.
        panel.performClick();
        TestHelper.waitFor(() -> panel.getVisibility() == View.INVISIBLE);
        activity.findViewById(R.id.media_controller).performClick();
        // A tap on the controller shows the panel at once; the clock starts only after that.
        assertEquals(View.VISIBLE, panel.getVisibility());
        long shown = System.currentTimeMillis();
        TestHelper.waitFor(() -> panel.getVisibility() == View.INVISIBLE);
        // Hiding is expected no sooner than 4000 ms after the panel was shown.
        assertTrue(System.currentTimeMillis() - shown >= 4000);
    }

    @Test
    public void errorOrMissingFileUrl_showsDialogThatCloses() throws Exception {
        // Preparing URL throws IOException, so both the failing URL and the missing extra should
        // end in the same dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException());
        for (String fileUrl : new String[]{URL, null}) {
            VideoPlayerActivity activity = open(fileUrl);
            CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
            assertEquals("视频播放出现问题，请重试或者使用其他方式！",
                    ((TextView) dialog.findViewById(soltarel.com.cn.legaldialog.R.id.tv_dialog_title)).getText().toString());
            dialog.findViewById(soltarel.com.cn.legaldialog.R.id.btn_dialog_ensure).performClick();
            // Confirming the dialog finishes the activity.
            assertTrue(activity.isFinishing());
            // Clears the shadow's dialog record before the next iteration.
            ShadowDialog.reset();
        }
    }

    @Test
    public void mediaController_drivesPlayback() throws Exception {
        VideoPlayerActivity activity = playing();
        MediaController.MediaPlayerControl[] control = new MediaController.MediaPlayerControl[1];
        ((IjkVideoView) activity.findViewById(R.id.player_view)).setMediaController(new IMediaController() {
            public void setMediaPlayer(MediaController.MediaPlayerControl player) { control[0] = player; }
            public void setAnchorView(View view) { }
            public void setEnabled(boolean enabled) { }
            public void show(int timeout) { }
            public void show() { }
            public void hide() { }
            public boolean isShowing() { return false; }
            public void showOnce(View view) { }
        });
        // Pausing through the control must stop playback, and its duration is the registered 10000
        // ms.
        control[0].pause();
        assertFalse(control[0].isPlaying());
        assertEquals(10000, control[0].getDuration());
    }
}
