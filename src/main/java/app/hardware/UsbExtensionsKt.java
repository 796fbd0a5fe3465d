/*
 * Turns Android USB device descriptions into string-keyed maps of numbers, strings and lists.
 * deviceToMap flattens a UsbDevice's identifiers and names. configurationToMap nests one map per
 * interface from interfaceToMap, and each of those nests one map per endpoint from endpointToMap.
 * Kotlin's mapOf builds the maps, so keys keep the order in which they are written.
 */
package app.hardware;

import kotlin.jvm.internal.Intrinsics;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class UsbExtensionsKt {
    /**
     * Any Throwable from getSerialNumber gives null instead of failing the caller, including the
     * SecurityException the platform raises when the app lacks access to the device.
     */
    public static final String getSerialNumberSafe(UsbDevice device) {
        Intrinsics.checkNotNullParameter(device, "<this>");
        try {
            return device.getSerialNumber();
        } catch (Throwable th) {
            return null;
        }
    }

    public static final int getUniqueId(UsbDevice device) {
        Intrinsics.checkNotNullParameter(device, "<this>");
        // The fields are combined with OR, productId shifted 16 bits and vendorId shifted 8. For
        // example, deviceId 3, vendorId 0x10 and productId 0x20 give 0x200000 | 0x1000 | 3 =
        // 0x201003.
        return device.getDeviceId() | (device.getProductId() << 16) | (device.getVendorId() << 8);
    }

    public static final Map<String, Object> configurationToMap(UsbConfiguration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "<this>");
        Pair[] pairArr = new Pair[2];
        pairArr[0] = TuplesKt.to("id", Integer.valueOf(configuration.getId()));
        // The list is sized to the interface count up front, and the loop appends one map per
        // interface in index order.
        ArrayList interfaces = new ArrayList(configuration.getInterfaceCount());
        int count = configuration.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface usbInterface = configuration.getInterface(i);
            // Throws NullPointerException if the platform returns null for an index inside the
            // count.
            Intrinsics.checkNotNullExpressionValue(usbInterface, "getInterface(...)");
            interfaces.add(interfaceToMap(usbInterface));
        }
        pairArr[1] = TuplesKt.to("interfaces", interfaces);
        return MapsKt.mapOf(pairArr);
    }

    public static final Map deviceToMap(UsbDevice device) {
        Intrinsics.checkNotNullParameter(device, "<this>");
        Pair[] pairArr = new Pair[11];
        // version, productName and manufacturerName are passed on as the platform returns them,
        // null included.
        pairArr[0] = TuplesKt.to("version", device.getVersion());
        pairArr[1] = TuplesKt.to("uniqueId", Integer.valueOf(getUniqueId(device)));
        pairArr[2] = TuplesKt.to("productId", Integer.valueOf(device.getProductId()));
        pairArr[3] = TuplesKt.to("productName", device.getProductName());
        pairArr[4] = TuplesKt.to("vendorId", Integer.valueOf(device.getVendorId()));
        pairArr[5] = TuplesKt.to("classId", Integer.valueOf(device.getDeviceClass()));
        pairArr[6] = TuplesKt.to("subclassId", Integer.valueOf(device.getDeviceSubclass()));
        pairArr[7] = TuplesKt.to("protocolId", Integer.valueOf(device.getDeviceProtocol()));
        pairArr[8] = TuplesKt.to("deviceName", device.getDeviceName());
        pairArr[9] = TuplesKt.to("manufacturerName", device.getManufacturerName());
        String serialNumber = getSerialNumberSafe(device);
        // The serial number key is always present; an empty string is sent when the serial could
        // not be read or is absent.
        pairArr[10] = TuplesKt.to("serialNumber", serialNumber != null ? serialNumber : "");
        return MapsKt.mapOf(pairArr);
    }

    public static final Map endpointToMap(UsbEndpoint endpoint) {
        Intrinsics.checkNotNullParameter(endpoint, "<this>");
        // Holds the endpoint's four raw integer fields, with direction and type left as the
        // platform's constant values.
        return MapsKt.mapOf(TuplesKt.to("endpointAddress", Integer.valueOf(endpoint.getAddress())), TuplesKt.to("endpointNumber", Integer.valueOf(endpoint.getEndpointNumber())), TuplesKt.to("direction", Integer.valueOf(endpoint.getDirection())), TuplesKt.to("type", Integer.valueOf(endpoint.getType())));
    }

    public static final Map interfaceToMap(UsbInterface usbInterface) {
        Intrinsics.checkNotNullParameter(usbInterface, "<this>");
        Pair[] pairArr = new Pair[6];
        pairArr[0] = TuplesKt.to("id", Integer.valueOf(usbInterface.getId()));
        pairArr[1] = TuplesKt.to("alternateSetting", Integer.valueOf(usbInterface.getAlternateSetting()));
        pairArr[2] = TuplesKt.to("interfaceClass", Integer.valueOf(usbInterface.getInterfaceClass()));
        pairArr[3] = TuplesKt.to("interfaceSubclass", Integer.valueOf(usbInterface.getInterfaceSubclass()));
        pairArr[4] = TuplesKt.to("interfaceProtocol", Integer.valueOf(usbInterface.getInterfaceProtocol()));
        // Endpoints are listed in index order and become the last entry, after the five numeric
        // fields.
        ArrayList endpoints = new ArrayList(usbInterface.getEndpointCount());
        int count = usbInterface.getEndpointCount();
        for (int i = 0; i < count; i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            Intrinsics.checkNotNullExpressionValue(usbEndpoint, "getEndpoint(...)");
            endpoints.add(endpointToMap(usbEndpoint));
        }
        pairArr[5] = TuplesKt.to("endpoints", endpoints);
        return MapsKt.mapOf(pairArr);
    }
}
