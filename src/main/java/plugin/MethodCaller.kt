package plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Platform→Dart calls on one channel, from any thread: each call is posted to the main thread,
 * like UsbHostMethodChannel.notifyMethod.
 */
class MethodCaller(private val channel: MethodChannel) {

    // UIスレッド（メインスレッド）
    private val dispatchScope = CoroutineScope(Dispatchers.Main)

    fun invokeMethod(method: String, arguments: Any?) {
        dispatchScope.launch {
            channel.invokeMethod(method, arguments)
        }
    }
}
