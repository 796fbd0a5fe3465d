package hardware

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import com.cyvalia.monitorplusflutter.SubdeviceKind
import com.cyvalia.monitorplusflutter.UsbHost

/**
 * A device opened by UsbHost: by connect (kind null) or by connectUvcUac.
 */
class UsbDeviceSession(
    val device: UsbDevice,
    val connection: UsbDeviceConnection,
    // True for a PTP session: its still-image interface was claimed at connect.
    val connectedToCamera: Boolean,
    val kind: SubdeviceKind?,
) {
    // Duplicates of the UVC and UAC connections' descriptors, entered into the native part; each is
    // freed with UsbHost.release.
    var fdUvc: Int? = null
    var fdUac: Int? = null
    // Second connection, opened for UAC.
    var uacConnection: UsbDeviceConnection? = null
    // Set once the session is being closed; PTP reader threads stop on it.
    @Volatile
    var closing = false
    // Where PrimaryFrameCallback and SecondaryFrameCallback hand the native part's frames.
    var primarySink: FrameSink? = null
    var secondarySink: FrameSink? = null
}

/**
 * Hands the frames of one stream of a UVC/UAC session to Dart, as `method` calls on the UsbHost
 * channel carrying the session's uniqueId and the frame's bytes.
 */
class FrameSink(private val host: UsbHost, private val uniqueId: Int, private val method: String) {
    fun send(data: ByteArray) {
        host.channel.notifyMethod(method, mapOf<String, Any>("uniqueId" to uniqueId, "data" to data))
    }
}
