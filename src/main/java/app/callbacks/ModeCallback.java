/*
 * Binds a callback to an int mode fixed at construction, and forwards both to
 * ResultDispatcher.dispatchMode whenever a result arrives.
 */
package app.callbacks;

import util.Callbacks;

public final class ModeCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final int mode;

    public ModeCallback(ResultCallbacks.Callback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        int mode = this.mode;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchMode(callback, mode, null);
    }
}
