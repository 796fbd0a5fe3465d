/*
 * Passes each frame's bytes to the session's secondary sink, dropping them while secondarySink is
 * null.
 */
package com.cyvalia.monitorplusflutter

import hardware.UsbDeviceSession

class SecondaryFrameCallback(
    private val session: UsbDeviceSession,
    private val host: UsbHost,
) : UsbHost.FrameCallback {
    override fun onFrame(frameId: Int, timestamp: Int, data : ByteArray) {
        session.secondarySink?.send(data)
    }
}
