/*
 * Pairs a callback with a Record fixed at construction, and forwards both to
 * ResultDispatcher.dispatchRecord whenever a result arrives.
 */
package app.callbacks;

import model.Record;
import util.Callbacks;

public final class RecordCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Record record;

    public RecordCallback(ResultCallbacks.Callback callback, Record record) {
        this.callback = callback;
        this.record = record;
    }

    @Override
    public void onResult(Object data) {
        ResultCallbacks.Callback callback = this.callback;
        Record record = this.record;
        android.support.v4.media.session.b_2.a(data);
        ResultDispatcher.dispatchRecord(callback, record, null);
    }
}
