/*
 * Opens a USB device for UVC video and, optionally, UAC audio, hands duplicated file descriptors
 * to native code, and records the session in host.connections under id. The UVC steps run in
 * order: open, fd check, dup, then native enter. If any of them fails, the code closes what it
 * opened, reports an error string through result and returns without registering a session. The
 * UAC path runs only after UVC has succeeded, and its failures never change the reported result.
 */
package com.cyvalia.monitorplusflutter

import android.hardware.usb.UsbDevice
import android.os.ParcelFileDescriptor
import android.util.Log
import hardware.UsbDeviceSession

suspend fun connectUvcUac(
    host: UsbHost,
    device: UsbDevice,
    result: (Any?) -> Unit,
    kind: SubdeviceKind,
    uvcStreamingInterface: Int,
    uac: Boolean,
    uacStreamingInterface: Int,
    id: Int,
) {
    // Connection used for UVC; native gets a duplicate of its fd.
    val connection = host.usbManager!!.openDevice(device) ?: run {
        Log.e("USBHOST", "connectUvcUac: manager.openDevice returned null")
        result("openDeviceFailed")
        return
    }
    val primaryFd = connection.fileDescriptor
    if (primaryFd < 0) {
        Log.e("USBHOST", "connectUvcUac: connection.fileDescriptor invalid ($primaryFd)")
        try { connection.close() } catch (_: Throwable) {}
        result("invalidFileDescriptor")
        return
    }

    // Duplicate the fd.
    val fdUvc = try {
        // fromFd duplicates the descriptor and detachFd gives the new int fd to the caller, so
        // native owns its own copy while connection keeps primaryFd.
        ParcelFileDescriptor.fromFd(primaryFd).detachFd()
    } catch (ex: Throwable) {
        Log.e("USBHOST", "connectUvcUac: dup fd failed: $ex")
        try { connection.close() } catch (_: Throwable) {}
        result("dupFdFailed")
        return
    }

    // Enter native UVC with this fd.
    val session = UsbDeviceSession(device, connection, connectedToCamera = false, kind = kind)
    session.fdUvc = fdUvc
    val enterRc = try {
        host.nativeUvcEnterFd(fdUvc, uvcStreamingInterface)
    } catch (ex: Throwable) {
        Log.e("USBHOST", "connectUvcUac: nativeUvcEnterFd threw: $ex")
        UsbHost.release(fdUvc, "connectUvcUac.cleanup")
        try { connection.close() } catch (_: Throwable) {}
        result("nativeEnterFdFailed")
        return
    }
    // Any non-zero rc counts as failure; both the dup'd fd and the connection are freed because no
    // session will own them.
    if (enterRc != 0) {
        Log.e("USBHOST", "connectUvcUac: nativeUvcEnterFd returned rc=$enterRc")
        UsbHost.release(fdUvc, "connectUvcUac.cleanup")
        try { connection.close() } catch (_: Throwable) {}
        result("nativeEnterFdFailed")
        return
    }

    // UAC uses a second, separately opened connection so its fd is independent
    // of the UVC one. Any UAC failure leaves UVC running.
    if (uac) {
        val uacConn = try { host.usbManager!!.openDevice(device) } catch (ex: Throwable) {
            Log.e("USBHOST", "connectUvcUac: 2nd openDevice for UAC failed: $ex")
            null
        }
        // fdUac ends up null whenever the second open, its fd check or its dup fails; each branch
        // that opened uacConn closes it itself.
        val fdUac: Int?  = if (uacConn != null) {
            val uacPrimaryFd = uacConn.fileDescriptor
            if (uacPrimaryFd < 0) {
                Log.e("USBHOST", "connectUvcUac: 2nd openDevice fd invalid ($uacPrimaryFd)")
                try { uacConn.close() } catch (_: Throwable) {}
                null
            } else {
                try {
                    ParcelFileDescriptor.fromFd(uacPrimaryFd).detachFd()
                } catch (ex: Throwable) {
                    Log.e("USBHOST", "connectUvcUac: dup 2nd-open fd failed: $ex")
                    try { uacConn.close() } catch (_: Throwable) {}
                    null
                }
            }
        } else {
            Log.e("USBHOST", "connectUvcUac: 2nd openDevice returned null (UAC skipped — UVC keeps working)")
            null
        }

        if (fdUac != null && uacConn != null) {
            // A throw maps to -1 so it shares the non-zero cleanup below.
            val uacRc = try {
                host.nativeUacEnterFd(fdUac, uacStreamingInterface)
            } catch (ex: Throwable) {
                Log.e("USBHOST", "connectUvcUac: nativeUacEnterFd threw: $ex")
                -1
            }
            if (uacRc != 0) {
                Log.e("USBHOST", "connectUvcUac: nativeUacEnterFd rc=$uacRc — UVC keeps working")
                UsbHost.release(fdUac, "connectUvcUac.uacCleanup")
                try { uacConn.close() } catch (_: Throwable) {}
            } else {
                // The session takes ownership of fdUac and uacConn only here, and the disconnect
                // routines later release and close them.
                session.fdUac = fdUac
                session.uacConnection = uacConn
                Log.i("USBHOST", "connectUvcUac: UAC fd bound, fdUac=$fdUac (separate kernel struct file from UVC fd=$fdUvc)")
            }
        }
    }

    // Uses the same lock that disconnect takes when it searches and removes entries.
    synchronized(UsbHost.lock) {
        host.connections[id] = session
    }
    result(UsbResult.success())
}
