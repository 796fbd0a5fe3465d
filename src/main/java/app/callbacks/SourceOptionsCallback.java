/*
 * Binds a callback to a Source and its Options, both fixed at construction, and forwards all three
 * to ResultDispatcher.dispatchSourceOptions when a result arrives.
 */
package app.callbacks;

import config.Options;
import model.Source;
import util.Callbacks;

public final class SourceOptionsCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Source source;
    public final Options options;

    public SourceOptionsCallback(ResultCallbacks.Callback callback, Source source, Options options) {
        this.callback = callback;
        this.source = source;
        this.options = options;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        Source source = this.source;
        Options options = this.options;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchSourceOptions(callback, source, options, null);
    }
}
