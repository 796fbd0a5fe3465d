/*
 * Pairs a callback with an Entry and an int count fixed at construction, and forwards all three to
 * ResultDispatcher.dispatchEntryCount on each result.
 */
package app.callbacks;

import model.Entry;
import util.Callbacks;

public final class EntryCountCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Entry entry;
    public final int count;

    public EntryCountCallback(ResultCallbacks.Callback callback, Entry entry, int count) {
        this.callback = callback;
        this.entry = entry;
        this.count = count;
    }

    @Override
    public void onResult(Object data) {
        ResultCallbacks.Callback callback = this.callback;
        Entry entry = this.entry;
        int count = this.count;
        android.support.v4.media.session.b_2.a(data);
        ResultDispatcher.dispatchEntryCount(callback, entry, count, null);
    }
}
