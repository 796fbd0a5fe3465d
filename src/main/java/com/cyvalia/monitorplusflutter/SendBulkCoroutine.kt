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
    // Locking on the session serializes transfers on the same connection.
    synchronized(session) {
        try {
            // Timeout is 3000 ms. Only an exception leads to sendFailed.
            session.connection.bulkTransfer(out, data, data.size, 3000)
            result(UsbResult.success())
        } catch (e: Throwable) {
            Log.e("USBHOST", "Failed to send: $e")
            result("sendFailed")
        }
    }
}
