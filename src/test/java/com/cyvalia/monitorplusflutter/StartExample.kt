package com.cyvalia.monitorplusflutter

import android.content.Context
import android.hardware.usb.UsbConstants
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
            Dart.usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_STILL_IMAGE, Dart.bulkIn(), Dart.bulkOut()), true)
        val dart = Dart()
        println("UsbHost.getAttachedDevices -> " + dart.call("UsbHost", "getAttachedDevices").value)
    }
}
