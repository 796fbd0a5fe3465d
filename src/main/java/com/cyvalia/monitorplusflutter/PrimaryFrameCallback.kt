/*
 * Passes each frame's bytes to the session's primary sink, dropping them while primarySink is
 * null.
 */
package com.cyvalia.monitorplusflutter

import hardware.UsbDeviceSession

class PrimaryFrameCallback(
    private val session: UsbDeviceSession,
    private val host: UsbHost,
) : UsbHost.FrameCallback {
    override fun onFrame(frameId: Int, timestamp: Int, data : ByteArray) {
        session.primarySink?.send(data)
    }
}
