/*
 * Consumes the downloaded VPNGate list on the first run. It scans for the entry with the highest
 * score, applies that server, records in auto_launch_prefs that the fetch is done and resumes the
 * start sequence. With no entry at all it instead clears the activity's pending flag, reports the
 * error and switches the activity to failure mode.
 */
package autolaunch;

import android.content.Context;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * First run: applies the best server of the downloaded list and resumes the start.
 */
public final class InitialFetchCallback implements Function1 {
    private final AutoLaunchActivity activity;
    private final int n;

    public InitialFetchCallback(AutoLaunchActivity activity, int n) {
        this.activity = activity;
        this.n = n;
    }

    @Override
    public Object invoke(Object value) {
        AutoLaunchActivity a = activity;
        List servers = (List) value;
        VpnGateServer best = null;
        if (servers != null) {
            for (Object entry : servers) {
                VpnGateServer server = (VpnGateServer) entry;
                // Strict greater-than keeps the earliest of equal scores, so scores 5, 9, 9 pick
                // the second entry.
                if (best == null || server.score > best.score) {
                    best = server;
                }
            }
        }
        // A null list and an empty list both end here.
        if (best == null) {
            a.initialFetchPending = false;
            a.reportError("No se pudo descargar la lista de servidores VPNGate");
            a.enterFailureMode("Sin servidores VPNGate");
            return null;
        }
        a.applyVpnGateServer(best);
        a.getSharedPreferences("auto_launch_prefs", Context.MODE_PRIVATE).edit().putBoolean("initial_server_fetched", true).apply();
        a.continueAfterInitialFetch();
        return null;
    }
}
