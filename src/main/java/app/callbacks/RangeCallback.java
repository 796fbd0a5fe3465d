/*
 * Binds a callback to a String key and two long bounds fixed at construction, and forwards all
 * four to ResultDispatcher.dispatchRange when a result arrives.
 */
package app.callbacks;

import util.Callbacks;

public final class RangeCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final String key;
    public final long start;
    public final long end;

    public RangeCallback(ResultCallbacks.Callback callback, String key, long start, long end) {
        this.callback = callback;
        this.key = key;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        String key = this.key;
        long start = this.start;
        long end = this.end;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchRange(callback, key, start, end, null);
    }
}
