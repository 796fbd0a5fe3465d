package com.cyvalia.monitorplusflutter

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: the program under Robolectric with one USB camera attached, Dart's part
 * played here. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usbManager).addOrUpdateUsbDevice(
            Dart.usbDevice(0x32b4, UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)
                .apply { setEndpoints(arrayOf(Dart.bulkIn(), Dart.bulkOut(), Dart.interruptIn())) }), true)
        val dart = Dart()
        println("UsbHost.getAttachedDevices -> " + dart.call("UsbHost", "getAttachedDevices").value)
    }
}
