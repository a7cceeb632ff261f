/*
 * Declares what a media controller offers: attaching a player control and anchor view, enabling,
 * and showing or hiding, optionally timed.
 */
package soltarel.com.cn.videoplayer.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController
{
    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void show(int timeout);

    void show();

    void hide();

    boolean isShowing();

    void showOnce(View view);
}
