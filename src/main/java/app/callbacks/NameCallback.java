/*
 * Binds a callback to a String name fixed at construction, and forwards both to
 * ResultDispatcher.dispatchName when a result arrives.
 */
package app.callbacks;

import util.Callbacks;

public final class NameCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final String name;

    public NameCallback(ResultCallbacks.Callback callback, String name) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        String name = this.name;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchName(callback, name, null);
    }
}
