// Stand-in for the Flutter embedding's BinaryMessenger. Messages stay objects (no codec): whoever
// plays Dart (the README's example, the tests) calls a channel's handler with callPlatform and
// receives what the platform invokes through its DartHandler.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public interface DartHandler {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartHandler dartHandler;

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /** Dart -> platform: the call reaches the channel's handler, or notImplemented without one. */
    public void callPlatform(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Platform -> Dart: dropped while nothing plays Dart, as with no listener on the Dart side. */
    public void send(String channel, MethodCall call) {
        DartHandler handler = dartHandler;
        if (handler != null) {
            handler.onMethodCall(channel, call);
        }
    }
}
