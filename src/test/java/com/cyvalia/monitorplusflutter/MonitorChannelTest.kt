/*
 * Tests the Monitor channel end to end over loopback UDP. start asks for ports with base ports of
 * 0 and returns the map of bound ports. startPulling first creates the renderer, sets the view
 * size and turns pulling on, and only then starts monitoring. JPEG datagrams sent to the video
 * port must then produce frameRendered and frameSize events. send opens a fresh socket for each
 * datagram.
 */
package com.cyvalia.monitorplusflutter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MonitorChannelTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and channels.
     */
    private val dart = Dart()

    /**
     * w and h are written into the array as two bytes each, high byte first. The frameSize tests
     * expect exactly these values back.
     */
    private fun jpeg(w: Int, h: Int) = byteArrayOf(-1, -40, -1, -64, 0, 17, 8, (h shr 8).toByte(), h.toByte(),
        (w shr 8).toByte(), w.toByte(), 3, 1, 34, 0, 2, 17, 1, 3, 17, 1, -1, -39)

    private fun send(port: Int, data: ByteArray) =
        DatagramSocket().use { it.send(DatagramPacket(data, data.size, loopback, port)) }

    private fun start(videoPort: Int = 0) = dart.call("Monitor", "startMonitoring", mapOf(
        "bindFamily" to 2, "bindAddr" to "127.0.0.1", "sourceAddr" to "127.0.0.1",
        "videoBasePort" to videoPort, "audioBasePort" to 0, "metaBasePort" to 0,
        "resampleOpts" to null, "audioToSpk" to null, "audioOnly" to null, "dumpPrefPkt" to 0,
        "useH265" to false, "decodeVideo" to true, "decodeAudio" to false)).value as Map<*, *>

    private fun startPulling(): Map<*, *> {
        assertTrue(dart.call("Monitor", "createRenderer").value is Long)
        dart.call("Monitor", "setViewSize", mapOf("width" to 320, "height" to 240))
        dart.call("Monitor", "setPulling", mapOf("pulling" to true))
        return start()
    }

    private fun frame(port: Int, w: Int, h: Int, n: Int) {
        send(port, jpeg(w, h))
        // Waits for exactly n rendered frames, so each frame is drawn before the next is sent.
        Dart.await("frame $n") { dart.events("frameRendered").size == n }
    }

    @Test
    fun monitoringReachesDart() {
        val ports = startPulling()
        val meta = ports["metaPort"] as Int
        // A handle of 0 or more is what startMonitoring returns on success.
        assertTrue((ports["handle"] as Int) >= 0 && (ports["audioPort"] as Int) > 0)
        send(meta, byteArrayOf(1, 2, 3))
        Dart.await("meta") { dart.events("monitoringMeta").isNotEmpty() }
        // The meta datagram reaches Dart unchanged under "data".
        assertArrayEquals(byteArrayOf(1, 2, 3), (dart.events("monitoringMeta")[0] as Map<*, *>)["data"] as ByteArray)
        frame(ports["videoPort"] as Int, 640, 480, 1)
        assertEquals(listOf(mapOf("width" to 640, "height" to 480)), dart.events("frameSize"))
        dart.call("Monitor", "setPulling", mapOf("pulling" to false))
        assertEquals(0, dart.call("Monitor", "stopMonitoring").value)
        // Binding the meta port again throws if stopMonitoring left its socket open.
        DatagramSocket(meta, loopback).close()
    }

    @Test
    fun frameSizeOnlyWhenSizeChanges() {
        val ports = startPulling()
        val video = ports["videoPort"] as Int
        frame(video, 640, 480, 1)
        // A second frame of the same size adds no frameSize event, as the assertion below shows.
        frame(video, 640, 480, 2)
        frame(video, 1920, 1080, 3)
        assertEquals(listOf(mapOf("width" to 640, "height" to 480), mapOf("width" to 1920, "height" to 1080)),
            dart.events("frameSize"))
        dart.call("Monitor", "setPulling", mapOf("pulling" to false))
        dart.call("Monitor", "stopMonitoring")
    }

    @Test
    fun aNewRendererEndsThePreviousOneAndItsEgl() {
        dart.call("Monitor", "createRenderer")
        val first = ReflectionHelpers.getField<NativeRenderer>(dart.monitor, "renderer")
        // Takes the first renderer's thread before replacing it, so its end can be checked
        // afterwards.
        val thread = ReflectionHelpers.getField<Thread>(first, "thread")
        assertTrue(dart.call("Monitor", "createRenderer").value is Long)
        thread.join(1000)
        assertFalse(thread.isAlive)
        // The old renderer's EGL context is cleared once its thread has ended.
        assertNull(first.eglContext)
    }

    @Test
    fun portInUseGivesMonitoringError() {
        DatagramSocket(0, loopback).use { taken ->
            assertTrue((start(taken.localPort)["handle"] as Int) < 0)
            Dart.await("monitoringError") { dart.events("monitoringError").isNotEmpty() }
        }
        // Stopping when nothing was started returns -1.
        assertEquals(-1, dart.call("Monitor", "stopMonitoring").value)
    }
}
