/*
 * Binds a callback to two ints, index and size, fixed at construction, and forwards them to
 * ResultDispatcher.dispatchIndexed on each result.
 */
package app.callbacks;

import util.Callbacks;

public final class IndexedCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final int index;
    public final int size;

    public IndexedCallback(ResultCallbacks.Callback callback, int index, int size) {
        this.callback = callback;
        this.index = index;
        this.size = size;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        int index = this.index;
        int size = this.size;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchIndexed(callback, index, size, null);
    }
}
