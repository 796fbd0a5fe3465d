/*
 * Pairs a callback with a Session.Config fixed at construction, and forwards both to
 * ResultDispatcher.dispatchSettings whenever a result arrives.
 */
package app.callbacks;

import model.Session;
import util.Callbacks;

public final class SettingsCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final Session.Config settings;

    public SettingsCallback(ResultCallbacks.Callback callback, Session.Config settings) {
        this.callback = callback;
        this.settings = settings;
    }

    @Override
    public void onResult(Object data) {
        ResultCallbacks.Callback callback = this.callback;
        Session.Config settings = this.settings;
        android.support.v4.media.session.b_2.a(data);
        ResultDispatcher.dispatchSettings(callback, settings, null);
    }
}
