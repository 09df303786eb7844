/*
 * Holds the latest VPN state, log line, connected profile id and byte totals in static fields, and
 * passes each update on to registered listeners. Writers update the fields under the class lock,
 * then call the listeners outside it on the writer's own thread; readers take the same lock. The
 * listener lists are copy-on-write, so a notify loop works on a snapshot and still runs when
 * listeners add or remove themselves.
 */
package core;

import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.blinkt.openvpn.core.ConnectionStatus;

/**
 * Process-wide VPN status: the last state, log and byte counts, and the listeners that get them.
 * OpenVPNService reports here; the activities listen.
 */
public final class VpnStatusHub {
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    /**
     * These are the values reported before the first update: no process, not connected.
     */
    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static Intent lastIntent;
    private static LogEntry lastLog;
    private static String lastConnectedVpn;
    /**
     * Totals from the last report, kept to compute how much they changed.
     */
    private static long lastIn, lastOut;

    private VpnStatusHub() {
    }

    /** A new state listener gets the current state at once. */
    public static void addStateListener(StateListener listener) {
        // Registering the same listener twice has no effect and sends no second state.
        if (stateListeners.contains(listener)) return;
        String state, message;
        int resId;
        ConnectionStatus level;
        Intent intent;
        // The state is copied under the lock and delivered outside it, so the callback cannot
        // stall other hub calls.
        synchronized (VpnStatusHub.class) {
            stateListeners.add(listener);
            state = lastState;
            message = lastStateMessage;
            resId = lastStateResId;
            level = lastLevel;
            intent = lastIntent;
        }
        // The new listener hears the current state at once, on the caller's thread.
        listener.updateState(state, message, resId, level, intent);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        if (!logListeners.contains(listener)) logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** A tunnel counts as active from its start until it is stopped or failed. */
    public static synchronized boolean isVpnActive() {
        // Every level other than these three counts as active.
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED
                && lastLevel != ConnectionStatus.LEVEL_CONFIG_FAILED;
    }

    public static synchronized ConnectionStatus getLastLevel() {
        return lastLevel;
    }

    /** The text of the last log line, with its time in front when withTime is set; "" without any. */
    public static synchronized String lastLogMessage(Context context, boolean withTime) {
        if (lastLog == null) return "";
        String text = lastLog.getText(context);
        // The time uses the default locale's time format, giving for example "10:15:30 AM text".
        return withTime ? DateFormat.getTimeInstance().format(new Date(lastLog.time)) + " " + text : text;
    }

    public static synchronized String getLastConnectedVpn() {
        return lastConnectedVpn;
    }

    /** The last state as a line for the user: its name (or string resource) and its message. */
    public static synchronized String getLastStatusMessage(Context context) {
        // A nonzero resource id wins when a context is given; otherwise the raw state name is
        // used.
        String name = lastStateResId != 0 && context != null ? context.getString(lastStateResId) : lastState;
        // State "NOPROCESS" with message "" gives "NOPROCESS", and with "idle" it gives
        // "NOPROCESS: idle".
        return lastStateMessage == null || lastStateMessage.isEmpty() ? name : name + ": " + lastStateMessage;
    }

    public static void logException(Exception e) {
        // The line is "ERROR: " followed by the exception's toString.
        newLogItem(new LogEntry("ERROR: " + e));
    }

    public static void logInfo(String text) {
        newLogItem(new LogEntry(text));
    }

    public static void newLogItem(LogEntry entry) {
        synchronized (VpnStatusHub.class) {
            // Only the newest entry is kept; earlier lines reach only the listeners registered at
            // that time.
            lastLog = entry;
        }
        for (LogListener l : logListeners) l.newLog(entry);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        updateStateString(state, message, resId, level, null);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level, Intent intent) {
        synchronized (VpnStatusHub.class) {
            lastState = state;
            lastStateMessage = message;
            lastStateResId = resId;
            lastLevel = level;
            // The four-argument overload passes null here, which clears any earlier intent.
            lastIntent = intent;
        }
        for (StateListener l : stateListeners) l.updateState(state, message, resId, level, intent);
    }

    public static void setConnectedVPN(String uuid) {
        synchronized (VpnStatusHub.class) {
            lastConnectedVpn = uuid;
        }
        // Listeners that keep the default setConnectedVPN ignore this.
        for (StateListener l : stateListeners) l.setConnectedVPN(uuid);
    }

    /** Totals from the engine; the listeners also get the change since the previous report. */
    public static void updateByteCount(long in, long out) {
        long diffIn, diffOut;
        synchronized (VpnStatusHub.class) {
            // With 1000 seen before and 1500 now, diffIn is 500. A drop to 200 gives 0 rather than
            // -800, and 200 becomes the new base.
            diffIn = Math.max(0, in - lastIn);
            diffOut = Math.max(0, out - lastOut);
            lastIn = in;
            lastOut = out;
        }
        for (ByteCountListener l : byteCountListeners) l.updateByteCount(in, out, diffIn, diffOut);
    }

    /** A new tunnel starts counting from zero. */
    public static synchronized void resetByteCount() {
        // The next report's change then equals its totals. Listeners are not notified here.
        lastIn = 0;
        lastOut = 0;
    }
}
