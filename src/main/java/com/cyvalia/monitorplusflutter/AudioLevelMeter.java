/*
 * Measures the peak loudness of 16-bit PCM chunks and reports it in dBFS to a listener. Each chunk
 * goes through process, which resets the meter when the format changes and then walks the samples
 * frame by frame, keeping the largest absolute left and right values. The peaks and the frame
 * count live in fields, so one reporting window can span several chunks. When a window fills, the
 * listener gets one value for mono or two for stereo, and the peaks start over.
 */
package com.cyvalia.monitorplusflutter;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public final class AudioLevelMeter implements AudioSink {
    public static final Companion companion = new Companion(null);

    /**
     * The largest positive 16-bit sample, so a peak of 32767 reads as 0 dB.
     */
    public final double fullScale;

    public Function1 listener;

    public AudioFormatInfo format;
    public boolean stereo;
    public int sampleCount;
    /**
     * Peaks start at 1, not 0, so the logarithm stays finite; a silent window reports
     * 20·log10(1/32767), about -90.3 dB.
     */
    public int peakLeft = 1;
    public int peakRight = 1;

    public AudioLevelMeter(Function1 receiver) {
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        this.listener = receiver;
        fullScale = 32767.0;
    }

    @Override
    public void process(ByteBuffer buffer, long pts, AudioFormatInfo info) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        Intrinsics.checkNotNullParameter(info, "info");
        if (this.format == null) {
            reset();
            this.format = info;
            this.stereo = info.getChannelCount() == 2;
        } else {
            AudioFormatInfo current = this.format;
            Intrinsics.checkNotNull(current);
            if (!current.matches(info)) {
                reset();
                this.format = info;
                this.stereo = info.getChannelCount() == 2;
            }
        }

        ShortBuffer shorts = buffer.asShortBuffer();
        // Reads the remaining bytes, from the position to the limit, at two bytes per sample.
        int limit = shorts.limit();
        // In stereo this steps two shorts at a time, so index points at the left sample and index
        // + 1 at the right one.
        IntProgression range = RangesKt.step(RangesKt.until(0, limit), stereo ? 2 : 1);
        int index = range.getFirst();
        int last = range.getLast();
        int step = range.getStep();
        // Leaves at once when the progression is empty, as with a zero-length buffer.
        if ((step <= 0 || index > last) && (step >= 0 || last > index)) {
            return;
        }

        while (true) {
            // The short is widened before abs, so a sample of -32768 gives 32768 and reports about
            // +0.0003 dB.
            int abs = Math.abs(shorts.get(index));
            if (abs > peakLeft) {
                peakLeft = abs;
            }
            if (stereo) {
                int absRight = Math.abs(shorts.get(index + 1));
                if (absRight > peakRight) {
                    peakRight = absRight;
                }
            }
            sampleCount++;
            // Report peak levels in dBFS about 25 times per second.
            if (sampleCount >= info.getSampleRate() / 25) {
                // At 44100 Hz a window is 44100 / 25 = 1764 frames, and a peak of 16384 gives
                // 20·log10(0.5) ≈ -6.02 dB. Below 25 Hz the threshold is 0, so every frame
                // reports.
                double leftDb = 20.0 * Math.log10((double) peakLeft / fullScale);
                if (!stereo) {
                    listener.invoke(new Double[] { Double.valueOf(leftDb) });
                } else {
                    double rightDb = 20.0 * Math.log10((double) peakRight / fullScale);
                    listener.invoke(new Double[] { Double.valueOf(leftDb), Double.valueOf(rightDb) });
                }
                sampleCount = 0;
                peakLeft = 1;
                peakRight = 1;
            }
            if (index == last) {
                return;
            }
            index += step;
        }
    }

    /**
     * Clears the counters and the stereo flag but keeps format; process calls this before it
     * stores a new format.
     */
    public final void reset() {
        stereo = false;
        sampleCount = 0;
        peakLeft = 1;
        peakRight = 1;
    }

    /**
     * Holds no state; the marker constructor only delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
