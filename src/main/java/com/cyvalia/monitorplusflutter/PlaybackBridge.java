/*
 * Wraps a native playback session and relays what it produces to a PlaybackListener. initialize
 * hands this object to nativeInit. start stores the handle returned by nativeStart; stop and flush
 * use it, and it stays -1 while no session is recorded. The onMetaData, onVideoAU, onAudioAU and
 * onError callbacks forward their arguments unchanged to the listener. getActualVideoPort,
 * getActualMetaPort and getActualAudioPort take a handle argument instead of using the stored one.
 */
package com.cyvalia.monitorplusflutter;

public final class PlaybackBridge {
    public final PlaybackListener listener;

    /**
     * A negative value means no session, in which case stop and flush return -1 without calling
     * native code.
     */
    public int handle = -1;

    public PlaybackBridge(PlaybackListener listener) {
        this.listener = listener;
    }

    public final void initialize() {
        this.nativeInit(this);
    }

    /**
     * Any Throwable from nativeFinalize, errors included, is swallowed, so dispose never throws.
     */
    public final void dispose() {
        try {
            nativeFinalize();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Queries the handle passed in rather than the stored one, so the caller chooses the session.
     */
    public final int getActualVideoPort(int handle) {
        return nativeGetActualVideoPort(handle);
    }

    public final int getActualMetaPort(int handle) {
        return nativeGetActualMetaPort(handle);
    }

    public final int getActualAudioPort(int handle) {
        return nativeGetActualAudioPort(handle);
    }

    public final int start(int bindFamily, String bindAddr, String sourceAddr, int videoBasePort, int audioBasePort, int metaBasePort, byte[] resamplerOpt, byte[] fecOpt, byte[] extraOpt, int dumpPrefPkt, int lowMemMode) {
        this.handle = nativeStart(bindFamily, bindAddr, sourceAddr, videoBasePort, audioBasePort, metaBasePort, resamplerOpt, fecOpt, extraOpt, dumpPrefPkt, lowMemMode);
        return this.handle;
    }

    /**
     * Resets handle to -1 in both cases; for example, a second stop returns -1 without reaching
     * nativeStop.
     */
    public final int stop() {
        int handle = this.handle;
        int result = handle >= 0 ? nativeStop(handle) : -1;
        this.handle = -1;
        return result;
    }

    /**
     * Leaves the handle unchanged, so flush can be called repeatedly during a session.
     */
    public final int flush() {
        int handle = this.handle;
        if (handle >= 0) {
            return nativeFlush(handle);
        }
        return -1;
    }

    /**
     * These four callbacks keep no state; the listener receives exactly the arguments passed here,
     * on the same thread.
     */
    public final void onError(int errorCode, String msg) {
        // error
        listener.onError(errorCode, msg);
    }

    public final void onMetaData(byte[] data, long timestamp) {
        // meta
        listener.onMetaData(data, timestamp);
    }

    public final void onVideoAU(byte[] data, long timestamp, long timestampNs) {
        // video
        listener.onVideoAU(data, timestamp, timestampNs);
    }

    public final void onAudioAU(byte[] data, long timestamp) {
        // audio
        listener.onAudioAU(data, timestamp);
    }

    /**
     * The natives are private, so they are reachable only through the wrappers above; stop and
     * flush apply their handle checks there.
     */
    private final native void nativeFinalize();

    private final native void nativeInit(PlaybackBridge mb);

    private final native int nativeStart(int bindFamily, String bindAddr, String sourceAddr, int videoBasePort, int audioBasePort, int metaBasePort, byte[] resamplerOpt, byte[] fecOpt, byte[] extraOpt, int dumpPrefPkt, int lowMemMode);

    private final native int nativeStop(int handle);

    private final native int nativeFlush(int handle);

    private final native int nativeGetActualVideoPort(int handle);

    private final native int nativeGetActualMetaPort(int handle);

    private final native int nativeGetActualAudioPort(int handle);

    /**
     * Every method is called directly from the matching bridge callback, on that callback's
     * thread.
     */
    public interface PlaybackListener {
        void onMetaData(byte[] data, long timestamp);

        void onVideoAU(byte[] data, long timestamp, long timestampNs);

        void onAudioAU(byte[] data, long timestamp);

        void onError(int errorCode, String msg);
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }
    }

}
