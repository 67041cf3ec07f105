// Stand-in for the platform's concurrency annotations.
package com.amazon.whisperlink.annotation;

import java.lang.annotation.Documented;

public final class Concurrency {
    private Concurrency() {
    }

    /**
     * Names the lock that guards the annotated field.
     */
    @Documented
    public @interface GuardedBy {
        String value();
    }
}
