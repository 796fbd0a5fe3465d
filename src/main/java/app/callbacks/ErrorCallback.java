/*
 * Holds a callback and an Exception captured when it is built, and hands both to
 * ResultDispatcher.dispatchError once a result arrives.
 */
package app.callbacks;

import util.Callbacks;

public final class ErrorCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Exception error;

    public ErrorCallback(ResultCallbacks.Callback callback, Exception error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        Exception error = this.error;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchError(callback, error, null);
    }
}
