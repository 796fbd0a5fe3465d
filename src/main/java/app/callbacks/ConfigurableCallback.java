/*
 * Context-aware callback that binds a ResultDispatcher instance and a Session. It routes each
 * result's ChannelConstants context to the static dispatchConfigurable.
 */
package app.callbacks;

import model.Session;
import util.ChannelConstants;
import util.Callbacks;

public final class ConfigurableCallback implements Callbacks.WithContext {
    public final ResultDispatcher owner;
    public final Session config;

    public ConfigurableCallback(ResultDispatcher owner, Session config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public void onResult(Object result, ChannelConstants context) {
        ResultDispatcher owner = this.owner;
        Session config = this.config;
        android.support.v4.media.session.b_2.a(result);
        ResultDispatcher.dispatchConfigurable(owner, config, null, context);
    }
}
