package strings;

import kotlin.text.StringsKt;

/**
 * Kotlin's number parsing that gives null instead of throwing.
 */
public final class Numbers {
    private Numbers() {
    }

    public static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
