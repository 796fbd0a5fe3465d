/*
 * Stateless context callback: it passes each result only to b_2.a and forwards the context to
 * ResultDispatcher.dispatchUnit with null first.
 */
package app.callbacks;

import util.Callbacks;
import util.ChannelConstants;

public final class UnitListenerCallback implements Callbacks.WithContext {
    @Override
    public void onResult(Object result, ChannelConstants context) {
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchUnit(null, context);
    }
}
