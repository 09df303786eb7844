/*
 * Does one of two jobs, chosen by the constructor: it appends one timestamped line to the
 * activity's on-screen log, or it downloads the VPNGate list without one host and passes the list
 * to a callback. The fetch job blocks on network I/O. The log job touches views, which Android
 * permits only on the UI thread.
 */
package autolaunch;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Two Runnables with parameters: a timed log line for the on-screen log, or a background VPNGate fetch
 * that leaves out one host.
 */
public final class ParamRunnable implements Runnable {
    private final AutoLaunchActivity activity;
    private final String message;
    private final String time;
    private final Function1 callback;
    private final String excludedHost;

    public ParamRunnable(String message, AutoLaunchActivity activity, String time) {
        this.activity = activity;
        this.message = message;
        this.time = time;
        this.callback = null;
        this.excludedHost = null;
    }

    public ParamRunnable(AutoLaunchActivity activity, Function1 callback, String excludedHost) {
        this.activity = activity;
        this.message = null;
        this.time = null;
        this.callback = callback;
        this.excludedHost = excludedHost;
    }

    @Override
    public void run() {
        // A non-null callback marks the fetch constructor, because the log constructor always
        // leaves it null.
        if (callback != null) {
            try {
                // If the download or the callback throws, the exception is only logged.
                List servers = VpnGateFetchTask.download(activity, excludedHost);
                callback.invoke(servers);
            } catch (Exception e) {
                activity.logMessage("WARN: VPNGate: descarga en segundo plano fallida (" + e.getLocalizedMessage() + ")");
            }
            return;
        }
        TextView logView = activity.logView;
        if (logView == null) {
            return;
        }
        // Time "12:00:01" with message "ok" appends "[12:00:01] ok" and a newline.
        logView.append("[" + time + "] " + message + "\n");
        final ScrollView scroll = activity.logScroll;
        if (scroll != null) {
            // The scroll is posted rather than run now, so that it happens after the appended text
            // has been laid out.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }
}
