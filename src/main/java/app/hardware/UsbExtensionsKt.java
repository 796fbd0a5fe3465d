package app.hardware;

import J5.Intrinsics;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Map;

import v5.Pair;
import v5.l_2;

import w5.MapsKt;

public abstract class UsbExtensionsKt {
    /**
     * getSerialNumber can throw SecurityException when the app has no access to the device. Any
     * failure yields null instead of propagating.
     */
    public static final String getSerialNumberSafe(UsbDevice device) {
        Intrinsics.e(device, "<this>");
        try {
            return device.getSerialNumber();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * The three ids are combined with OR, not addition. For example, deviceId 0x05, vendorId 0x12
     * and productId 0x34 give 0x05 | 0x1200 | 0x340000 = 0x341205.
     */
    public static final int getUniqueId(UsbDevice device) {
        Intrinsics.e(device, "<this>");
        return device.getDeviceId() | (device.getProductId() << 16) | (device.getVendorId() << 8);
    }

    /**
     * Returns the keys "id" and "interfaces". Interfaces are listed in index order, and the list
     * is empty when the count is 0.
     */
    public static final Map configurationToMap(UsbConfiguration configuration) {
        Intrinsics.e(configuration, "<this>");
        Pair[] pairArr = new Pair[2];
        pairArr[0] = l_2.a("id", Integer.valueOf(configuration.getId()));
        ArrayList interfaces = new ArrayList(configuration.getInterfaceCount());
        int next = 0;
        int count = configuration.getInterfaceCount();
        while (true) {
            int i = next;
            if (i < count) {
                next = i;
                UsbInterface usbInterface = configuration.getInterface(i);
                Intrinsics.d(usbInterface, "getInterface(...)");
                interfaces.add(interfaceToMap(usbInterface));
                next = i + 1;
            } else {
                pairArr[1] = l_2.a("interfaces", interfaces);
                return MapsKt.g(pairArr);
            }
        }
    }

    /**
     * Eleven entries. Only serialNumber is replaced when null; the other string fields are passed
     * through exactly as UsbDevice returns them.
     */
    public static final Map deviceToMap(UsbDevice device) {
        Intrinsics.e(device, "<this>");
        Pair[] pairArr = new Pair[11];
        Object obj = "";
        pairArr[0] = l_2.a("version", device.getVersion());
        pairArr[1] = l_2.a("uniqueId", Integer.valueOf(getUniqueId(device)));
        pairArr[2] = l_2.a("productId", Integer.valueOf(device.getProductId()));
        pairArr[3] = l_2.a("productName", device.getProductName());
        pairArr[4] = l_2.a("vendorId", Integer.valueOf(device.getVendorId()));
        pairArr[5] = l_2.a("classId", Integer.valueOf(device.getDeviceClass()));
        pairArr[6] = l_2.a("subclassId", Integer.valueOf(device.getDeviceSubclass()));
        pairArr[7] = l_2.a("protocolId", Integer.valueOf(device.getDeviceProtocol()));
        pairArr[8] = l_2.a("deviceName", device.getDeviceName());
        pairArr[9] = l_2.a("manufacturerName", device.getManufacturerName());
        // Falls back to "", so serialNumber is never null even when reading it fails.
        String it = getSerialNumberSafe(device);
        if (it != null) {
            obj = it;
        }
        pairArr[10] = l_2.a("serialNumber", obj);
        return MapsKt.g(pairArr);
    }

    /**
     * All values are the raw ints from UsbEndpoint; direction and type are not converted.
     */
    public static final Map endpointToMap(UsbEndpoint endpoint) {
        Intrinsics.e(endpoint, "<this>");
        return MapsKt.g(l_2.a("endpointAddress", Integer.valueOf(endpoint.getAddress())), l_2.a("endpointNumber", Integer.valueOf(endpoint.getEndpointNumber())), l_2.a("direction", Integer.valueOf(endpoint.getDirection())), l_2.a("type", Integer.valueOf(endpoint.getType())));
    }

    /**
     * Endpoints are nested under "endpoints", in index order, mirroring how configurationToMap
     * nests interfaces.
     */
    public static final Map interfaceToMap(UsbInterface usbInterface) {
        Intrinsics.e(usbInterface, "<this>");
        Pair[] pairArr = new Pair[6];
        pairArr[0] = l_2.a("id", Integer.valueOf(usbInterface.getId()));
        pairArr[1] = l_2.a("alternateSetting", Integer.valueOf(usbInterface.getAlternateSetting()));
        pairArr[2] = l_2.a("interfaceClass", Integer.valueOf(usbInterface.getInterfaceClass()));
        pairArr[3] = l_2.a("interfaceSubclass", Integer.valueOf(usbInterface.getInterfaceSubclass()));
        pairArr[4] = l_2.a("interfaceProtocol", Integer.valueOf(usbInterface.getInterfaceProtocol()));
        ArrayList endpoints = new ArrayList(usbInterface.getEndpointCount());
        int next = 0;
        int count = usbInterface.getEndpointCount();
        while (true) {
            int i = next;
            if (i < count) {
                next = i;
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
                Intrinsics.d(usbEndpoint, "getEndpoint(...)");
                endpoints.add(endpointToMap(usbEndpoint));
                next = i + 1;
            } else {
                pairArr[5] = l_2.a("endpoints", endpoints);
                return MapsKt.g(pairArr);
            }
        }
    }
}
