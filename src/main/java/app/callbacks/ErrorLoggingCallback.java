/*
 * Holds a callback and an Exception captured at construction, and forwards both to
 * ResultDispatcher.dispatchErrorLogged on each result.
 */
package app.callbacks;

import util.Callbacks;

public final class ErrorLoggingCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Exception error;

    public ErrorLoggingCallback(ResultCallbacks.Callback callback, Exception error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        Exception error = this.error;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchErrorLogged(callback, error, null);
    }
}
