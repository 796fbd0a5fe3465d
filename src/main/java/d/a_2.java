/*
 * Keeps a current Context and a set of listeners. Adding a listener hands it the current Context
 * at once if one is set, c stores a new Context and passes it to every listener, and b clears it
 * without notifying.
 */
package d;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

public final class a_2 {
    public volatile Context b;
    /**
     * The copy-on-write set ignores duplicates and lets c iterate while listeners change.
     */
    public final Set a = new CopyOnWriteArraySet<>();

    public final void a(b_2 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        Context b = this.b;
        if (b != null) {
            listener.a(b);
        }
        a.add(listener);
    }

    public final void b() {
        b = null;
    }

    public final void c(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        b = context;
        for (b_2 listener : (Set<b_2>) a) {
            listener.a(context);
        }
    }

    public final Context d() {
        return b;
    }

    public final void e(b_2 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        a.remove(listener);
    }
}
