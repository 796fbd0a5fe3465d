/*
 * Adapts a single-result callback to ResultDispatcher.dispatchBasic for the stored
 * ResultCallbacks.Callback. The incoming result goes only to b_2.a, and the dispatcher receives
 * null in its place.
 */
package app.callbacks;

import util.Callbacks;

public final class BasicCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;

    public BasicCallback(ResultCallbacks.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchBasic(callback, null);
    }
}
