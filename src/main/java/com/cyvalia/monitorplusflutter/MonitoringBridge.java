/*
 * Wraps a native monitoring session in Java calls and turns its error and metadata callbacks into
 * MethodCaller invocations. attachRenderer hands this object and a NativeRenderer to nativeInit,
 * and setDecodeEnable passes the codec and decode switches through. start stores the handle
 * nativeStart returns, so stop can pass it to nativeStop and then reset it to -1. onError and
 * onMetaData pack their arguments into maps and invoke monitoringError and monitoringMeta.
 */
package com.cyvalia.monitorplusflutter;

import plugin.MethodCaller;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MonitoringBridge {
    public final MethodCaller caller;

    /**
     * -1 before start and after stop; otherwise it holds whatever nativeStart returned.
     */
    public int handle = -1;

    public MonitoringBridge(MethodCaller caller) {
        this.caller = caller;
    }

    /**
     * Calls nativeFinalize without calling stop or resetting handle.
     */
    public final void dispose() {
        nativeFinalize();
    }

    /**
     * Passes this bridge itself to nativeInit along with the renderer.
     */
    public final void attachRenderer(NativeRenderer renderer) {
        this.nativeInit(this, renderer);
    }

    public final void setDecodeEnable(boolean useH265, boolean decodeVideo, boolean decodeAudio) {
        this.nativeSetDecodeEnable(useH265, decodeVideo, decodeAudio);
    }

    public final int start(int bindFamily, String bindAddr, String sourceAddr, int videoBasePort, int audioBasePort, int metaBasePort, byte[] resampleOpts, byte[] audioToSpk, byte[] audioOnly, int dumpPrefPkt) {
        this.handle = nativeStart(bindFamily, bindAddr, sourceAddr, videoBasePort, audioBasePort, metaBasePort, resampleOpts, audioToSpk, audioOnly, dumpPrefPkt);

        return this.handle;
    }

    /**
     * Calls nativeStop with whatever handle is stored, including -1 when start has not run. The
     * handle is reset whatever the result.
     */
    public final int stop() {
        int result = nativeStop(this.handle);
        handle = -1;
        return result;
    }


    /**
     * LinkedHashMap keeps errorCode ahead of message in iteration order.
     */
    public final void onError(int errorCode, String msg) {
        // error
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("errorCode", errorCode);
        arguments.put("message", msg);
        caller.invokeMethod("monitoringError", arguments);
    }

    /**
     * singletonMap gives an immutable one-entry map keyed "data" that holds the array reference
     * itself.
     */
    public final void onMetaData(byte[] data) {
        // meta
        caller.invokeMethod("monitoringMeta", Collections.singletonMap("data", data));
    }

    public final native void nativeFinalize();

    public final native void nativeInit(MonitoringBridge mb, NativeRenderer renderer);

    public final native int nativeStart(int bindFamily, String bindAddr, String sourceAddr, int videoBasePort, int audioBasePort, int metaDataBasePort, byte[] resamplerOption, byte[] audioToSpk, byte[] audioOnly, int dumpPrefPkt);

    public final native int nativeStop(int handle);

    public final native void nativeSetDecodeEnable(boolean useH265, boolean decodeVideo, boolean decodeAudio);

    public final native int nativeGetActualAudioPort(int handle);

    public final native int nativeGetActualMetaPort(int handle);

    public final native int nativeGetActualVideoPort(int handle);

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }
    }

}
