/*
 * Removes the session with the given uniqueId from host.connections under UsbHost.lock, then
 * closes it in the same teardown order as disconnectAll. It reports true on success, and false if
 * no session matched or a step threw.
 */
package com.cyvalia.monitorplusflutter

import android.util.Log

suspend fun disconnect(result: (Boolean) -> Unit, host: UsbHost, uniqueId: Int) {
    val session = synchronized(UsbHost.lock) {
        val iterator = host.connections.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Keys go through toInt() before comparing; the first match is removed inside the
            // lock, so a concurrent caller cannot also obtain it.
            if (entry.key.toInt() == uniqueId) {
                iterator.remove()
                return@synchronized entry.value
            }
        }
        null
    }
    if (session == null) {
        result(false)
        return
    }
    // The session is already out of the map here, so a false from a thrown step does not leave it
    // registered.
    try {
        session.closing = true
        session.connection.close()
        // If native still holds the UVC device, tear it down before its fd is released.
        if (session.fdUvc != null) {
            try {
                if (host.nativeUvcIsConnected()) {
                    Log.e("USBHOST", "disconnect: native still holds the UVC device after barrier — initiating native teardown before fd close")
                    host.nativeUvcTeardown()
                }
            } catch (e: Throwable) {
                Log.e("USBHOST", "disconnect: nativeUvcIsConnected barrier threw: $e")
            }
        }
        session.fdUvc?.let { UsbHost.release(it, "disconnect.fdUvc"); session.fdUvc = null }
        session.fdUac?.let { UsbHost.release(it, "disconnect.fdUac"); session.fdUac = null }
        session.uacConnection?.let {
            try { it.close() } catch (_: Throwable) {}
            session.uacConnection = null
        }
        result(true)
    } catch (e: Throwable) {
        Log.e("USBHOST", "Failed to close connection: $e")
        result(false)
    }
}
