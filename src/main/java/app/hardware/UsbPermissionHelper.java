/*
 * Asks for USB device permission and hands the outcome to a callback. requestPermission answers at
 * once when permission is already held. Otherwise it registers the shared PermissionReceiver,
 * stores the callback in pendingRequests under the device name, remembers the UsbManager and has
 * the system send a broadcast to this app's package. onReceive takes out the callback for the
 * device named in the broadcast, checks permission again with the stored UsbManager and invokes
 * the callback with the result.
 */
package app.hardware;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.concurrent.ConcurrentHashMap;

public abstract class UsbPermissionHelper {
    private static final String ACTION_USB_PERMISSION = "com.cyvalia.monitorplusflutter.USB_PERMISSION";
    /**
     * Keyed by device name. A second request for the same device before an answer replaces the
     * first callback, which is then never called.
     */
    public static final ConcurrentHashMap pendingRequests = new ConcurrentHashMap();
    public static final PermissionReceiver receiver = new PermissionReceiver();
    /**
     * Set by the latest requestPermission and read in onReceive. While it is null, every result is
     * reported as false.
     */
    public static UsbManager usbManager;

    public static final Intent registerReceiver(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return receiver.register(context);
    }

    public static final ConcurrentHashMap getPendingRequests() {
        return pendingRequests;
    }

    public static final UsbManager getUsbManager() {
        return usbManager;
    }

    public static final void requestPermission(Context context, UsbManager usbManagerInstance, UsbDevice device, Function1 onComplete) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(usbManagerInstance, "usbManagerInstance");
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(onComplete, "onComplete");
        if (usbManagerInstance.hasPermission(device)) {
            onComplete.invoke(Boolean.TRUE);
            return;
        }
        if (!receiver.isRegistered()) {
            registerReceiver(context);
        }
        usbManager = usbManagerInstance;
        // The callback is stored before the request is sent, so the broadcast cannot arrive ahead
        // of it.
        pendingRequests.put(device.getDeviceName(), onComplete);
        if (!receiver.isRegistered()) {
            registerReceiver(context);
        }
        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        // setPackage addresses the broadcast to this app only, which matches the not-exported
        // receiver.
        permissionIntent.setPackage(context.getPackageName());
        // FLAG_MUTABLE: the system fills in the device and permission extras
        usbManagerInstance.requestPermission(device, PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE));
    }

    public static final class PermissionReceiver extends BroadcastReceiver {
        /**
         * Becomes true on the first register call and is never cleared in the shown code.
         */
        public boolean registered;

        public final boolean isRegistered() {
            return this.registered;
        }

        public final Intent register(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent;
            // synchronized, so two concurrent callers cannot both register the same receiver.
            synchronized (this) {
                try {
                    // Android 13 and later take an export flag; not exported means only this app
                    // and the system can deliver to the receiver.
                    intent = !this.registered
                            ? Build.VERSION.SDK_INT >= 33
                            ? context.registerReceiver(this, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
                            : context.registerReceiver(this, new IntentFilter(ACTION_USB_PERMISSION))
                            : null;
                } finally {
                    // finally marks the receiver registered even when registerReceiver throws.
                    this.registered = true;
                }
            }
            // Returns the result of registerReceiver, or null when the receiver was already
            // registered.
            return intent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Function1 resultCallback = null;
            // Broadcasts with any other action, or without a device name, are ignored.
            if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, UsbPermissionHelper.ACTION_USB_PERMISSION)) {
                UsbDevice device = intent != null ? (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) : null;
                String deviceName = device != null ? device.getDeviceName() : null;
                if (deviceName != null) {
                    resultCallback = (Function1) UsbPermissionHelper.getPendingRequests().remove(deviceName);
                }
                if (resultCallback != null) {
                    boolean result = false;
                    if (device != null) {
                        UsbManager manager = UsbPermissionHelper.getUsbManager();
                        // The grant is read back from UsbManager rather than from the broadcast. A
                        // missing device or manager yields false.
                        Boolean hasPermission = manager != null ? Boolean.valueOf(manager.hasPermission(device)) : null;
                        if (hasPermission != null) {
                            result = hasPermission.booleanValue();
                        }
                    }
                    resultCallback.invoke(Boolean.valueOf(result));
                }
            }
        }
    }
}
