/*
 * Pairs a callback with a Provider and forwards both to ResultDispatcher.dispatchProviderValue on
 * each result.
 */
package app.callbacks;

import config.Provider;
import util.Callbacks;

public final class ProviderValueCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Provider provider;

    public ProviderValueCallback(ResultCallbacks.Callback callback, Provider provider) {
        this.callback = callback;
        this.provider = provider;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        Provider provider = this.provider;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchProviderValue(callback, provider, null);
    }
}
