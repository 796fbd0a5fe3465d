/*
 * Robolectric tests drive video playback through the Monitor channel as Dart would and check the
 * videoPlayerEvent events that come back. The system path plays through ShadowMediaPlayer, whose
 * create listener captures the newest MediaPlayer and its shadow, so tests can fire listeners or
 * set delays. The ijk path plays through a player that answers each call with events at once. open
 * creates a renderer before opening the video. idle advances the main looper's clock, so delayed
 * preparation, seeks and position updates run.
 */
package com.cyvalia.monitorplusflutter

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Looper
import app.hardware.VideoPlayer
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import plugin.MethodCaller
import java.io.File
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val dart = Dart()
    /**
     * Set by the create listener for each new MediaPlayer, so these hold the most recent one.
     */
    private var system: MediaPlayer? = null
    private var shadow: ShadowMediaPlayer? = null

    init {
        ShadowMediaPlayer.setCreateListener { p, s -> system = p; shadow = s }
    }

    private fun ev(name: String) =
        dart.events("videoPlayerEvent").map { it as Map<*, *> }.filter { it["event"] == name }

    /**
     * Asserts that the reply carries no error; the reply's value is not returned.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) =
        assertNull(dart.call("Monitor", method, args).error)

    private fun open(path: String, useIjk: Boolean, preparing: Int = 0) {
        // Only the system path needs MediaInfo: a 5000 ms duration and a preparation delay in ms,
        // without which the shadow knows nothing of the path.
        if (!useIjk) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(5000, preparing))
        assertNotNull(dart.call("Monitor", "createRenderer").value)
        call("openVideo", mapOf("path" to path, "useIjk" to useIjk))
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun systemPlayerPlaysThroughChannel() {
        open("/sdcard/clip.mp4", false)
        Dart.await("initialized") { ev("initialized").isNotEmpty() }
        // Width and height are 0 at initialization, because the shadow reports no video size until
        // its listener is fired.
        assertEquals(mapOf("event" to "initialized", "duration" to 5000L, "width" to 0, "height" to 0,
            "isHardwareAccelerated" to true), ev("initialized")[0])
        // Fires the player's private size listener directly, because the shadow never reports a
        // size on its own.
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(system, "mOnVideoSizeChangedListener")
            .onVideoSizeChanged(system, 640, 360)
        call("playVideo")
        // Playing for 100 ms lets a positionUpdated event carry a position above 0.
        idle(100)
        call("pauseVideo")
        call("seekVideo", mapOf("position" to 1200))
        Dart.await("seek") { ev("seekCompleted").isNotEmpty() }
        assertEquals(mapOf("event" to "sizeUpdated", "width" to 640, "height" to 360), ev("sizeUpdated").last())
        assertTrue((ev("positionUpdated").last()["position"] as Long) > 0)
        // Exactly one true, from playVideo, then one false, from pauseVideo.
        assertEquals(listOf(true, false), ev("isPlayingChanged").map { it["isPlaying"] })
        assertEquals(mapOf("event" to "seekCompleted", "position" to 1200, "error" to 0), ev("seekCompleted")[0])
        call("closeVideo")
    }

    @Test
    fun ijkPlayerPlaysThroughChannel() {
        // The ijk path opens a real file, here 64 zero bytes, instead of a registered MediaInfo.
        val file = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(64)); deleteOnExit() }
        open(file.path, true)
        call("playVideo")
        call("seekVideo", mapOf("position" to 1500))
        call("stopVideo")
        call("closeVideo")
        // Two isPlayingChanged events are expected, one from playVideo and one from stopVideo.
        Dart.await("events") { ev("isPlayingChanged").size == 2 }
        assertEquals(mapOf("event" to "initialized", "duration" to 0L, "width" to 0, "height" to 0,
            "isHardwareAccelerated" to false), ev("initialized").single())
        assertEquals(mapOf("event" to "seekCompleted", "position" to 1500, "error" to 0), ev("seekCompleted").single())
        assertEquals(listOf(true, false), ev("isPlayingChanged").map { it["isPlaying"] })
    }

    @Test
    fun unopenableFileIsLoggedAndNeverInitialized() {
        // The shadow throws IOException("gone") when this data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp4"), IOException("gone"))
        open("/sdcard/gone.mp4", false)
        idle(100)
        assertTrue(ev("initialized").isEmpty())
        // The failure appears only in the log, with the exception's message.
        assertTrue(ShadowLog.getLogsForTag("VideoPlayer").any { it.msg == "Failed to load media: gone" })
    }

    @Test
    fun seeksDuringASeekQueueOnlyTheLatest() {
        open("/sdcard/clip.mp4", false)
        Dart.await("initialized") { ev("initialized").isNotEmpty() }
        // Each seek now takes 100 ms in the shadow.
        shadow!!.seekDelay = 100
        // The 1000 seek starts at once; while it runs, 2000 is queued and then replaced by 3000.
        for (position in listOf(1000, 2000, 3000)) call("seekVideo", mapOf("position" to position))
        idle(100)
        assertEquals(listOf(1000), ev("seekCompleted").map { it["position"] })
        idle(100)
        // 2000 never completes, and 3000 is issued only after 1000 finishes.
        assertEquals(listOf(1000, 3000), ev("seekCompleted").map { it["position"] })
    }

    @Test
    fun seekWhilePreparingIsIssuedOnInitialization() {
        // Preparation takes 100 ms, so this seek arrives before initialization.
        open("/sdcard/clip.mp4", false, preparing = 100)
        call("seekVideo", mapOf("position" to 1200))
        idle(100)
        Dart.await("seek") { ev("seekCompleted").isNotEmpty() }
        // The seek made while preparing completes once, at its own position.
        assertEquals(listOf(1200), ev("seekCompleted").map { it["position"] })
    }

    @Test
    fun rotationSwapsWidthAndHeight() {
        val caller = MethodCaller(MethodChannel(dart.activity.flutterEngine.dartExecutor.binaryMessenger, "Monitor"))
        val renderer = NativeRenderer(SurfaceTexture(0), caller)
        // Waits until the renderer reports state 1 before the player is built on it.
        Dart.await("renderer") { renderer.getState() == 1 }
        val player = VideoPlayer(dart.activity, caller, renderer, true)
        player.onEvent(null, 400, 1920, 1080, null)
        player.onEvent(null, 404, 90, 0, null)
        player.onEvent(null, 404, 0, 0, null)
        Dart.await("sizes") { ev("sizeUpdated").size == 2 }
        // After the size 1920x1080 arrives, event 404 with 90 gives 1080x1920 and 404 with 0 gives
        // 1920x1080 again.
        assertEquals(listOf(1080 to 1920, 1920 to 1080), ev("sizeUpdated").map { it["width"] to it["height"] })
    }
}
