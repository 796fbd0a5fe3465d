/*
 * Sends data on the given OUT endpoint in one bulk transfer and reports success or "sendFailed".
 * It holds the session's monitor so that sendBulk calls on one session run one at a time.
 */
package com.cyvalia.monitorplusflutter

import android.hardware.usb.UsbEndpoint
import android.util.Log
import hardware.UsbDeviceSession

suspend fun sendBulk(
    session: UsbDeviceSession,
    out: UsbEndpoint,
    data: ByteArray,
    result: (Any?) -> Unit,
) {
    synchronized(session) {
        try {
            // Timeout is 3000 ms. A negative count or an exception leads to sendFailed.
            val sent = session.connection.bulkTransfer(out, data, data.size, 3000)
            result(if (sent < 0) "sendFailed" else UsbResult.success())
        } catch (e: Throwable) {
            Log.e("USBHOST", "Failed to send: $e")
            result("sendFailed")
        }
    }
}
