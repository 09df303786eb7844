package util;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * A value computed by its supplier on first read and kept (Kotlin's lazy).
 */
public final class LazyValue {
    private final Lazy lazy;

    public LazyValue(Function0 supplier) {
        lazy = LazyKt.lazy(supplier);
    }

    public Object getValue() {
        return lazy.getValue();
    }
}
