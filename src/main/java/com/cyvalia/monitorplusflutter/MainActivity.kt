/*
 * Sets up the engine's native side once Flutter has configured it: the native library is loaded
 * before any object with native methods is built, then the USB and monitor channels are attached.
 */
package com.cyvalia.monitorplusflutter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Renderer, stream receiver and UVC/UAC driver
        System.loadLibrary("monitorplus")
        val usbHost = UsbHost(applicationContext)
        usbHost.channel = UsbHostMethodChannel(usbHost)
        usbHost.channel.attachToEngine(flutterEngine)
        MonitorMethodChannel(this).attachToEngine(flutterEngine)
    }
}
