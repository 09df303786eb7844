package functions;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument callback (Kotlin's Function1): invoke(Object) answers a value, or null where
 * nothing is returned.
 */
public interface Callback extends Function1<Object, Object> {
}
