package internal;

import java.util.List;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

/**
 * Either a compiled regex (built from a pattern text) or a plain mutable box (no-argument
 * constructor), the value in {@code value}.
 */
public final class PatternHolder {
    public Object value;

    public PatternHolder() {
    }

    public PatternHolder(String regex) {
        value = Pattern.compile(regex);
    }

    /**
     * Kotlin's Regex.split: limit 0 means no limit, and trailing empty parts are kept.
     */
    public List<String> split(int limit, CharSequence input) {
        return StringsKt.split(input, (Pattern) value, limit);
    }
}
