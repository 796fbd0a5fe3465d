/*
 * Pairs a callback with an Item fixed at construction, and forwards both to
 * ResultDispatcher.dispatchItem whenever a result arrives.
 */
package app.callbacks;

import model.Item;
import util.Callbacks;

public final class ItemCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Item item;

    public ItemCallback(ResultCallbacks.Callback callback, Item item) {
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        Item item = this.item;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchItem(callback, item, null);
    }
}
