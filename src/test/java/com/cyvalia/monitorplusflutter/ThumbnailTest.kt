/*
 * Tests thumbnails and video durations, both through the Monitor channel and on ThumbnailService's
 * binder and its proxy. media seeds ShadowMediaMetadataRetriever with a duration and, if asked, a
 * frame. A key marked in the "thumb_poison_v1" preferences before Dart starts makes getThumbnail
 * return false while getDuration still works. binderProtocolProxyToStub checks the proxy against
 * the stub and rejects a transaction whose interface token does not match.
 */
package com.cyvalia.monitorplusflutter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest {
    /**
     * Each test instance gets its own temporary directory, so png never exists at the start.
     */
    private val dir = Files.createTempDirectory("thumb").toFile()
    private val video = File(dir, "v.mp4").path
    private val png = File(dir, "t.png")
    private fun thumb(dart: Dart) =
        dart.call("Monitor", "getThumbnail", mapOf("videoPath" to video, "thumbnailPath" to png.path)).value
    private fun duration(dart: Dart) = dart.call("Monitor", "getDuration", mapOf("videoPath" to video)).value

    private fun media(frame: Boolean) {
        // A duration of 12345 ms, which getDuration returns as 12.345 seconds.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345")
        // A 400×300 frame at time 0, the frame the thumbnail is made from.
        if (frame) ShadowMediaMetadataRetriever.addFrame(video, 0L, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
    }

    @Test
    fun thumbnailAndDurationThroughChannel() {
        media(frame = true)
        val dart = Dart()
        assertEquals(true, thumb(dart))
        val out = BitmapFactory.decodeFile(png.path)
        // 400×300 becomes 100×75, a quarter of each side with the aspect kept.
        assertEquals(100 to 75, out.width to out.height)
        assertEquals(12.345, duration(dart))
    }

    @Test
    fun crashedKeyIsSkippedOthersStillServed() {
        media(frame = true)
        // The key comes from ThumbnailClient's own buildCacheKey, so it matches the key
        // getThumbnail checks for this video.
        val key = ThumbnailClient(RuntimeEnvironment.getApplication()).buildCacheKey("thumb", video)
        RuntimeEnvironment.getApplication().getSharedPreferences("thumb_poison_v1", 0).edit().putInt(key, 1).commit()
        val dart = Dart()
        assertEquals(false, thumb(dart))
        assertFalse(png.exists())
        assertEquals(12.345, duration(dart))
    }

    @Test
    fun fallbackWhenPlatformRetrieverHasNoFrameFailsSafely() {
        media(frame = false)
        val binder = Robolectric.buildService(ThumbnailService::class.java).create().get().binder
        // Both calls fail the same way, and the first failure leaves no file behind.
        repeat(2) { assertFalse(binder.createThumbnail(video, png.path)) }
        assertFalse(png.exists())
        // A missing file gives a duration of 0.0.
        assertEquals(0.0, binder.getVideoDuration("$dir/none.mp4"), 0.0)
        // The log must hold exactly these three messages in this order, one for each failed call.
        assertEquals(listOf("Failed to create video thumbnail", "Failed to create video thumbnail", "Failed to retrieve video duration"),
            ShadowLog.getLogsForTag("ThumbnailService").map { it.msg })
    }

    @Test
    fun binderProtocolProxyToStub() {
        val stub = object : ThumbnailServiceInterface.ThumbnailServiceStub() {
            override fun getVideoDuration(mediaPath: String) = if (mediaPath == "in") 2.5 else -1.0
            override fun createThumbnail(videoPath: String, outputPath: String) = videoPath == "in" && outputPath == "out"
        }
        // The proxy wraps the stub as its binder, so each call goes through the stub's transaction
        // handling.
        val proxy = ThumbnailServiceInterface.ThumbnailServiceStub.ThumbnailServiceProxy(stub)
        assertEquals(2.5, proxy.getVideoDuration("in"), 0.0)
        assertTrue(proxy.createThumbnail("in", "out"))
        assertFalse(proxy.createThumbnail("out", "in"))
        val data = Parcel.obtain()
        // The token written here differs from the stub's own.
        data.writeInterfaceToken("other")
        data.writeString("in")
        val reply = Parcel.obtain()
        stub.transact(2, data, reply, 0)
        // The stub writes the SecurityException into the reply, and readException throws it.
        assertThrows(SecurityException::class.java) { reply.readException() }
    }
}
