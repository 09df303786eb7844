package collections;

import java.util.List;

import functions.Callback;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin's removeAll(predicate) on a mutable list: the callback answers Boolean.TRUE for the
 * items to remove.
 */
public final class MutableListOps {
    private MutableListOps() {
    }

    public static boolean removeMatching(List list, Callback predicate) {
        return CollectionsKt.removeAll(list, (Function1) predicate);
    }
}
