package strings;

import java.util.AbstractList;
import java.util.regex.MatchResult;

/**
 * The groups of a match as a list, like Kotlin's MatchResult.groupValues: index 0 is the whole
 * match and a group that took part in no match reads as "".
 */
public final class GroupValues extends AbstractList<String> {
    private final MatchResult match;

    public GroupValues(MatchResult match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        return match.group(index) == null ? "" : match.group(index);
    }

    @Override
    public int size() {
        return match.groupCount() + 1;
    }
}
