package collections;

import kotlin.collections.CollectionsKt;

/**
 * The size of a collection, or 10 for any other iterable (Kotlin's capacity guess).
 */
public final class Sizes {
    private Sizes() {
    }

    public static int sizeOrDefault(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
