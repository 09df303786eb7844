/*
 * Does one of two jobs, chosen by n: with 0 it filters VpnGateServer entries, and with any other
 * value it writes a fetched list to the VPNGate cache. The type of arg matches the job: a
 * Ref.ObjectRef for the filter, or the SharedPreferences to write.
 */
package autolaunch;

import android.content.SharedPreferences;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * 0: predicate that drops the broken host and the hosts already tried; 1: stores a fetched list in the cache.
 */
public final class VpnGateCallback implements Function1 {
    private final Object arg;
    private final AutoLaunchActivity activity;
    private final int n;

    public VpnGateCallback(Object arg, AutoLaunchActivity activity, int n) {
        this.arg = arg;
        this.activity = activity;
        this.n = n;
    }

    @Override
    public Object invoke(Object value) {
        if (n == 0) {
            VpnGateServer server = (VpnGateServer) value;
            // The ref's element is read at each call, so a change made to it after construction
            // applies to later tests.
            Object broken = ((Ref.ObjectRef) arg).element;
            // True means the entry is excluded. A null broken host matches nothing through equals.
            return server.ip.equals(broken) || activity.vpnGateTriedHosts.contains(server.ip);
        }
        List servers = (List) value;
        // A null or empty list leaves the cached list and its timestamp untouched.
        if (servers != null && !servers.isEmpty()) {
            ((SharedPreferences) arg).edit().putString("vpngate_cache_json", AutoLaunchActivity.toVpnGateJson(servers))
                    .putLong("vpngate_cache_timestamp", System.currentTimeMillis()).apply();
            activity.logMessage("VPNGate: caché actualizada (" + servers.size() + ")");
        }
        return null;
    }
}
