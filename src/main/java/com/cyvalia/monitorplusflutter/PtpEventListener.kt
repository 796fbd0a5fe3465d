/*
 * Forwards each event-pipe packet inline as ptpPacketReceived with source "event", with no
 * temp-file path for large packets.
 */
package com.cyvalia.monitorplusflutter

import com.cyvalia.monitorplusflutter.PtpPacketParser.PacketListener

class PtpEventListener(
    private val host: UsbHost,
    private val uniqueId: Int,
) : PacketListener {

    override fun onPacketReceived(packet: ByteArray) {
        host.channel.notifyMethod("ptpPacketReceived", mapOf<String, Any>(
            "uniqueId" to uniqueId,
            "source" to "event",
            "data" to packet))
    }
}
