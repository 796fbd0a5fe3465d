/*
 * Holds one shared instance, a shared lock object and a static error callback that takes a device
 * id, a message and details.
 */
package com.cyvalia.monitorplusflutter;

public final class UvcNativeBridge {
    public static final UvcNativeBridge INSTANCE = new UvcNativeBridge();

    public static final Object lock = new Object();

    // Error callback; errors are currently ignored.
    public static final void dispatchUvcError(int deviceId, String message, String details) {
    }
}
