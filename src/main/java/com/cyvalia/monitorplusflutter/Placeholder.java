/*
 * Exposes one static String constant, which is null, both directly and through
 * Companion.getPlaceholder, with no other state.
 */
package com.cyvalia.monitorplusflutter;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Placeholder {
    public static final String PLACEHOLDER = null;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}

        public final String getPlaceholder() {
            return PLACEHOLDER;
        }
    }
}
