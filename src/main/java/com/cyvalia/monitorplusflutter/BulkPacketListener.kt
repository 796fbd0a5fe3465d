/*
 * Forwards PTP packets and data-phase progress from the bulk pipe to the host's channel as
 * "ptpPacketReceived" and "ptpDataPacketProgress" notifications. Each notification is tagged with
 * this device's uniqueId and the source "bulk". Packets at or above the size threshold are written
 * to a temp file in the cache dir, and only its path is sent; smaller packets go inline as bytes.
 */
package com.cyvalia.monitorplusflutter

import android.util.Log
import com.cyvalia.monitorplusflutter.PtpPacketParser.PacketListener
import java.io.File
import java.io.FileOutputStream

class BulkPacketListener(
    private val host: UsbHost,
    private val uniqueId: Int,
) : PacketListener {

    override fun onPacketReceived(packet: ByteArray) {
        // Large packets are passed on as a temp file path instead of raw bytes
        if (packet.size >= (2 shl 17))
        {
            var file: File? = null
            try {
                // host.ctx!! throws if ctx is null, and the catch below handles that like any
                // write failure.
                file = File.createTempFile("_ptp", null, host.ctx!!.cacheDir)
                FileOutputStream(file, false).use { fos ->
                    fos.write(packet)
                    fos.flush()
                }
                host.channel.notifyMethod("ptpPacketReceived", mapOf<String, Any>(
                    "uniqueId" to uniqueId,
                    "source" to "bulk",
                    "dataFilePath" to file.path))
            } catch (ex: Throwable) {
                // On failure the packet and its partial file are dropped and nothing reaches the channel.
                file?.delete()
                Log.e("USBHOST", "Failed to convert big packet into file: $ex")
            }
        } else
            host.channel.notifyMethod("ptpPacketReceived", mapOf<String, Any>(
                "uniqueId" to uniqueId,
                "source" to "bulk",
                "data" to packet))
    }

    override fun onDataProgress(
        transactionId: Short,
        receivedLength: Int,
        length: Int,
    ) {
        // Each progress callback maps straight to one notification; the listener keeps no state
        // between calls.
        host.channel.notifyMethod("ptpDataPacketProgress", mapOf<String, Any>(
            "uniqueId" to uniqueId,
            "source" to "bulk",
            "transactionId" to transactionId,
            "receivedLength" to receivedLength,
            "length" to length))
    }
}
