/*
 * Binds a callback to a long fixed at construction, and forwards both to
 * ResultDispatcher.dispatchDuration whenever a result arrives.
 */
package app.callbacks;

import util.Callbacks;

public final class DurationCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final long duration;

    public DurationCallback(ResultCallbacks.Callback callback, long duration) {
        this.callback = callback;
        this.duration = duration;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        long duration = this.duration;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchDuration(callback, duration, null);
    }
}
