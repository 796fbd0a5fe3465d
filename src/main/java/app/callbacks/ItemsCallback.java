/*
 * Pairs a callback with a raw List and forwards both to ResultDispatcher.dispatchItems on each
 * result.
 */
package app.callbacks;

import util.Callbacks;
import java.util.List;

public final class ItemsCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    /**
     * Refers to the list passed to the constructor, not a copy, so later changes to that list are
     * what gets dispatched.
     */
    public final List items;

    public ItemsCallback(ResultCallbacks.Callback callback, List items) {
        this.callback = callback;
        this.items = items;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        List items = this.items;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchItems(callback, items, null);
    }
}
