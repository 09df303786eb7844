/*
 * Receives each entry that VpnStatusHub.newLogItem publishes, on the publishing thread.
 */
package core;

public interface LogListener {
    void newLog(LogEntry entry);
}
