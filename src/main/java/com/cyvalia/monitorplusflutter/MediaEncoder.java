package com.cyvalia.monitorplusflutter;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the encoders: subclasses create and start the MediaCodec in prepare() and feed it
 * through encode(). startRecording() starts a drain thread, the only thread that touches the
 * muxer. It drains once per signalFrameAvailable() and, after stopRecording(), queues the end of
 * stream, drains the rest and releases the codec and the muxer. This encoder is the muxer's only
 * track, so it starts the muxer on the codec's output format and stops it at the end.
 * lock guards drainRequests and the start/stop transitions; inputLock serializes codec input and
 * its release, so encode() never blocks the drain thread from draining.
 */
public abstract class MediaEncoder {
    private static final String TAG = "MediaEncoder";
    // 10 ms for each dequeue, so 100 idle tries bound the final drain to about a second.
    private static final long TIMEOUT_US = 10000L;
    private static final int MAX_TRIES = 100;
    private static final long JOIN_TIMEOUT_MS = 5000L;

    private final MediaMuxer muxer;
    private final EncoderListener listener;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition frameAvailable = lock.newCondition();
    private final Object inputLock = new Object();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private volatile MediaCodec mediaCodec;
    private volatile boolean capturing;
    private volatile boolean stopRequested;
    /**
     * Set once an end-of-stream input buffer has been queued; later encode() calls do nothing.
     */
    private volatile boolean endOfStream;
    private volatile boolean muxerStarted;
    private volatile long lastPresentationTimeUs;
    private int trackIndex = -1;
    private int drainRequests;
    private boolean outputEnded;
    private Thread drainThread;

    public MediaEncoder(MediaMuxer muxer, EncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
    }

    public abstract void prepare() throws IOException;

    public void startRecording() {
        lock.lock();
        try {
            if (drainThread != null || stopRequested) {
                return;
            }
            capturing = true;
            drainThread = new Thread(this::drainLoop, TAG);
            drainThread.start();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Requests the stop, then waits (bounded) for the drain thread to queue the end of stream,
     * drain the rest and release the codec and the muxer. Without a started drain thread, both
     * are released right here.
     */
    public void stopRecording() {
        Thread thread;
        lock.lock();
        try {
            if (stopRequested) {
                return;
            }
            stopRequested = true;
            capturing = false;
            thread = drainThread;
            frameAvailable.signalAll();
        } finally {
            lock.unlock();
        }
        if (thread == null) {
            release();
        } else if (thread != Thread.currentThread()) {
            try {
                thread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void signalFrameAvailable() {
        lock.lock();
        try {
            drainRequests++;
            frameAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies length bytes, in order, over as many codec input buffers as they take, read through
     * a duplicate from the buffer's position, so the caller's position and limit are untouched. A
     * data buffer is retried while capturing. length <= 0, or any call after a stop request,
     * queues the end of stream with the last bytes, with a single try so the drain thread can
     * free buffers between tries.
     */
    public void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        synchronized (inputLock) {
            MediaCodec codec = mediaCodec;
            if (codec == null || endOfStream) {
                return;
            }
            boolean eos = length <= 0 || stopRequested;
            ByteBuffer source = buffer != null && length > 0 ? buffer.duplicate() : null;
            int start = source == null ? 0 : source.position();
            int end = source == null ? 0 : start + Math.min(length, source.capacity() - start);
            while (true) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    int size = 0;
                    if (source != null && input != null) {
                        input.clear();
                        size = Math.min(end - start, input.remaining());
                        source.limit(start + size).position(start);
                        input.put(source);
                        start += size;
                    }
                    boolean last = input == null || start >= end;
                    codec.queueInputBuffer(index, 0, size, presentationTimeUs, eos && last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (eos && last) {
                        endOfStream = true;
                    }
                    if (last) {
                        return;
                    }
                } else if (eos || !capturing) {
                    return;
                }
            }
        }
    }

    private void drainLoop() {
        try {
            while (true) {
                lock.lock();
                try {
                    while (drainRequests == 0 && !stopRequested) {
                        frameAvailable.await();
                    }
                    if (stopRequested) {
                        break;
                    }
                    drainRequests--;
                } finally {
                    lock.unlock();
                }
                drain(false);
            }
            drain(false);
            for (int i = 0; i < MAX_TRIES && !endOfStream && mediaCodec != null; i++) {
                encode(null, 0, getPresentationTimeUs());
                if (!endOfStream) {
                    drain(false);
                }
            }
            drain(true);
        } catch (Exception e) {
            Log.e(TAG, "drain:", e);
        } finally {
            release();
        }
    }

    /**
     * Drains until no output is ready, or with untilEndOfStream until the end-of-stream buffer
     * (or MAX_TRIES idle polls). Runs on the drain thread only.
     */
    private void drain(boolean untilEndOfStream) {
        MediaCodec codec = mediaCodec;
        MediaCodec.BufferInfo info = bufferInfo;
        int idle = 0;
        while (codec != null && !outputEnded) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEndOfStream || ++idle >= MAX_TRIES) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!muxerStarted) {
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (index >= 0) {
                idle = 0;
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec config (csd) already went to the muxer with the output format.
                if (data != null && info.size > 0 && muxerStarted && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    data.limit(info.offset + info.size).position(info.offset);
                    info.presentationTimeUs = Math.max(info.presentationTimeUs, lastPresentationTimeUs);
                    muxer.writeSampleData(trackIndex, data, info);
                    lastPresentationTimeUs = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer(index, false);
                outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
    }

    /**
     * Stops and releases the codec under inputLock, so no encode() is using it, then the muxer.
     * Each step only logs its failure.
     */
    private void release() {
        synchronized (inputLock) {
            MediaCodec codec = mediaCodec;
            mediaCodec = null;
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    Log.e(TAG, "release codec:", e);
                }
            }
        }
        try {
            if (muxerStarted) {
                muxerStarted = false;
                muxer.stop();
            }
            muxer.release();
        } catch (Exception e) {
            Log.e(TAG, "release muxer:", e);
        }
    }

    /**
     * Microseconds from nanoTime, never below the last written sample.
     */
    public long getPresentationTimeUs() {
        return Math.max(System.nanoTime() / 1000L, lastPresentationTimeUs);
    }

    public final Lock getLock() {
        return lock;
    }

    public final boolean isStopRequested() {
        return stopRequested;
    }

    public final boolean isCapturing() {
        return capturing;
    }

    public final boolean isEndOfStream() {
        return endOfStream;
    }

    public final void setEndOfStream(boolean endOfStream) {
        this.endOfStream = endOfStream;
    }

    public final void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public final void setMuxerStarted(boolean muxerStarted) {
        this.muxerStarted = muxerStarted;
    }

    public final MediaCodec getMediaCodec() {
        return mediaCodec;
    }

    public final void setMediaCodec(MediaCodec mediaCodec) {
        this.mediaCodec = mediaCodec;
    }

    public final EncoderListener getListener() {
        return listener;
    }

    public interface EncoderListener {
        void onPrepared(MediaEncoder encoder);
    }
}
