package base;

import java.util.regex.Matcher;

import strings.GroupValues;

/**
 * A successful regex match of an input, as Kotlin's MatchResult.
 */
public final class RegexMatch {
    private final Matcher matcher;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }

    public GroupValues groupValues() {
        return new GroupValues(matcher);
    }
}
