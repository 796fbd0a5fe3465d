package com.cyvalia.monitorplusflutter;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Streams PCM buffers into an AudioTrack. After any init or write failure, failed stays set and
 * every later buffer is dropped without error.
 */
public final class AudioTrackSink implements AudioSink {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "UvcAudioTrackRcv";
    public AudioTrackSink(int sampleRate, int channels, int bitsPerSample) {
        initTrack(sampleRate, channels, bitsPerSample);
    }

    public final void initTrack(int sampleRate, int channels, int bitsPerSample) {
        // 4 is CHANNEL_OUT_MONO and 12 is CHANNEL_OUT_STEREO. Any channel count other than 1 plays
        // as stereo.
        int channelConfig = channels == 1 ? 4 : 12;
        // The value is used as an AudioFormat encoding constant: 2 is 16-bit PCM, 3 is 8-bit PCM
        // and 4 is float. Anything else falls back to 2.
        int encoding = (bitsPerSample == 2 || bitsPerSample == 3 || bitsPerSample == 4) ? bitsPerSample : 2;
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
            // getMinBufferSize returns a negative error code for an unsupported rate, channel or
            // encoding combination.
            if (minBufferSize <= 0) {
                Log.e(TAG, "Invalid minBufferSize=" + minBufferSize + " for " + sampleRate + "/" + channelConfig + "/" + encoding);
                this.failed = true;
                return;
            }
            // Example: a minimum of 3528 bytes gives a 14112-byte buffer.
            int bufferSize = minBufferSize * 4;
            // Usage 1 is USAGE_MEDIA; content type 2 is CONTENT_TYPE_MUSIC.
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(2)
                .build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfig)
                .setEncoding(encoding)
                .build();
            // Mode 1 is MODE_STREAM; session 0 lets the system generate a session id.
            AudioTrack track = new AudioTrack(attributes, audioFormat, bufferSize, 1, 0);
            this.track = track;
            // State 1 is STATE_INITIALIZED. A track in any other state is released here and never
            // used.
            if (track.getState() != 1) {
                AudioTrack tt = this.track;
                Log.e(TAG, "AudioTrack not initialized (state=" + (tt != null ? Integer.valueOf(tt.getState()) : null) + ")");
                AudioTrack tt2 = this.track;
                if (tt2 != null) {
                    tt2.release();
                }
                this.track = null;
                this.failed = true;
                return;
            }
            AudioTrack tt3 = this.track;
            if (tt3 != null) {
                tt3.play();
            }
        } catch (Throwable t) {
            String crash = ExceptionsKt.stackTraceToString(t);
            Log.e(TAG, "AudioTrack init failed: " + t + "\n" + crash);
            this.track = null;
            this.failed = true;
        }
    }

    @Override
    public void process(ByteBuffer data, long offsetInfo, AudioSink.AudioFormatInfo info) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(info, "info");
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            if (this.stopped || this.failed) {
                return;
            }
            AudioTrack track = this.track;
            if (track == null) {
                return;
            }
            int size = data.remaining();
            if (size <= 0) {
                return;
            }
            try {
                // Mode 1 is WRITE_NON_BLOCKING, so a full track buffer drops the unwritten
                // remainder instead of blocking while the lock is held. A negative result is an
                // error code.
                int written = track.write(data, size, 1);
                if (written < 0) {
                    Log.e(TAG, "AudioTrack.write returned " + written + " \u2014 fatal, drop subsequent buffers");
                    this.failed = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "AudioTrack.write threw: " + t);
                this.failed = true;
            }
            Unit unit = Unit.INSTANCE;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Idempotent. Once stopped, the sink ignores all input and cannot be restarted.
     */
    public final void stopAndRelease() {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            if (this.stopped) {
                return;
            }
            this.stopped = true;
            try {
                AudioTrack tt = this.track;
                if (tt != null) {
                    tt.stop();
                }
            } catch (Throwable e) {
                e.toString();
            }
            try {
                AudioTrack tt2 = this.track;
                if (tt2 != null) {
                    tt2.release();
                }
            } catch (Throwable e2) {
                Log.e(TAG, "audioTrack.release failed: " + e2);
            }
            this.track = null;
        } finally {
            reentrantLock.unlock();
        }
    }

    public AudioTrack track;
    public boolean stopped;
    public boolean failed;
    public final ReentrantLock lock = new ReentrantLock();

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }
}
