/*
 * Connects a Flutter method channel named "UsbHost" to a UsbHost object. Dart calls arrive in
 * onMethodCall, are dispatched by method name and forwarded to usbHost. Each call is answered in
 * one of three ways: through a callback that goes to a reply helper, as a blocking call on the IO
 * scope whose result is then sent from Main, or directly on the calling thread. Every deferred
 * reply is sent on Dispatchers.Main, and any exception it throws is logged rather than rethrown.
 * attachToEngine must run before notifyMethod, because channel is lateinit.
 */
package com.cyvalia.monitorplusflutter

import android.util.Log
import app.hardware.UsbExtensionsKt.configurationToMap
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class UsbHostMethodChannel(
    val usbHost: UsbHost
) : MethodCallHandler {

    /**
     * スレッド
     */

    lateinit var channel : MethodChannel

    // UIスレッド（メインスレッド）
    val dispatchScope = CoroutineScope(Dispatchers.Main)

    // IOスレッド
    val ioScope = CoroutineScope(Dispatchers.IO)


    /**
     * 接続
     */

    /**
     * @param flutterEngine Flutter engine
     */
    fun attachToEngine(flutterEngine: FlutterEngine) {
        // Dart must open a channel with this same name, "UsbHost", or its calls never reach this
        // handler.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "UsbHost")
        channel.setMethodCallHandler(this)
    }


    /**
     * スレッドレスポンス
     */

    // 返信処理（メインスレッドで返す）
    private fun replyFileDescriptor(uniqueId: Int, result: Result, status: String?) {
        // usbHost callbacks may fire on any thread, and Flutter expects Result replies on the
        // platform main thread, so the reply is moved onto the main scope.
        dispatchScope.launch {
            try{
                // Only a status equal to Placeholder.PLACEHOLDER counts as success; any other
                // string goes to Dart unchanged as the error message.
                if(status == Placeholder.PLACEHOLDER) {
                    // The descriptor is read only after a success status. A null lookup becomes
                    // the error code "invalidFileDescription" instead of a null success.
                    val fileDescriptor : Int? = usbHost.getFileDescriptor(uniqueId)
                    if(fileDescriptor != null) {
                        (result).success(fileDescriptor)
                    } else {
                        result.error("USBHost", "invalidFileDescription", null)
                    }
                } else {
                    // The status can be null here, and is then passed as a null error message.
                    result.error("USBHost", status, null)
                }
            } catch (t: Throwable) {
                // A failed reply, such as a second reply to the same Result, is only logged, so
                // the coroutine ends quietly.
                Log.e(TAG, "Failed to reply: $t")
            }
        }
    }
    /**
     * Used by connectUvcUac. On success it answers true and does not return a file descriptor.
     */
    private fun replyGranted(result: Result, status: String?) {
        dispatchScope.launch {
            try{
                if(status == Placeholder.PLACEHOLDER) {
                    result.success(true)
                } else {
                    result.error("USBHost", status, null)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to reply: $t")
            }
        }
    }

    /**
     * Maps the boolean from usbHost.disconnect to true or to the fixed message "Failed to
     * disconnect".
     */
    private fun replyDisconnect(result: Result, success: Boolean) {
        dispatchScope.launch {
            try {
                if (success) {
                    result.success(true)
                } else {
                    result.error("USBHost", "Failed to disconnect", null)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to reply: $t")
            }
        }
    }

    /**
     * Used by send. Its status mapping matches replyGranted.
     */
    private fun replyChecked(result: Result, status: String?) {
        dispatchScope.launch {
            try {
                if (status == Placeholder.PLACEHOLDER) {
                    result.success(true)
                } else {
                    result.error("USBHost", status, null)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to reply: $t")
            }
        }
    }


    /**
     * 機器→Dart
     */

    /**
     * @param method String
     * @param arguments Any?
     */
    fun notifyMethod(method: String, arguments: Any?) {
        // Fire-and-forget: the result of invokeMethod is not awaited. If attachToEngine has not
        // run, the uninitialized channel throws inside this coroutine.
        dispatchScope.launch {
            channel.invokeMethod(method, arguments)
        }
    }


    /**
     * Dart→機器
     */

    /**
     * @param call Method call
     * @param result Result
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "connect" -> {
                // A missing or null argument makes !! throw NullPointerException out of
                // onMethodCall, before usbHost is called.
                val uniqueId = call.argument<Int>("uniqueId")!!
                val isPTP: Boolean = call.argument<Boolean>("isPTP")!!
                // The reply is deferred until usbHost invokes the callback. Its status decides
                // between the descriptor and an error.
                usbHost.connect(uniqueId, isPTP, {
                    status: String? -> this.replyFileDescriptor(uniqueId, result, status) })
            }
            "resyncPtpBulkPipe" -> {
                val uniqueId = call.argument<Int>("uniqueId")!!
                ioScope.launch {
                    // Any exception is turned into false, so Dart gets success(false) rather than
                    // an error for both a failed and a throwing resync.
                    val ok = try {
                        usbHost.resyncPtpBulkPipe(uniqueId)
                    } catch (t: Throwable) {
                        Log.e(TAG, "resyncPtpBulkPipe failed: $t")
                        false
                    }
                    withContext(Dispatchers.Main) {
                        try {
                            result.success(ok)
                        } catch (t: Throwable) {
                            Log.e(TAG, "Failed to reply: $t")
                        }
                    }
                }
            }
            "disconnect" -> {
                val uniqueId = call.argument<Int>("uniqueId")!!
                usbHost.disconnect(
                    uniqueId, { success ->
                        this.replyDisconnect(result, success)
                })
            }
            "disconnectAll" -> {
                // Answers true at once, with no status from usbHost.
                usbHost.disconnectAll()
                result.success(true)
            }
            "enumerateUvcUacSubdevices" -> {
                // IO スレッドで実行し、返信はメインスレッドで行う
                val uniqueId = call.argument<Int>("uniqueId")!!
                // The result is sent inside its own try. A throwing success reply is logged there
                // and does not reach the outer catch, which would send a second reply as an error.
                ioScope.launch {
                    try {
                        val subs = usbHost.enumerateUvcUacSubdevices(uniqueId)
                        withContext(Dispatchers.Main) {
                            try {
                                result.success(subs)
                            } catch (t: Throwable) {
                                Log.e(TAG, "Failed to reply: $t")
                            }
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "enumerateUvcUacSubdevices failed: $t")
                        withContext(Dispatchers.Main) {
                            try {
                                result.error("USBHost", "enumerateFailed", null)
                            } catch (t2: Throwable) {
                                Log.e(TAG, "Failed to reply: $t2")
                            }
                        }
                    }
                }
            }
            "send" -> {
                val uniqueId = call.argument<Int>("uniqueId")!!
                val endpointAddress = call.argument<Int>("endpointAddress")!!
                // All three arguments are required. Only these three are read, and usbHost.send
                // receives the data array unchanged.
                val data = call.argument<ByteArray>("data")!!

                usbHost.send(
                    uniqueId, endpointAddress, data, { status: String? ->
                        this.replyChecked(result, status)
                })
            }
            "getAttachedDevices" -> {
                result.success(usbHost.getAttachedDevices())
            }

            "connectUvcUac" -> {
                val uniqueId = call.argument<Int>("uniqueId")!!
                // Optional arguments get defaults. For example, a call carrying only uniqueId
                // connects with kind "uvc", no audio, and video and audio index 0.
                val kind = call.argument<String>("kind") ?: "uvc"
                val withAudio = call.argument<Boolean>("withAudio") ?: false
                val videoIndex = call.argument<Int>("videoIndex") ?: 0
                val audioIndex = call.argument<Int>("audioIndex") ?: 0
                usbHost.connectUvcUac(
                    uniqueId,
                    SubdeviceKind.fromName(kind),
                    withAudio,
                    videoIndex,
                    audioIndex,
                    { status: String? -> this.replyGranted(result, status) }
                )
            }
            "getConfigurations" -> {
                val uniqueId = call.argument<Int>("uniqueId")!!
                // 実デバイスの構成情報を返す（なければエラー）
                val device = usbHost.findDevice(uniqueId)
                // Only a device that findDevice can resolve gets a reply listing its
                // configurations. Otherwise Dart receives the error code "IllegalState".
                if (device != null) {
                    val configs = mutableListOf<Map<String, Any?>>()
                    for (i in 0 until device.configurationCount) {
                        val cfg = device.getConfiguration(i)
                        // toMutableMap makes a mutable copy so that "index" can be added. A device
                        // with two configurations yields two maps, with index 0 and index 1.
                        val m = configurationToMap(cfg).toMutableMap()
                        m["index"] = i
                        configs.add(m)
                    }
                    result.success(configs)
                } else {
                    result.error("IllegalState", "Device not found", null)
                }
            }
            else -> {
                // Unknown method names get notImplemented, so Dart sees a missing-plugin-method
                // error.
                result.notImplemented()
            }
        }
    }


    /**
     * コンパニオンオブジェクト
     */

    public companion object {
        /**
         * Log tag used by every Log.e call in this class.
         */
        private const val TAG = "UsbHostMethodChannel"
    }
}
