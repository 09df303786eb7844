package collections;

import java.util.List;

import kotlin.collections.ArraysKt;

/**
 * Kotlin's array-as-list view.
 */
public final class ArrayOps {
    private ArrayOps() {
    }

    public static List asList(Object[] array) {
        return ArraysKt.asList(array);
    }
}
