package app.hardware;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Runs android.media.MediaPlayer behind IMediaPlayer. Besides prepared and video size, it reports a
 * finished seek as info 10100, and start, pause and stop as info 100101 with extra 1 for playing
 * and 0 otherwise. MediaPlayer's own info and error callbacks are not forwarded.
 */
public final class SystemMediaPlayer implements IMediaPlayer {
    public final Context context;
    public final MediaPlayer mediaPlayer;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    public SystemMediaPlayer(Context context) {
        this.context = context;
        this.mediaPlayer = new MediaPlayer();
        // The system callbacks arrive on the looper of the creating thread (the main looper when
        // it has none). They read the listeners at call time, so listeners set later still
        // receive them.
        this.mediaPlayer.setOnPreparedListener(mp -> {
            OnPreparedListener listener = this.onPreparedListener;
            if (listener != null) {
                listener.onPrepared(this);
            }
        });
        this.mediaPlayer.setOnSeekCompleteListener(mp -> notifyInfo(10100, 0));
        // MediaPlayer gives no sample aspect ratio, so square pixels (1/1) are reported.
        this.mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            OnVideoSizeChangedListener listener = this.onVideoSizeChangedListener;
            if (listener != null) {
                listener.onVideoSizeChanged(this, width, height, 1, 1);
            }
        });
    }

    public final void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public final void setOnInfoListener(OnInfoListener listener) {
        this.onInfoListener = listener;
    }

    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        this.onVideoSizeChangedListener = listener;
    }

    @Override
    public void setSurface(Surface surface) {
        this.mediaPlayer.setSurface(surface);
    }

    /**
     * The source is read through an android.media.MediaDataSource that forwards every call.
     */
    @Override
    public void setDataSource(IMediaDataSource dataSource) {
        this.mediaPlayer.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return dataSource.readAt(position, buffer, offset, size);
            }

            @Override
            public long getSize() throws IOException {
                return dataSource.getSize();
            }

            @Override
            public void close() throws IOException {
                dataSource.close();
            }
        });
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        this.mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void prepareAsync() {
        this.mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        this.mediaPlayer.start();
        notifyInfo(100101, 1);
    }

    @Override
    public void pause() {
        this.mediaPlayer.pause();
        notifyInfo(100101, 0);
    }

    /**
     * Reports not playing even when the player was not playing.
     */
    @Override
    public void stop() {
        this.mediaPlayer.stop();
        notifyInfo(100101, 0);
    }

    /**
     * MediaPlayer.seekTo takes an int, so the position is narrowed with a plain cast.
     */
    @Override
    public void seekTo(long position) {
        this.mediaPlayer.seekTo((int) position);
    }

    @Override
    public void release() {
        this.mediaPlayer.release();
    }

    @Override
    public long getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return this.mediaPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return this.mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return this.mediaPlayer.getVideoHeight();
    }

    private void notifyInfo(int what, int extra) {
        OnInfoListener listener = this.onInfoListener;
        if (listener != null) {
            listener.onInfo(this, what, extra);
        }
    }
}
