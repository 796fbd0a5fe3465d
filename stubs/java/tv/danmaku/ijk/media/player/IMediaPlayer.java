// Stand-in for ijkplayer's IMediaPlayer (ijkplayer is not available here): only the members this
// project calls.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Player interface shared by IjkMediaPlayer and app.hardware.SystemMediaPlayer. Positions and
 * durations are in milliseconds.
 */
public interface IMediaPlayer {
    void setSurface(Surface surface);

    void setDataSource(IMediaDataSource dataSource) throws IOException;

    void setDataSource(Context context, Uri uri) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void seekTo(long position);

    void release();

    long getCurrentPosition();

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    /**
     * Returns true when the info was handled.
     */
    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /**
     * sarNum/sarDen is the sample aspect ratio, 1/1 for square pixels.
     */
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
