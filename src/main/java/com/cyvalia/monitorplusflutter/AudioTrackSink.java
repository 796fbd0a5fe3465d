/*
 * Plays raw PCM buffers through a streaming AudioTrack. The constructor builds and starts the
 * track through initTrack, process writes each buffer without blocking, and stopAndRelease stops
 * and frees the track. The track and the stopped and failed flags are guarded by one lock in
 * process and stopAndRelease, and once either flag is set, process drops every later buffer. Setup
 * failures are logged and mark the sink failed instead of throwing, so a sink that could not start
 * stays silent.
 */
package com.cyvalia.monitorplusflutter;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.ExceptionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AudioTrackSink implements AudioSink {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "UvcAudioTrackRcv";
    public AudioTrackSink(int sampleRate, int channels, int audioEncoding) {
        initTrack(sampleRate, channels, audioEncoding);
    }

    /**
     * On any failure it leaves track null and failed true, which turns process into a no-op.
     */
    public final void initTrack(int sampleRate, int channels, int audioEncoding) {
        // Any channel count other than 1 plays as stereo.
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The value is used as an AudioFormat encoding constant. Anything but 16-bit PCM, 8-bit PCM
        // or float falls back to 16-bit PCM.
        int encoding = (audioEncoding == AudioFormat.ENCODING_PCM_16BIT || audioEncoding == AudioFormat.ENCODING_PCM_8BIT || audioEncoding == AudioFormat.ENCODING_PCM_FLOAT) ? audioEncoding : AudioFormat.ENCODING_PCM_16BIT;
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
            // getMinBufferSize reports an unsupported rate, channel and encoding combination as
            // zero or a negative error code, so no track is built for it.
            if (minBufferSize <= 0) {
                Log.e(TAG, "Invalid minBufferSize=" + minBufferSize + " for " + sampleRate + "/" + channelConfig + "/" + encoding);
                this.failed = true;
                return;
            }
            // With four times the minimum, more data fits before a non-blocking write comes back
            // short; for example, a 3840-byte minimum gives 15360 bytes.
            int bufferSize = minBufferSize * 4;
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfig)
                .setEncoding(encoding)
                .build();
            // In MODE_STREAM, data arrives through repeated write calls from process.
            AudioTrack track = new AudioTrack(attributes, audioFormat, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            this.track = track;
            // A track in any other state is released here and never used.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack not initialized (state=" + track.getState() + ")");
                track.release();
                this.track = null;
                this.failed = true;
                return;
            }
            track.play();
        } catch (Throwable t) {
            // Any throwable from building or starting the track ends here, including an
            // unsupported format, and the sink is marked failed.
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
        // Holding the lock keeps a write from overlapping stopAndRelease, which releases and nulls
        // this same track.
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
            // Only the bytes between position and limit are written.
            int size = data.remaining();
            if (size <= 0) {
                return;
            }
            try {
                // A full track buffer drops the unwritten remainder instead of blocking while the
                // lock is held. A negative result is an error code.
                int written = track.write(data, size, AudioTrack.WRITE_NON_BLOCKING);
                // A single failed write disables the sink for good, because failed is never
                // cleared.
                if (written < 0) {
                    Log.e(TAG, "AudioTrack.write returned " + written + " \u2014 fatal, drop subsequent buffers");
                    this.failed = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "AudioTrack.write threw: " + t);
                this.failed = true;
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * A second call returns at once because of the stopped check. Stop and release each run in
     * their own try, so a stop that throws still lets release run.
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
                AudioTrack track = this.track;
                if (track != null) {
                    track.stop();
                }
            } catch (Throwable ignored) {
            }
            try {
                AudioTrack track = this.track;
                if (track != null) {
                    track.release();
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
    /**
     * Both flags are set once and never reset.
     */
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
