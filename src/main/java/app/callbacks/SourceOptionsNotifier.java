/*
 * Binds a callback to a Source and Options fixed at construction, and forwards them to
 * ResultDispatcher.dispatchSourceOptionsNotify on each result.
 */
package app.callbacks;

import config.Options;
import model.Source;
import util.Callbacks;

public final class SourceOptionsNotifier implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Source source;
    public final Options options;

    public SourceOptionsNotifier(ResultCallbacks.Callback callback, Source source, Options options) {
        this.callback = callback;
        this.source = source;
        this.options = options;
    }

    @Override
    public void onResult(Object data) {
        ResultCallbacks.Callback callback = this.callback;
        Source source = this.source;
        Options options = this.options;
        android.support.v4.media.session.b_2.a(data);
        ResultDispatcher.dispatchSourceOptionsNotify(callback, source, options, null);
    }
}
