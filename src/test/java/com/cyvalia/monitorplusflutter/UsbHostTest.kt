/*
 * Robolectric tests drive the UsbHost channel as Dart would, through the Dart helper's call, and
 * check its replies and the events it records. Devices are registered with the shadow UsbManager,
 * with or without permission, and answer settles a pending permission request. Once a PTP device
 * is connected, the tests feed bulk data by writing into the shadow connection's incoming data.
 * packets then waits for the ptpPacketReceived events that the host's reader sends back. Outgoing
 * transfers are read back from the same connection.
 */
package com.cyvalia.monitorplusflutter

import android.content.Intent
import android.hardware.usb.*
import android.os.Handler
import android.os.Looper
import app.hardware.UsbExtensionsKt.getUniqueId
import app.hardware.UsbPermissionHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class UsbHostTest {
    /**
     * JUnit 4 creates one instance per test method, so this clears the shared receiver flag before
     * every test.
     */
    init { UsbPermissionHelper.receiver.registered = false }
    private val dart = Dart()
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(UsbManager::class.java)

    /**
     * Returns the Dart helper's reply for the UsbHost channel; tests read its value, error or
     * code.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) = dart.call("UsbHost", method, args)

    /**
     * The arguments follow UsbInterface's order: id, alternate setting, name, class, subclass and
     * protocol 0. Every interface gets the same bulk-in, bulk-out and interrupt-in endpoints from
     * the Dart helpers.
     */
    private fun intf(id: Int, cls: Int, sub: Int, alt: Int = 0) = UsbInterface(id, alt, "if$id", cls, sub, 0)
        .apply { setEndpoints(arrayOf(Dart.bulkIn(), Dart.bulkOut(), Dart.interruptIn())) }

    /**
     * By default the device has one interface of class 6, subclass 1, the USB still-image class
     * that PTP cameras present.
     */
    private fun device(pid: Int, permitted: Boolean = true, vararg ifs: UsbInterface = arrayOf(intf(0, 6, 1))) =
        Dart.usbDevice(pid, *ifs).also { shadowOf(manager).addOrUpdateUsbDevice(it, permitted) }

    // The system's answer to the permission request, delivered while the next call idles the main looper
    private fun answer(d: UsbDevice, granted: Boolean) = Handler(Looper.getMainLooper()).post {
        // Permission is updated before the broadcast, so the manager already reports the new state
        // when the broadcast is handled.
        shadowOf(manager).addOrUpdateUsbDevice(d, granted)
        app.sendBroadcast(Intent("com.cyvalia.monitorplusflutter.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    /**
     * Reaches into the channel handler's usbHost for the live connection, so the shadow can feed
     * or read its data; the !! fails the test when the id has no connection.
     */
    private fun connection(id: Int): UsbDeviceConnection =
        (dart.handler("UsbHost") as UsbHostMethodChannel).usbHost.connections[id]!!.connection

    private fun connectPtp(d: UsbDevice): UsbDeviceConnection {
        val id = getUniqueId(d)
        // A connect reply of 0 means success.
        assertEquals(0, call("connect", mapOf("uniqueId" to id, "isPTP" to true)).value)
        return connection(id)
    }

    /**
     * Builds a PTP container with a 12-byte little-endian header (total length, type, code 0x1009,
     * transaction id) followed by filler. In PTP, type 2 is a data container and type 3 is a
     * response.
     */
    private fun container(type: Int, tid: Int, size: Int): ByteArray {
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(size).putShort(type.toShort())
            .putShort(0x1009).putInt(tid)
        // The filler is position mod 251, so byte 300 is 49; since 251 is prime, the pattern never
        // lines up with 512-byte boundaries, and a misplaced chunk changes the bytes.
        while (b.hasRemaining()) b.put((b.position() % 251).toByte())
        return b.array()
    }

    private fun packets(n: Int): List<Map<*, *>> {
        // Waits, with a 20000 timeout passed to Dart.await, until at least n packet events exist,
        // then returns all of them in arrival order.
        Dart.await("$n packets", 20000) { dart.events("ptpPacketReceived").size >= n }
        return dart.events("ptpPacketReceived").map { it as Map<*, *> }
    }

    @Test
    fun listsDevicesAndConfigurations() {
        val id = getUniqueId(device(2))
        assertEquals(setOf(id, getUniqueId(device(3))), (call("getAttachedDevices").value as List<*>).map { (it as Map<*, *>)["uniqueId"] }.toSet())
        val configs = call("getConfigurations", mapOf("uniqueId" to id)).value as List<*>
        assertEquals(listOf(0), configs.map { (it as Map<*, *>)["index"] })
        // An id with no attached device gives the IllegalState code.
        assertEquals("IllegalState", call("getConfigurations", mapOf("uniqueId" to 1)).code)
    }

    @Test
    fun connectAsksPermissionThenPtpPacketsReachDart() {
        val d = device(3, permitted = false)
        val id = getUniqueId(d)
        // Posted before connect, so the grant arrives only while connect is waiting on the main
        // looper.
        answer(d, true)
        val conn = connectPtp(d)
        val c = container(3, 7, 512)
        shadowOf(conn).writeIncomingData(c)
        // The event's other keys are checked apart from data, because arrays have no value
        // equality inside maps.
        assertEquals(mapOf("uniqueId" to id, "source" to "bulk"), packets(1)[0] - "data")
        assertArrayEquals(c, packets(1)[0]["data"] as ByteArray)
        assertEquals(true, call("resyncPtpBulkPipe", mapOf("uniqueId" to id)).value)
        // Resync answers true for a connected device and false for an unknown id.
        assertEquals(false, call("resyncPtpBulkPipe", mapOf("uniqueId" to 1)).value)
        call("disconnect", mapOf("uniqueId" to id))
    }

    @Test
    fun connectRefused() {
        val d = device(4, permitted = false)
        answer(d, false)
        assertEquals("permissionDenied", call("connect", mapOf("uniqueId" to getUniqueId(d), "isPTP" to false)).error)
    }

    @Test
    fun ptpContainersReassembledAcrossTransfersAndResyncDropsAPartialOne() {
        val d = device(5)
        val conn = connectPtp(d)
        // Read as 512 + 512 + 84 bytes: the second container's header and payload span transfers
        val c1 = container(3, 1, 508)
        val c2 = container(2, 2, 600)
        // Together the containers are 1108 bytes; c2 starts at 508, so its header, bytes 508 to
        // 519, crosses the first 512-byte boundary.
        shadowOf(conn).writeIncomingData(c1 + c2)
        assertArrayEquals(c1, packets(2)[0]["data"] as ByteArray)
        assertArrayEquals(c2, packets(2)[1]["data"] as ByteArray)
        // Only the first half of a 1024-byte container arrives; the progress event with length
        // 1024 shows that it is being read.
        shadowOf(conn).writeIncomingData(container(2, 3, 1024).copyOf(512))
        Dart.await("partial read") { dart.events("ptpDataPacketProgress").any { (it as Map<*, *>)["length"] == 1024 } }
        assertEquals(true, call("resyncPtpBulkPipe", mapOf("uniqueId" to getUniqueId(d))).value)
        val c3 = container(3, 4, 512)
        shadowOf(conn).writeIncomingData(c3)
        // c3 arriving as the third packet shows the 512 stale bytes were dropped and not taken as
        // its start.
        assertArrayEquals(c3, packets(3)[2]["data"] as ByteArray)
        call("disconnect", mapOf("uniqueId" to getUniqueId(d)))
    }

    @Test
    fun containersOf256KiBAndMoreGoAsFileWithProgress() {
        val d = device(6)
        val conn = connectPtp(d)
        val big = container(2, 9, 256 * 1024)
        // 262144 bytes is exactly 256 KiB and goes to a file; one byte less must arrive inline as
        // data.
        val below = container(2, 10, 256 * 1024 - 1)
        shadowOf(conn).writeIncomingData(big)
        val file = File(packets(1)[0]["dataFilePath"] as String)
        assertArrayEquals(big, file.readBytes())
        file.delete()
        val progress = dart.events("ptpDataPacketProgress").map { it as Map<*, *> }
        // Every progress event belongs to transaction 9, which arrives as a Short, and reports the
        // full length.
        assertEquals(setOf(9.toShort() to big.size), progress.map { it["transactionId"] to it["length"] }.toSet())
        val received = progress.map { it["receivedLength"] as Int }
        // There are more than two progress events, in nondecreasing order, and none of them
        // reaches the full size.
        assertTrue(received.size > 2 && received == received.sorted() && received.last() < big.size)
        shadowOf(conn).writeIncomingData(below)
        assertArrayEquals(below, packets(2)[1]["data"] as ByteArray)
        call("disconnect", mapOf("uniqueId" to getUniqueId(d)))
    }

    @Test
    fun sendWritesTheBytesToTheEndpointOrReportsAFailedTransfer() {
        // Class 0xff is vendor-specific, so this device connects without PTP. Endpoint address
        // 0x02 has bit 7 clear, which makes it an OUT endpoint.
        val id = getUniqueId(device(7, true, intf(0, 0xff, 0)))
        assertEquals(0, call("connect", mapOf("uniqueId" to id, "isPTP" to false)).value)
        assertEquals(true, call("send", mapOf("uniqueId" to id, "endpointAddress" to 0x02, "data" to byteArrayOf(1, 2, 3))).value)
        val out = ByteArray(3)
        shadowOf(connection(id)).readOutgoingData(out)
        assertArrayEquals(byteArrayOf(1, 2, 3), out)
        // A PTP session claims its interface only at connect; once that is released, a transfer returns -1
        val camera = device(8)
        connectPtp(camera).releaseInterface(camera.getInterface(0))
        assertEquals("sendFailed", call("send", mapOf("uniqueId" to getUniqueId(camera), "endpointAddress" to 0x02, "data" to byteArrayOf(4))).error)
        call("disconnect", mapOf("uniqueId" to getUniqueId(camera)))
    }

    @Test
    fun disconnectOnceAndDisconnectAll() {
        // Reader threads are named with the ptp- prefix; taking the set beforehand ignores any
        // left by other tests.
        fun readers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("ptp-") }.toSet()
        val before = readers()
        val ids = (8..9).map { getUniqueId(device(it)) }
        ids.forEach { assertEquals(0, call("connect", mapOf("uniqueId" to it, "isPTP" to true)).value) }
        assertEquals(true, call("disconnect", mapOf("uniqueId" to ids[0])).value)
        // A second disconnect of the same id fails.
        assertEquals("Failed to disconnect", call("disconnect", mapOf("uniqueId" to ids[0])).error)
        // Reconnecting without PTP makes disconnectAll cover both kinds of session.
        call("connect", mapOf("uniqueId" to ids[0], "isPTP" to false))
        assertEquals(true, call("disconnectAll").value)
        Dart.await("readers end") { readers() == before }
        ids.forEach { assertEquals("Failed to disconnect", call("disconnect", mapOf("uniqueId" to it)).error) }
    }

    @Test
    fun uvcUacSubdevicesAndConnect() {
        // Class 14 is USB video and class 1 is audio, with subclass 1 for control and 2 for
        // streaming. Interface 1 appears twice, with alternate settings 0 and 1.
        val d = device(10, true, intf(0, 14, 1), intf(1, 14, 2), intf(1, 14, 2, 1), intf(2, 1, 1), intf(3, 1, 2))
        val id = getUniqueId(d)
        // Only the streaming interfaces 1 and 3 are listed, each once, even though interface 1 has
        // two alternate settings.
        assertEquals(listOf(mapOf("kind" to "uvc", "index" to 0, "interfaceId" to 1), mapOf("kind" to "uac", "index" to 0, "interfaceId" to 3)),
            call("enumerateUvcUacSubdevices", mapOf("uniqueId" to id)).value)
        // The descriptor can't be duplicated under Robolectric (PLATFORM-NOTES)
        assertEquals("dupFdFailed", call("connectUvcUac", mapOf("uniqueId" to id, "withAudio" to true)).error)
        // Only video index 0 exists, so index 1 is not found.
        assertEquals("subdeviceNotFound", call("connectUvcUac", mapOf("uniqueId" to id, "videoIndex" to 1)).error)
        assertEquals("deviceNotFound", call("connectUvcUac", mapOf("uniqueId" to 1)).error)
        assertEquals("enumerateFailed", call("enumerateUvcUacSubdevices", mapOf("uniqueId" to 1)).error)
    }
}
