/*
 * Feeds PCM audio into an AAC encoder built on MediaEncoder. Audio comes from one of two places.
 * If an AudioCapturer is given, it calls process once this encoder is registered as a receiver.
 * Otherwise an internal thread records mono 16-bit audio at 44100 Hz from the first source that
 * opens. prepare must run first so the codec exists. startRecording then wires up whichever source
 * applies, and stopRecording detaches it before the base class stops. Both paths pass each chunk
 * to encode and then call signalFrameAvailable.
 */
package com.cyvalia.monitorplusflutter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;

import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MediaAudioEncoder extends MediaEncoder implements AudioSink {
    /**
     * Shared helper that prepare uses to find an AAC encoder.
     */
    public static final CodecFinder companion = new CodecFinder(null);

    /**
     * Audio sources tried in this order.
     */
    public static final int[] audioSources = new int[] { MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.DEFAULT };

    public final AudioCapturer capturer;
    /**
     * Fixed at construction from the capturer's config at that moment; a later change on the
     * capturer does not alter the codec's channel count.
     */
    public final boolean stereo;

    /**
     * Set only when there is no capturer; startRecording creates it once and stopRecording drops
     * the reference.
     */
    public AudioRecordThread recordThread;

    public MediaAudioEncoder(MediaMuxer muxer, MediaEncoder.EncoderListener listener, AudioCapturer capturer) {
        super(muxer, listener);
        this.capturer = capturer;
        boolean stereoEnabled = false;
        if (capturer != null) {
            AudioSink.AudioFormatInfo config = capturer.getCurrentConfig();
            if (config != null && config.getChannelCount() == 2) {
                stereoEnabled = true;
            }
        }
        this.stereo = stereoEnabled;
    }

    @Override
    public void process(ByteBuffer data, long pts, AudioSink.AudioFormatInfo info) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(info, "info");
        // Encodes the buffer's remaining bytes, not the stale ones past its limit.
        encode(data, data.remaining(), pts);
        signalFrameAvailable();
        // The stop check runs under the encoder's lock, and once a stop is requested the encoder
        // unregisters so the capturer stops calling it.
        Lock lock = getLock();
        lock.lock();
        try {
            if (isStopRequested()) {
                AudioCapturer c = capturer;
                if (c != null) {
                    c.removeReceiver(this);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void prepare() throws IOException {
        // Resets the per-run state; since end of stream was just set to false, muxer-started
        // becomes false too.
        setTrackIndex(-1);
        setEndOfStream(false);
        setMuxerStarted(isEndOfStream());
        MediaCodecInfo codecInfo = companion.findEncoderInfo("audio/mp4a-latm");
        // With no matching encoder, no codec is created and the listener is never told.
        if (codecInfo == null) {
            Log.e("MediaAudioEncoder", "Unable to find an appropriate codec for audio/mp4a-latm");
            return;
        }
        // The sample rate is always 44100 Hz; the channel count of 1 given here is overwritten
        // below with 2 when stereo.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        Intrinsics.checkNotNullExpressionValue(format, "createAudioFormat(...)");
        format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger("channel-mask", stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
        format.setInteger("bitrate", 64000);
        format.setInteger("channel-count", stereo ? 2 : 1);
        setMediaCodec(MediaCodec.createEncoderByType("audio/mp4a-latm"));
        MediaCodec codec = getMediaCodec();
        Intrinsics.checkNotNull(codec);
        // No surface or crypto object is passed, because the codec takes its input as byte
        // buffers.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Exceptions thrown by the listener are logged and do not fail prepare.
        if (getListener() != null) {
            try {
                getListener().onPrepared(this);
            } catch (Exception e) {
                Log.e("MediaAudioEncoder", "prepare:", e);
            }
        }
    }

    @Override
    public void stopRecording() {
        // Unregisters before the base stop so no capturer chunk arrives afterwards; without a
        // capturer, the thread's loop ends once its capture checks turn false.
        AudioCapturer c = capturer;
        if (c != null) {
            c.removeReceiver(this);
        } else if (recordThread != null) {
            recordThread = null;
        }
        super.stopRecording();
    }

    @Override
    public void startRecording() {
        super.startRecording();
        AudioCapturer c = capturer;
        if (c != null) {
            c.addReceiver(this);
        } else if (recordThread == null) {
            recordThread = new AudioRecordThread();
            recordThread.start();
        }
    }

    public static final class CodecFinder {
        public CodecFinder() {
        }

        public final MediaCodecInfo findEncoderInfo(String mimeType) {
            // The first encoder whose types match wins, and null means none was found.
            Iterator iterator = ArrayIteratorKt.iterator(new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos());
            while (iterator.hasNext()) {
                MediaCodecInfo codecInfo = (MediaCodecInfo) iterator.next();
                // Decoders are skipped because only an encoder can serve prepare.
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                // Type names are compared ignoring case.
                for (String supportedType : codecInfo.getSupportedTypes()) {
                    if (StringsKt.equals(supportedType, mimeType, true)) {
                        return codecInfo;
                    }
                }
            }
            return null;
        }

        public CodecFinder(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Returns the shared array itself, so a caller that changes it also changes the order tried.
     */
    public static final int[] getAudioSources() {
        return audioSources;
    }

    public final class AudioRecordThread extends Thread {
        public AudioRecordThread() {
        }

        @Override
        public void run() {
            AudioRecord audioRecord = null;
            // Each read takes at most 1024 bytes, which is 512 mono 16-bit samples.
            int frameSize = 1024;
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                int sampleRate = 44100;
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Uses 25600 bytes unless the platform minimum is larger. In that case the minimum
                // is rounded up to whole 1024-byte frames and doubled, e.g. 30000 gives (29 + 1) ×
                // 1024 × 2 = 61440.
                int bufferSize = 2560 * 10;
                if (bufferSize < minBufferSize) {
                    bufferSize = ((minBufferSize / frameSize) + 1) * frameSize * 2;
                }

                // A fresh direct buffer starts zero-filled, and it is reused for every read.
                ByteBuffer buffer = ByteBuffer.allocateDirect(frameSize).order(ByteOrder.nativeOrder());
                int readCount = 0;
                // Sources are tried in order, and the first record that initialises is kept. A
                // constructor exception or a failed initialisation moves on to the next source.
                for (int source : getAudioSources()) {
                    try {
                        AudioRecord record = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        // An uninitialised record is released at once so it holds no native
                        // resources.
                        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                            record.release();
                            record = null;
                        }
                        audioRecord = record;
                    } catch (Exception ignored) {
                        audioRecord = null;
                    }
                    if (audioRecord != null) {
                        break;
                    }
                }

                if (audioRecord != null) {
                    try {
                        // If capture has already ended, the record is only released.
                        if (isCapturing()) {
                            audioRecord.startRecording();
                            try {
                                // Stops at the first of: capture off, stop requested, end of
                                // stream, or a read that throws.
                                while (isCapturing() && !isStopRequested() && !isEndOfStream()) {
                                    buffer.clear();
                                    int bytesRead;
                                    try {
                                        bytesRead = audioRecord.read(buffer, frameSize);
                                    } catch (Exception ignored) {
                                        break;
                                    }
                                    if (bytesRead > 0) {
                                        // Setting the position to the byte count and then flipping
                                        // gives position 0 and limit bytesRead, so encode sees
                                        // exactly the bytes read.
                                        buffer.position(bytesRead);
                                        buffer.flip();
                                        encode(buffer, bytesRead, getPresentationTimeUs());
                                        signalFrameAvailable();
                                        readCount++;
                                    }
                                }
                                if (readCount > 0) {
                                    signalFrameAvailable();
                                }
                            } finally {
                                // Stop runs even if the loop throws, and release follows in the
                                // outer finally.
                                audioRecord.stop();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MediaAudioEncoder", "AudioThread#run", e);
                    } finally {
                        audioRecord.release();
                    }
                }

                // Nothing was captured: feed a few blank frames instead.
                if (readCount == 0) {
                    // Sends up to five frames 50 ms apart, about 250 ms in all. It stops earlier
                    // if capture ends or encode throws.
                    int count = 0;
                    while (isCapturing() && count < 5) {
                        // Positioning at the full frame and flipping gives limit 1024 and position
                        // 0, so each frame is a full 1024 bytes.
                        buffer.position(frameSize);
                        buffer.flip();
                        try {
                            encode(buffer, frameSize, getPresentationTimeUs());
                            signalFrameAvailable();
                        } catch (Exception ignored) {
                            break;
                        }
                        Thread.sleep(50);
                        count++;
                    }
                }
            } catch (InterruptedException e) {
                // Only sleep throws InterruptedException here, and it is rethrown unchecked
                // because run cannot declare it.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is unchecked, so the original exception object is thrown as it is.
            throw (T) thrown;
        }
    }
}
