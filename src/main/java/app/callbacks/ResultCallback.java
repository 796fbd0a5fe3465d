/*
 * Pairs a callback with a model Result fixed at construction, and forwards both to
 * ResultDispatcher.dispatchResult on each call.
 */
package app.callbacks;

import model.Result;
import util.Callbacks;

public final class ResultCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Result result;

    public ResultCallback(ResultCallbacks.Callback callback, Result result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void onResult(Object data) {
        ResultCallbacks.Callback callback = this.callback;
        Result result = this.result;
        android.support.v4.media.session.b_2.a(data);
        ResultDispatcher.dispatchResult(callback, result, null);
    }
}
