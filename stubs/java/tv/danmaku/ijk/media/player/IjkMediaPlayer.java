// Stand-in for ijkplayer's IjkMediaPlayer (ijkplayer is not available here): it decodes nothing
// and answers each call through its IjkEventListeners.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Plays nothing. Every event is delivered synchronously on the caller's thread: 200 after
 * prepareAsync, 600 after seekTo with the position as arg1 and error 0 as arg2, and 700 on start,
 * pause and stop with the new state as arg1 and the old state as arg2. Duration and video size are
 * always 0, and the current position is the last seek position.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    // State numbers as VideoPlayer reads them from event 700.
    private static final int STATE_IDLE = 1;
    private static final int STATE_READY = 3;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_STOPPED = 7;
    private static final int STATE_RELEASED = 9;

    private final List<IjkEventListener> listeners = new CopyOnWriteArrayList<>();
    private IMediaDataSource dataSource;
    private int state = STATE_IDLE;
    private long position;

    public void addIjkEventListener(IjkEventListener listener) {
        this.listeners.add(listener);
    }

    /**
     * No option changes what this stand-in does, so start-on-prepared does not start playback.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    /**
     * 1 is the software decoder and 2 is MediaCodec. This stand-in always reports software.
     */
    public int getVideoDecoder() {
        return 1;
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDataSource(IMediaDataSource dataSource) throws IOException {
        this.dataSource = dataSource;
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
    }

    @Override
    public void prepareAsync() {
        this.state = STATE_READY;
        notifyEvent(200, 0, 0);
    }

    @Override
    public void start() {
        changeState(STATE_PLAYING);
    }

    @Override
    public void pause() {
        changeState(STATE_PAUSED);
    }

    @Override
    public void stop() {
        changeState(STATE_STOPPED);
    }

    @Override
    public void seekTo(long position) {
        this.position = position;
        notifyEvent(600, (int) position, 0);
    }

    /**
     * Closes the data source and sends no event. A close failure is ignored.
     */
    @Override
    public void release() {
        IMediaDataSource source = this.dataSource;
        this.dataSource = null;
        this.state = STATE_RELEASED;
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        return this.position;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    /**
     * Sends 700 even when the state does not change, for example pause while paused.
     */
    private void changeState(int newState) {
        int oldState = this.state;
        this.state = newState;
        notifyEvent(700, newState, oldState);
    }

    private void notifyEvent(int what, int arg1, int arg2) {
        for (IjkEventListener listener : this.listeners) {
            listener.onEvent(this, what, arg1, arg2, null);
        }
    }
}
