package collections;

import kotlin.collections.ArraysKt;

/**
 * Kotlin's joinToString of an array with every default (", " between the items).
 */
public final class ArrayFormat {
    private ArrayFormat() {
    }

    public static String joinToString(Object[] array) {
        return ArraysKt.joinToString(array, ", ", "", "", -1, "...", null);
    }
}
