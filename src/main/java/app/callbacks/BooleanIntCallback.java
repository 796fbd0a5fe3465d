/*
 * Binds a callback to a boolean and an int fixed at construction, and forwards all three unchanged
 * to ResultDispatcher.dispatchFlagCode each time a result arrives.
 */
package app.callbacks;

import util.Callbacks;

public final class BooleanIntCallback implements Callbacks.Single {
    public final ResultCallbacks.Callback callback;
    public final boolean flag;
    public final int code;

    public BooleanIntCallback(ResultCallbacks.Callback callback, boolean flag, int code) {
        this.callback = callback;
        this.flag = flag;
        this.code = code;
    }

    @Override
    public void onResult(Object result) {
        ResultCallbacks.Callback callback = this.callback;
        boolean flag = this.flag;
        int code = this.code;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchFlagCode(callback, flag, code, null);
    }
}
