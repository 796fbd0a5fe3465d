/*
 * Closes each given session in turn. It marks the session closing and closes the main connection,
 * then tears down native UVC if it is still connected. After that it releases the UVC and UAC fds
 * and closes the UAC connection. Unlike disconnect, it neither touches host.connections nor
 * reports a result.
 */
package com.cyvalia.monitorplusflutter

import android.util.Log
import hardware.UsbDeviceSession

suspend fun disconnectAll(sessions: List<UsbDeviceSession>, host: UsbHost) {
    // The try wraps each session, so a failure on one is logged and the loop moves on.
    for (session in sessions) try {
        session.closing = true
        session.connection.close()
        // If native still holds the UVC device, tear it down before its fd is released.
        if (session.fdUvc != null) {
            try {
                if (host.nativeUvcIsConnected()) {
                    Log.e("USBHOST", "disconnectAll: native still holds the UVC device after barrier — initiating native teardown before fd close")
                    host.nativeUvcTeardown()
                }
            } catch (e: Throwable) {
                Log.e("USBHOST", "disconnectAll: nativeUvcIsConnected barrier threw: $e")
            }
        }
        session.fdUvc?.let { UsbHost.release(it, "disconnectAll.fdUvc"); session.fdUvc = null }
        session.fdUac?.let { UsbHost.release(it, "disconnectAll.fdUac"); session.fdUac = null }
        session.uacConnection?.let {
            try { it.close() } catch (_: Throwable) {}
            session.uacConnection = null
        }
    } catch (e: Throwable) {
        Log.e("USBHOST", "disconnectAll: failed to close connection: $e")
    }
}
