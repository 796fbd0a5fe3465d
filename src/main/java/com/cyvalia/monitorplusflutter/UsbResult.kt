package com.cyvalia.monitorplusflutter

/**
 * Statuses of UsbHost's result callbacks: success() means success, any other string is the error
 * message that UsbHostMethodChannel passes on to Dart.
 */
object UsbResult {
    // Placeholder.PLACEHOLDER, which is null: the value UsbHostMethodChannel reads as success.
    fun success(): String? = Placeholder.PLACEHOLDER
}
