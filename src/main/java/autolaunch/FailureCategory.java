/*
 * Ranks connection failure kinds by a fixed integer, from GENERAL at 0 through NETWORK and
 * CERTIFICATE up to AUTH at 3.
 */
package autolaunch;

/**
 * The kind of a connection failure. A category is only replaced by one of higher priority.
 */
public enum FailureCategory {
    GENERAL(0),
    NETWORK(1),
    CERTIFICATE(2),
    AUTH(3);

    public final int priority;

    FailureCategory(int priority) {
        this.priority = priority;
    }
}
