/*
 * Adapts a single-result callback to ResultDispatcher.dispatchPlain for the stored callback. The
 * result goes only to b_2.a, and null goes to the dispatcher.
 */
package app.callbacks;

import util.Callbacks;

public final class PlainCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;

    public PlainCallback(ResultCallbacks.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchPlain(callback, null);
    }
}
