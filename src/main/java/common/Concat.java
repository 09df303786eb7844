package common;

/**
 * String concatenation of a text and a number, the number last.
 */
public final class Concat {
    private Concat() {
    }

    public static String suffixed(int value, String prefix) {
        return prefix.concat(String.valueOf(value));
    }
}
