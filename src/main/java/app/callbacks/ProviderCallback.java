/*
 * Pairs a callback with a config Provider fixed at construction, and forwards both to
 * ResultDispatcher.dispatchProvider whenever a result arrives.
 */
package app.callbacks;

import config.Provider;
import util.Callbacks;

public final class ProviderCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Provider provider;

    public ProviderCallback(ResultCallbacks.Callback callback, Provider provider) {
        this.callback = callback;
        this.provider = provider;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        Provider provider = this.provider;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchProvider(callback, provider, null);
    }
}
