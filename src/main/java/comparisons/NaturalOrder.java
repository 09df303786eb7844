package comparisons;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Kotlin's natural-order comparator.
 */
public final class NaturalOrder {
    public static final Comparator INSTANCE = ComparisonsKt.naturalOrder();

    private NaturalOrder() {
    }
}
