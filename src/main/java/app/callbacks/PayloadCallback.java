/*
 * Pairs a callback with a Payload fixed at construction, and forwards both to
 * ResultDispatcher.dispatchPayload on each result.
 */
package app.callbacks;

import payload.Payload;
import util.Callbacks;

public final class PayloadCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Payload payload;

    public PayloadCallback(ResultCallbacks.Callback callback, Payload payload) {
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        Payload payload = this.payload;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchPayload(callback, payload, null);
    }
}
