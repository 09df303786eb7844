package strings;

import java.util.Iterator;

import kotlin.text.StringsKt;

/**
 * Iterates the lines of a text, as Kotlin's lineSequence does.
 */
public final class LineIterator implements Iterator<String> {
    private final Iterator<String> lines;

    public LineIterator(CharSequence text) {
        lines = StringsKt.lineSequence(text).iterator();
    }

    @Override
    public boolean hasNext() {
        return lines.hasNext();
    }

    @Override
    public String next() {
        return lines.next();
    }
}
