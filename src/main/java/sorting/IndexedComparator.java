/*
 * Picks one of two orderings at construction and applies it on every compare call.
 */
package sorting;

import java.util.Comparator;

import autolaunch.UserServer;
import kotlin.comparisons.ComparisonsKt;

/**
 * The comparators of AutoLaunchActivity's sorts; the int picks one: 4 orders added servers by
 * index, 2 and 3 order asset file names naturally.
 */
public final class IndexedComparator implements Comparator<Object> {
    private final int which;

    public IndexedComparator(int which) {
        this.which = which;
    }

    @Override
    public int compare(Object a, Object b) {
        // Any value other than 4 falls to natural order, so both arguments must be Comparable;
        // compareValues puts null before non-null.
        return which == 4 ? Integer.compare(((UserServer) a).index, ((UserServer) b).index)
                : ComparisonsKt.compareValues((Comparable) a, (Comparable) b);
    }
}
