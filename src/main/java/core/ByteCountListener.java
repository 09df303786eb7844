/*
 * Receives traffic counts: running totals in and out, plus how much each grew since the previous
 * report.
 */
package core;

public interface ByteCountListener {
    void updateByteCount(long in, long out, long diffIn, long diffOut);
}
