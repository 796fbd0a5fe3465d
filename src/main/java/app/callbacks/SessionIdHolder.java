/*
 * Wraps an optional LogSessionId in a SessionIdValue. Holders made by the no-arg constructor carry
 * a null value and may only be built below API 31, which the constructor asserts; this is what
 * DEFAULT uses there. From API 31, DEFAULT wraps SessionIdValue.NONE. getSessionId unwraps through
 * checkNotNull, so calling it on a null-valued holder fails rather than returning null.
 */
package app.callbacks;

import android.media.metrics.LogSessionId;
import util.Assertions;
import util.Util;

public final class SessionIdHolder {
    public final SessionIdHolder.SessionIdValue value;
    // Log session ids exist only from API 31 on; older platforms hold no value.
    public static final SessionIdHolder DEFAULT = Util.SDK_INT < 31 ? new SessionIdHolder() : new SessionIdHolder(SessionIdHolder.SessionIdValue.NONE);

    public SessionIdHolder() {
        this((SessionIdHolder.SessionIdValue) null);
        Assertions.checkState(Util.SDK_INT < 31);
    }

    public SessionIdHolder(LogSessionId sessionId) {
        this(new SessionIdHolder.SessionIdValue(sessionId));
    }

    public SessionIdHolder(SessionIdHolder.SessionIdValue value) {
        this.value = value;
    }

    public LogSessionId getSessionId() {
        return ((SessionIdHolder.SessionIdValue) Assertions.checkNotNull(this.value)).sessionId;
    }

    public static final class SessionIdValue {
        public static final SessionIdHolder.SessionIdValue NONE = new SessionIdHolder.SessionIdValue(LogSessionId.LOG_SESSION_ID_NONE);
        public final LogSessionId sessionId;

        public SessionIdValue(LogSessionId sessionId) {
            this.sessionId = sessionId;
        }
    }
}
