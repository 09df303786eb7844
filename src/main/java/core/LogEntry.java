/*
 * Holds either fixed text or a resource id that is resolved later against a Context.
 */
package core;

import android.content.Context;

/** One line of the VPN log: either plain text or a string resource with its arguments. */
public class LogEntry {
    /**
     * Set when the entry is created, not when it is shown.
     */
    public final long time = System.currentTimeMillis();
    private final String text;
    private final int resId;
    private final Object[] args;

    public LogEntry(String text) {
        this.text = text;
        this.resId = 0;
        this.args = null;
    }

    public LogEntry(int resId, Object... args) {
        this.text = null;
        this.resId = resId;
        this.args = args;
    }

    public String getText(Context context) {
        if (text != null) return text;
        // Without a context, a resource entry reads as "res " plus its id, such as "res 42".
        return context != null ? context.getString(resId, args) : "res " + resId;
    }
}
