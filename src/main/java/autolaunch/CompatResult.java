/*
 * Carries the two values together, stored as given; notes is a raw List.
 */
package autolaunch;

import java.util.List;

/**
 * A profile text after the compatibility fixes, and a note for every line added or rewritten.
 */
public final class CompatResult {
    public final String config;
    public final List notes;

    public CompatResult(String config, List notes) {
        this.config = config;
        this.notes = notes;
    }
}
