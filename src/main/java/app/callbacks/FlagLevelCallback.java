/*
 * Binds a callback to a boolean and an int level fixed at construction, and forwards them to
 * ResultDispatcher.dispatchFlagLevel when a result arrives.
 */
package app.callbacks;

import util.Callbacks;

public final class FlagLevelCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final boolean enabled;
    public final int level;

    public FlagLevelCallback(ResultCallbacks.Callback callback, boolean enabled, int level) {
        this.callback = callback;
        this.enabled = enabled;
        this.level = level;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        boolean enabled = this.enabled;
        int level = this.level;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchFlagLevel(callback, enabled, level, null);
    }
}
