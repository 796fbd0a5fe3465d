package com.cyvalia.monitorplusflutter

import android.hardware.usb.UsbConstants

/**
 * Streaming subdevices of a UVC/UAC device, with the USB class of their streaming interfaces.
 */
enum class SubdeviceKind(val interfaceClass: Int) {
    UVC(UsbConstants.USB_CLASS_VIDEO),
    UAC(UsbConstants.USB_CLASS_AUDIO);

    companion object {
        // Names as Dart sends them ("uvc", "uac"); any other name gives UVC, the channel's default.
        fun fromName(name: String): SubdeviceKind =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: UVC
    }
}
