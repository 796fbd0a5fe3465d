/*
 * Drives audio capture, metering and recording under Robolectric through Dart's Monitor channel,
 * with ShadowAudioRecord supplying the samples. The @Before source serves every AudioRecord read
 * from the `sample` generator, returning `shortBy` bytes fewer than asked, and @After removes it
 * again. dartWithMic registers a USB input device before the activity starts. The tests then check
 * the audioLevel events, the bytes handed to ShadowAudioTrack and the bytes of the recorded file.
 * The last test feeds AudioLevelMeter buffers directly.
 */
package com.cyvalia.monitorplusflutter

import android.media.AudioDeviceInfo
import android.media.AudioDevicePort
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioSystem
import android.media.MediaFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.log10

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val level: Short = 16384
    /**
     * The expected dB of `level`: 16384 / 32767 ≈ 0.50002, and 20 × log10 of that ≈ -6.02.
     */
    private val levelDb = 20 * log10(16384 / 32767.0)
    private var sample = { level }
    /**
     * Bytes each read returns short of the size asked for. Only recordsCapturedAudioOrItsOwn sets
     * it.
     */
    private var shortBy = 0

    @Before
    fun source() {
        // Every read is full of samples, one known level unless a test sets them, paced a little
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
                // The samples written are (size - shortBy) / 2: for 4096 asked with shortBy 2,
                // that is 2047 shorts and 4094 bytes returned.
                repeat((size - shortBy) / 2) { buffer.order(ByteOrder.nativeOrder()).putShort(sample()) }
                Thread.sleep(1)
                return size - shortBy
            }
        })
    }

    /**
     * Clearing the source after each test keeps a test's ramp generator from feeding the next one.
     */
    @After
    fun clear() = ShadowAudioRecord.clearSource()

    private fun dartWithMic(): Dart {
        val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // The port's type is a USB input device, and captureMetersPlaysPausesAndStops checks for
        // that type as the recorder's preferred device.
        val port = AudioDevicePort.createForTesting(AudioSystem.DEVICE_IN_USB_DEVICE, "USB mic", "card=1")
        // createForTesting leaves the port's lists null; a real mic lists its one format
        ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(44100))
        ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(AudioFormat.CHANNEL_IN_MONO))
        ReflectionHelpers.setField(port, "mChannelIndexMasks", intArrayOf())
        ReflectionHelpers.setField(port, "mFormats", intArrayOf(AudioFormat.ENCODING_PCM_16BIT))
        ReflectionHelpers.setField(port, "mProfiles", listOf<Any>())
        shadowOf(am).addInputDevice(AudioDeviceInfo(port), true)
        return Dart()
    }

    /**
     * Counts the audioLevel reports Dart has received so far, one list of per-channel dB values
     * each.
     */
    private fun levels(dart: Dart) = dart.events("audioLevel").size

    @Test
    fun captureMetersPlaysPausesAndStops() {
        val played = AtomicInteger()
        // Sums the bytes written to any AudioTrack, so played rises above 0 only once the speaker
        // path plays something.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        val dart = dartWithMic()
        assertEquals(true, dart.call("Monitor", "startAudio", mapOf("speaker" to true)).value)
        Dart.await("levels") { levels(dart) >= 3 }
        val capturer = ReflectionHelpers.getField<AudioCapturer>(dart.monitor, "capturer")
        assertEquals(AudioDeviceInfo.TYPE_USB_DEVICE, capturer.captureThread.audioRecord.preferredDevice?.type)
        val last = dart.events("audioLevel").last() as List<*>
        // The mic is mono, so a report holds one value.
        assertEquals(1, last.size)
        assertEquals(levelDb, last[0] as Double, 0.01)
        Dart.await("speaker") { played.get() > 0 }
        // No UAC device: the paused mode falls back to device capture
        dart.call("Monitor", "setAudioPaused", mapOf("paused" to true))
        val paused = levels(dart)
        Dart.await("levels after pause") { levels(dart) >= paused + 3 }
        dart.call("Monitor", "stopAudio")
        val stopped = levels(dart)
        // Any level report already queued for the main thread has this time to arrive. The idle
        // then delivers it, so an equal count shows reports ended with stopAudio.
        Thread.sleep(50)
        Dart.await("idle") { true }
        assertEquals(stopped, levels(dart))
    }

    @Test
    fun recordsCapturedAudioOrItsOwn() {
        // A ramp: every sample is one above the last, so a lost, stale or reordered byte shows. Reads
        // come a sample short, leaving a stale one past each buffer's limit.
        var next = 0
        // `next` keeps counting across both loop passes, and toShort wraps after 32767.
        sample = { (next++).toShort() }
        shortBy = 2
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
        // Registers an AAC encoder for 44100 Hz mono, so the recorder finds a codec under
        // Robolectric.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(aac).setIsEncoder(true).build()).build())
        val dart = dartWithMic()
        val dir = File(System.getProperty("java.io.tmpdir"))
        // The first pass records while startAudio's capture runs, and the second records with no
        // capture started.
        for (capture in listOf(true, false)) {
            if (capture) dart.call("Monitor", "startAudio", mapOf("speaker" to false))
            val file = File.createTempFile("aud", ".mp4", dir)
            file.deleteOnExit()
            assertEquals(null, dart.call("Monitor", "startRecording", mapOf("path" to file.path)).error)
            Thread.sleep(200)
            dart.call("Monitor", "stopRecording")
            val stopped = file.length()
            Thread.sleep(50)
            if (capture) dart.call("Monitor", "stopAudio")
            val bytes = file.readBytes()
            // The length must not change in the 50 ms after stopRecording, so nothing is written
            // past the stop.
            assertEquals(stopped, bytes.size.toLong())
            assertTrue("$capture: ${bytes.size} bytes", bytes.size >= 1024)
            val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer()
            // The whole file is read as native-order shorts, so it passes only if every short is
            // one above the one before it. The check wraps: 32767 then -32768 gives -65535, and
            // toShort makes that 1.
            assertTrue("$capture: samples in order", (1 until shorts.limit()).all { (shorts[it] - shorts[it - 1]).toShort() == 1.toShort() })
        }
    }

    @Test
    fun meterResetsOnFormatChangeAndReadsStereoInterleaved() {
        val got = mutableListOf<List<Any?>>()
        // The meter hands each report over as an Array with one dB value per channel.
        val meter = AudioLevelMeter { v: Any? -> got.add((v as Array<*>).toList()) }
        fun feed(format: AudioSink.AudioFormatInfo, vararg samples: Int, frames: Int, before: Int = 0) {
            // Room for `before` leading shorts plus the frames, with samples interleaved per
            // frame.
            val b = ByteBuffer.allocate((before + frames * samples.size) * 2)
            repeat(before) { b.putShort(32767) }
            repeat(frames) { samples.forEach { b.putShort(it.toShort()) } }
            b.flip()
            // Only the bytes after the position are meant as samples, and the `before` full-scale
            // shorts sit ahead of it.
            meter.process(b.position(before * 2), 0, format)
        }
        // Half a report's worth of full scale mono, then a stereo format of 22050 Hz (882 frames a report)
        feed(AudioSink.AudioFormatInfo(44100, 2, 1), 32767, frames = 882)
        assertEquals(0, got.size)
        // 882 stereo frames at 22050 Hz fill one report of 40 ms. The report comes out right after
        // this feed, so the 882 mono frames fed before did not count toward it.
        feed(AudioSink.AudioFormatInfo(22050, 2, 2), 1000, 16384, frames = 882)
        assertEquals(1, got.size)
        // Channel 0 is 1000: 1000 / 32767 ≈ 0.0305, which is about -30.3 dB.
        assertEquals(20 * log10(1000 / 32767.0), got[0][0] as Double, 0.001)
        assertEquals(levelDb, got[0][1] as Double, 0.001)
        // Only the bytes from the position on are samples: one report's worth, after a loud byte pair
        feed(AudioSink.AudioFormatInfo(44100, 2, 1), 16384, frames = 1764, before = 1)
        assertEquals(2, got.size)
        // 1764 frames at 44100 Hz are one 40 ms report. It reads -6.02 dB rather than louder, so
        // the full-scale short before the position was not metered.
        assertEquals(levelDb, got[1][0] as Double, 0.001)
    }
}
