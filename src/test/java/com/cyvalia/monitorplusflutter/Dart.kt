/*
 * Stands in for Flutter's Dart side in tests by building MainActivity with Robolectric and using
 * its engine's binary messenger. call sends a MethodCall to a platform channel and fills a Reply
 * from the Result callback. Calls the platform makes toward Dart are appended to `received`
 * through the Dart handler installed in init. await gets its results by idling the main looper
 * between checks, because replies and notifications posted to the main thread are delivered only
 * then.
 */
package com.cyvalia.monitorplusflutter

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/** Plays Flutter's part: starts MainActivity, calls its channels and records what they invoke. */
class Dart {
    /**
     * The fields are set by the Result callback and read by await's polling condition, so they are
     * volatile. `code` is set only by error.
     */
    class Reply {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var error: String? = null
        @Volatile var code: String? = null
    }

    /**
     * setup() takes the activity through create, start and resume before the messenger is read.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    /**
     * Copy-on-write, so handlers can append while a test filters the list in events.
     */
    val received = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        messenger.setDartHandler { _, call -> received.add(call.method to call.arguments) }
    }

    /** Calls [method] on [channel] and idles the main looper until the reply, or fails. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null, timeoutMs: Long = 5000): Reply {
        val reply = Reply()
        messenger.callPlatform(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply.value = result; reply.done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.code = errorCode; reply.error = errorMessage; reply.done = true
            }
            // Not-implemented is reported through `error`, so tests need only check one field for
            // failure.
            override fun notImplemented() { reply.error = "notImplemented"; reply.done = true }
        })
        await("reply to $method", timeoutMs) { reply.done }
        return reply
    }

    /** MainActivity's handler of [channel]. */
    fun handler(channel: String) = ReflectionHelpers.getField<Map<String, Any>>(messenger, "handlers")[channel]

    /**
     * The cast throws if the Monitor channel's handler is not a MonitorMethodChannel.
     */
    val monitor get() = handler("Monitor") as MonitorMethodChannel

    /** The arguments of every received call named [method]. */
    fun events(method: String): List<Any?> = received.filter { it.first == method }.map { it.second }

    companion object {
        /**
         * The condition is checked after each idle and before the deadline, so queued main-thread
         * work is delivered first. A condition met on the last pass still passes, and rounds
         * repeat about every 5 ms.
         */
        fun await(what: String, timeoutMs: Long = 5000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
                Thread.sleep(5)
            }
        }

        /** A USB camera with product id [pid] (Robolectric's device ids are all 0) and [interfaces]. */
        fun usbDevice(pid: Int, vararg interfaces: UsbInterface): UsbDevice {
            val configuration = UsbConfiguration(1, "cfg", 0, 50)
            configuration.setInterfaces(interfaces)
            // The device name contains pid, so cameras built with different pids get distinct
            // names.
            return UsbDevice.Builder("/dev/bus/usb/001/$pid", 0x04a9, pid, 0, 0, 0, "Maker", "Camera", "1.0",
                arrayOf(configuration), "SN1", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SN1" })
        }

        /**
         * Address 0x81 has the USB direction bit set, which makes it a bulk IN endpoint with
         * 512-byte packets. 0x02 below is bulk OUT.
         */
        fun bulkIn() = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        fun bulkOut() = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        /**
         * An interrupt IN endpoint with 64-byte packets and an interval of 8.
         */
        fun interruptIn() = UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)
    }
}
