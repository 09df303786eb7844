package strings;

import kotlin.text.StringsKt;

/**
 * Kotlin's string comparisons with the ignoreCase flag.
 */
public final class StringMatch {
    private StringMatch() {
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    public static boolean endsWith(String text, boolean ignoreCase, String suffix) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }

    public static boolean sameText(String text, boolean ignoreCase, String other) {
        return StringsKt.equals(text, other, ignoreCase);
    }
}
