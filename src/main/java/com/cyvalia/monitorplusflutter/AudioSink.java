/*
 * Defines the callback that receives PCM chunks with a presentation time, and the format value
 * passed with each chunk. A format can be given directly or derived from an audio device. matches
 * lets a receiver tell whether a chunk's format differs from the last one it saw.
 */
package com.cyvalia.monitorplusflutter;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;

import java.nio.ByteBuffer;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public interface AudioSink {
    /**
     * AudioLevelMeter ignores pts, while MediaAudioEncoder hands it straight to encode.
     */
    void process(ByteBuffer buffer, long pts, AudioFormatInfo info);

    public static final class AudioFormatInfo {
        public final int sampleRate;
        public final int encoding;
        public final int channelCount;

        public AudioFormatInfo(int sampleRate, int encoding, int channelCount) {
            this.sampleRate = sampleRate;
            this.encoding = encoding;
            this.channelCount = channelCount;
        }

        // Defaults apply when the device reports no values.
        public AudioFormatInfo(AudioDeviceInfo device) {
            Intrinsics.checkNotNullParameter(device, "device");
            int[] sampleRates = device.getSampleRates();
            Intrinsics.checkNotNullExpressionValue(sampleRates, "getSampleRates(...)");
            // Picks the largest value in each list, so a device that lists 8000 and 48000 Hz
            // yields 48000.
            Integer sampleRate = ArraysKt.maxOrNull(sampleRates);
            int[] encodings = device.getEncodings();
            Intrinsics.checkNotNullExpressionValue(encodings, "getEncodings(...)");
            // For the encoding this is simply the highest numeric constant in the list.
            Integer encoding = ArraysKt.maxOrNull(encodings);
            int[] channelCounts = device.getChannelCounts();
            Intrinsics.checkNotNullExpressionValue(channelCounts, "getChannelCounts(...)");
            Integer channels = ArraysKt.maxOrNull(channelCounts);
            // When the device lists nothing, this falls back to 44100 Hz, 16-bit PCM and one
            // channel.
            this.sampleRate = sampleRate != null ? sampleRate.intValue() : 44100;
            this.encoding = encoding != null ? encoding.intValue() : AudioFormat.ENCODING_PCM_16BIT;
            this.channelCount = channels != null ? channels.intValue() : 1;
        }

        public final int getSampleRate() {
            return sampleRate;
        }

        public final int getEncoding() {
            return encoding;
        }

        public final int getChannelCount() {
            return channelCount;
        }

        /**
         * All three fields must be equal; AudioLevelMeter resets its peaks whenever this returns
         * false.
         */
        public final boolean matches(AudioFormatInfo other) {
            Intrinsics.checkNotNullParameter(other, "o");
            return this.sampleRate == other.sampleRate
                    && this.encoding == other.encoding
                    && this.channelCount == other.channelCount;
        }
    }
}
