/*
 * Plays video into a NativeRenderer texture using either the Ijk player or SystemMediaPlayer, and
 * reports each event to the caller as a map sent under one method name. Ijk events reach onEvent
 * directly. For the system player, the constructor wires listeners that translate prepare, info
 * and size callbacks into the same numeric codes, plus a 50 ms poller that emits position updates.
 * onEvent builds the outgoing events and keeps the shared state: rotation and the stored size
 * decide which dimensions are reported, and prepared with pendingSeekPosition keeps one seek in
 * flight while holding the newest request. After release, start, pause, stop and seekTo leave the
 * player alone.
 */
package app.hardware;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.cyvalia.monitorplusflutter.NativeRenderer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import plugin.MethodCaller;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkEventListener;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public final class VideoPlayer implements IjkEventListener {
    public final MethodCaller caller;
    public final Context context;
    public Handler handler;
    public IMediaPlayer player;
    /**
     * True when a seek may be sent straight to the player. It is set when initialized is sent and
     * on each seek completion, and cleared when a seek is issued and on stop.
     */
    public boolean prepared;
    public final NativeRenderer renderer;
    /**
     * Stays -1 until the rotation is known. The system path sets it to 0 when prepared; otherwise
     * it changes only through code 404.
     */
    public int rotation;
    /**
     * The state arguments of code 700 are compared against statePlaying.
     */
    public final int stateCompleted;
    public final int stateError;
    public final int stateIdle;
    public final int statePaused;
    public final int statePlaying;
    public final int statePreparing;
    public final int stateReady;
    public final int stateReleased;
    public final int stateStopped;
    public final boolean useIjk;
    /**
     * Holds the size as the decoder reported it, before any rotation swap, so a later rotation
     * event can resend it.
     */
    public int videoHeight;
    public int videoWidth;
    /**
     * -1 means no seek is queued. Otherwise it holds the latest position requested while a seek
     * was still running or the media was not yet initialized.
     */
    public int pendingSeekPosition = -1;

    public VideoPlayer(Context context, MethodCaller caller, NativeRenderer renderer, boolean useIjk) {
        IMediaPlayer iMediaPlayer;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(caller, "caller");
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        this.context = context;
        this.caller = caller;
        this.renderer = renderer;
        this.useIjk = useIjk;
        this.stateIdle = 1;
        this.statePreparing = 2;
        this.stateReady = 3;
        this.statePlaying = 4;
        this.statePaused = 5;
        this.stateCompleted = 6;
        this.stateStopped = 7;
        this.stateError = 8;
        this.stateReleased = 9;
        this.rotation = -1;
        // The Ijk player reports through this object's onEvent, so the listeners and poller below
        // are set up only for the system player.
        if (useIjk) {
            IjkMediaPlayer ijkPlayer = new IjkMediaPlayer();
            ijkPlayer.addIjkEventListener(this);
            ijkPlayer.setOption(4, "enable-position-notify", 1);
            ijkPlayer.setOption(4, "mediacodec-all-videos", 1);
            ijkPlayer.setOption(4, "start-on-prepared", 1);
            ijkPlayer.setOption(4, "overlay-format", "fcc-_es2");
            iMediaPlayer = ijkPlayer;
        } else {
            SystemMediaPlayer systemPlayer = new SystemMediaPlayer(context);
            // Each listener converts a system-player callback into an onEvent code, so both
            // backends share one event path.
            systemPlayer.setOnPreparedListener(mp -> handlePrepared(this, mp));
            systemPlayer.setOnInfoListener((mp, what, extra) -> handleInfo(this, mp, what, extra));
            systemPlayer.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) -> handleVideoSizeChanged(this, mp, width, height, sarNum, sarDen));
            // last reported position, null until the first report
            Ref.ObjectRef lastPosition = new Ref.ObjectRef();
            // A handler on the main looper. release nulls this field, and that is how the poller
            // stops.
            this.handler = new Handler(Looper.getMainLooper());
            Runnable poller = new Runnable() {
                @Override
                public void run() {
                    if (VideoPlayer.getPlayer(VideoPlayer.this) != null) {
                        IMediaPlayer currentPlayer = VideoPlayer.getPlayer(VideoPlayer.this);
                        Intrinsics.checkNotNull(currentPlayer);
                        long currentPosition = currentPlayer.getCurrentPosition();
                        Long lastValue = (Long) lastPosition.element;
                        // For example, readings of 0, 0 and 120 send events on the first and third
                        // ticks only, because the first reading is compared against null.
                        if (lastValue == null || lastValue.longValue() != currentPosition) {
                            lastPosition.element = Long.valueOf(currentPosition);
                            Map event = new HashMap();
                            event.put("event", "positionUpdated");
                            event.put("position", Long.valueOf(currentPosition));
                            VideoPlayer.postEvent(VideoPlayer.this, event);
                        }
                    }
                    Handler currentHandler = VideoPlayer.getHandler(VideoPlayer.this);
                    if (currentHandler != null) {
                        // Reposting reads the field on each tick, so once release clears it the
                        // loop ends after at most one more run, and that run finds no player.
                        currentHandler.postDelayed(this, 50);
                    }
                }
            };
            Handler mainHandler = this.handler;
            if (mainHandler != null) {
                mainHandler.postDelayed(poller, 50);
            }
            iMediaPlayer = systemPlayer;
        }
        this.player = iMediaPlayer;
        // Both backends draw into a Surface over the renderer's input texture.
        iMediaPlayer.setSurface(new Surface(renderer.getInputTexture()));
    }

    public static final void handlePrepared(VideoPlayer videoPlayer, IMediaPlayer p) {
        // Rotation is set to 0 before the size event, so onEvent reports the size instead of
        // holding it back; initialized goes out before the size.
        videoPlayer.rotation = 0;
        videoPlayer.onEvent(null, 200, 0, 0, null);
        IMediaPlayer iMediaPlayer = videoPlayer.player;
        Intrinsics.checkNotNull(iMediaPlayer);
        videoPlayer.onEvent(null, 400, iMediaPlayer.getVideoWidth(), iMediaPlayer.getVideoHeight(), null);
    }

    /**
     * 10001 becomes a rotation event with extra as the degrees. 10100 becomes a seek completion at
     * the current position with error 0. 100101 becomes isPlayingChanged, where extra 1 means
     * playing. Other codes are ignored, and true is returned for every code.
     */
    public static final boolean handleInfo(VideoPlayer videoPlayer, IMediaPlayer p, int what, int extra) {
        Map event = new HashMap();
        if (what != 10001) {
            if (what != 10100) {
                if (what == 100101) {
                    event.put("isPlaying", extra == 1);
                    event.put("event", "isPlayingChanged");
                    videoPlayer.sendEvent(event);
                }
            } else {
                IMediaPlayer iMediaPlayer = videoPlayer.player;
                Intrinsics.checkNotNull(iMediaPlayer);
                videoPlayer.onEvent(null, 600, (int) iMediaPlayer.getCurrentPosition(), 0, null);
            }
        } else {
            videoPlayer.onEvent(null, 404, extra, 0, null);
        }
        return true;
    }

    public static final void handleVideoSizeChanged(VideoPlayer videoPlayer, IMediaPlayer p, int width, int height, int sarNum, int sarDen) {
        // Routed through code 400 so the rotation swap applies; the sample aspect ratio is not
        // used.
        videoPlayer.onEvent(null, 400, width, height, null);
    }

    public static final IMediaPlayer getPlayer(VideoPlayer videoPlayer) {
        return videoPlayer.player;
    }

    public static final Handler getHandler(VideoPlayer videoPlayer) {
        return videoPlayer.handler;
    }

    public static final void postEvent(VideoPlayer videoPlayer, Object event) {
        videoPlayer.sendEvent(event);
    }

    public final void release() {
        // The handler is cleared first so the poller stops. Nulling the player makes the later
        // null checks skip it.
        this.handler = null;
        IMediaPlayer iMediaPlayer = this.player;
        if (iMediaPlayer != null) {
            iMediaPlayer.stop();
            iMediaPlayer.release();
            this.player = null;
        }
    }

    public final long getCurrentPosition() {
        IMediaPlayer iMediaPlayer = this.player;
        // Precondition: release has not run. After release, checkNotNull throws
        // NullPointerException.
        Intrinsics.checkNotNull(iMediaPlayer);
        return iMediaPlayer.getCurrentPosition();
    }

    public final void onPlayingStateChanged(int newState, int oldState) {
        Map event = new HashMap();
        event.put("event", "isPlayingChanged");
        int i = this.statePlaying;
        // Sends only on a move into or out of playing. For example, 5 to 4 sends true, 4 to 7
        // sends false, and 5 to 7 sends nothing.
        if (newState == i && oldState != i) {
            event.put("isPlaying", true);
            sendEvent(event);
        } else if (newState != i && oldState == i) {
            event.put("isPlaying", false);
            sendEvent(event);
        }
    }

    public final void pause() {
        try {
            if (false) {
                throw (IOException) null;
            }
            IMediaPlayer iMediaPlayer = this.player;
            if (iMediaPlayer != null) {
                iMediaPlayer.pause();
            }
        } catch (IOException e) {
            Log.e("VideoPlayer", "Failed to pause: " + e.getMessage());
        }
    }

    public final void start() {
        try {
            if (false) {
                throw (IOException) null;
            }
            IMediaPlayer iMediaPlayer = this.player;
            if (iMediaPlayer != null) {
                iMediaPlayer.start();
            }
        } catch (IOException e) {
            Log.e("VideoPlayer", "Failed to start: " + e.getMessage());
        }
    }

    public final void seekTo(int position) {
        try {
            if (false) {
                throw (IOException) null;
            }
            // For example, seekTo(1000) while prepared issues the seek and clears prepared.
            // seekTo(2000) and then seekTo(3000) during that seek leave only 3000 queued. Code 600
            // then sets prepared and replays seekTo(3000).
            if (this.prepared) {
                // The queue is cleared before the seek is issued, so a replay from code 600 or
                // sendInitialized does not repeat the same seek.
                this.pendingSeekPosition = -1;
                this.prepared = false;
                IMediaPlayer iMediaPlayer = this.player;
                if (iMediaPlayer != null) {
                    iMediaPlayer.seekTo((long) position);
                }
                return;
            }
            // not ready for a seek yet: keep it until initialization or the current one completes
            this.pendingSeekPosition = position;
        } catch (IOException e) {
            Log.e("VideoPlayer", "Failed to seek: " + e.getMessage());
        }
    }

    public final void sendEvent(Object event) {
        // Every event uses this one method name, and the map's event key tells the receiver which
        // event it is.
        this.caller.invokeMethod("videoPlayerEvent", event);
    }

    /**
     * prepared is set before the event is sent, so a seek the caller makes in response is issued
     * immediately. A seek queued while preparing is issued after the event.
     */
    public final void sendInitialized() {
        Map event = new HashMap();
        event.put("event", "initialized");
        IMediaPlayer iMediaPlayer = this.player;
        Intrinsics.checkNotNull(iMediaPlayer);
        event.put("duration", Long.valueOf(iMediaPlayer.getDuration()));
        event.put("width", Integer.valueOf(iMediaPlayer.getVideoWidth()));
        event.put("height", Integer.valueOf(iMediaPlayer.getVideoHeight()));
        // For Ijk, the flag comes from comparing its video decoder value with 2; the system player
        // always reports true.
        if (iMediaPlayer instanceof IjkMediaPlayer) {
            event.put("isHardwareAccelerated", Boolean.valueOf(((IjkMediaPlayer) iMediaPlayer).getVideoDecoder() == 2));
        } else {
            event.put("isHardwareAccelerated", Boolean.valueOf(iMediaPlayer instanceof SystemMediaPlayer));
        }
        this.prepared = true;
        sendEvent(event);
        int pending = this.pendingSeekPosition;
        if (pending != -1) {
            seekTo(pending);
        }
    }

    /**
     * Handles Ijk callbacks and the codes made up by the system-player listeners; any unknown code
     * is ignored.
     */
    @Override
    public void onEvent(IjkMediaPlayer ijkPlayer, int what, int arg1, int arg2, Object obj) {
        int height;
        Map event = new HashMap();
        switch (what) {
            case 100:
                // arg1 is sent as text under string and arg2 under error. obj goes through
                // String.valueOf, so a null obj becomes "null".
                event.put("event", "error");
                event.put("string", String.valueOf(arg1));
                event.put("error", Integer.valueOf(arg2));
                event.put("extra", String.valueOf(obj));
                sendEvent(event);
                return;
            case 200:
                sendInitialized();
                return;
            case 400:
                event.put("event", "sizeUpdated");
                int degrees = this.rotation;
                // Rotations of 0 and 180 keep the decoder's width and height.
                if (degrees == 0 || degrees == 180) {
                    this.videoWidth = arg1;
                    this.videoHeight = arg2;
                    event.put("width", Integer.valueOf(arg1));
                    event.put("height", Integer.valueOf(arg2));
                    sendEvent(event);
                    this.renderer.setViewSize(arg1, arg2);
                    return;
                } else if (degrees == 90 || degrees == 270) {
                    this.videoWidth = arg1;
                    this.videoHeight = arg2;
                    event.put("width", Integer.valueOf(arg2));
                    event.put("height", Integer.valueOf(arg1));
                    sendEvent(event);
                    this.renderer.setViewSize(arg2, arg1);
                    return;
                } else {
                    // rotation not known yet: remember the size until it is
                    this.videoWidth = arg1;
                    this.videoHeight = arg2;
                    return;
                }
            case 404:
                event.put("event", "rotateUpdated");
                event.put("degree", Integer.valueOf(arg1));
                // The rotation is stored before the size is replayed, so the replay takes the
                // matching branch.
                this.rotation = arg1;
                sendEvent(event);
                int width = this.videoWidth;
                // The size is replayed only when both stored dimensions are positive, so a
                // rotation that arrives before any size waits for the next size event.
                if (width > 0 && (height = this.videoHeight) > 0) {
                    onEvent(null, 400, width, height, null);
                    return;
                }
                return;
            case 510:
                event.put("event", "positionUpdated");
                // Here the position arrives as an int argument, while the system poller sends a
                // long.
                event.put("position", Integer.valueOf(arg1));
                sendEvent(event);
                return;
            case 600:
                event.put("event", "seekCompleted");
                event.put("position", Integer.valueOf(arg1));
                event.put("error", Integer.valueOf(arg2));
                // prepared is set before the event goes out, so a seek made in response is issued
                // at once; otherwise the newest queued seek is replayed.
                this.prepared = true;
                sendEvent(event);
                int pending = this.pendingSeekPosition;
                if (pending != -1) {
                    seekTo(pending);
                    return;
                }
                return;
            case 700:
                // arg1 is the new state and arg2 the old one.
                onPlayingStateChanged(arg1, arg2);
                return;
            default:
                return;
        }
    }

    public final void setDataSource(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        try {
            IMediaPlayer iMediaPlayer = this.player;
            // The Ijk player reads the url as a local file path through FileMediaDataSource; the
            // system player parses it as a Uri.
            if (iMediaPlayer instanceof IjkMediaPlayer) {
                iMediaPlayer.setDataSource(new FileMediaDataSource(new File(url)));
            } else if (iMediaPlayer != null) {
                iMediaPlayer.setDataSource(this.context, Uri.parse(url));
            }
            if (iMediaPlayer != null) {
                // Preparation runs asynchronously. For the system player, completion comes back
                // through handlePrepared as code 200.
                iMediaPlayer.prepareAsync();
            }
        } catch (IOException e) {
            // Load failures are only logged; no error event is sent.
            Log.e("VideoPlayer", "Failed to load media: " + e.getMessage());
        }
    }

    public final void stop() {
        // With prepared cleared, seeks made after stop are queued until the next initialized event
        // or seek completion.
        this.prepared = false;
        try {
            if (false) {
                throw (IOException) null;
            }
            IMediaPlayer iMediaPlayer = this.player;
            if (iMediaPlayer != null) {
                iMediaPlayer.stop();
            }
        } catch (IOException e) {
            Log.e("VideoPlayer", "Failed to stop: " + e.getMessage());
        }
    }

    /**
     * Serves random-access reads from a local file for the Ijk player.
     */
    public static final class FileMediaDataSource implements IMediaDataSource {
        public RandomAccessFile file;
        public long size;

        public FileMediaDataSource(File source) {
            try {
                // If opening fails, file stays null and size is -1, and every non-empty read then
                // returns -1.
                this.file = new RandomAccessFile(source, "r");
                this.size = this.file.length();
            } catch (IOException e) {
                this.file = null;
                this.size = -1;
                Log.e("DataSource", "failed to open RandomAccess" + e.getMessage());
            }
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int count) {
            Intrinsics.checkNotNullParameter(buffer, "buffer");
            // A zero-length read returns 0 even when the file could not be opened.
            if (count == 0) {
                return 0;
            }
            if (this.file == null) {
                return -1;
            }
            try {
                RandomAccessFile randomAccessFile = this.file;
                // Seeks only when the file pointer differs from the position, so back-to-back
                // sequential reads skip the seek.
                if (randomAccessFile.getFilePointer() != position) {
                    randomAccessFile.seek(position);
                }
                // Returns the number of bytes read, or -1 at end of file as RandomAccessFile does.
                // An IOException also gives -1.
                return randomAccessFile.read(buffer, offset, count);
            } catch (IOException e) {
                Log.e("DataSource", "failed to read" + e.getMessage());
                return -1;
            }
        }

        @Override
        public long getSize() {
            return this.size;
        }

        @Override
        public void close() {
            // A second close does nothing. If close throws, file and size keep their values.
            if (this.file != null) {
                try {
                    this.file.close();
                    this.size = 0;
                    this.file = null;
                } catch (IOException e) {
                    Log.e("DataSource", "failed to close" + e.getMessage());
                }
            }
        }
    }
}
