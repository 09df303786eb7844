/*
 * Fetches the VPNGate list and hands a list back on the UI thread even after a failure. run()
 * downloads, caches a non-empty result with the time given at construction and logs the count. It
 * then posts the list, or an empty one after any exception, to onComplete through DispatchTask.
 * download() makes the HTTP request, rejects non-200 replies and turns each line into a
 * VpnGateServer, skipping lines the parser returns null for.
 */
package autolaunch;

import android.content.SharedPreferences;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * Downloads the VPNGate list, caches it and hands it to the callback on the UI thread (empty on failure).
 */
public final class VpnGateFetchTask implements Runnable {
    public static final String DEFAULT_URL = "https://www.vpngate.net/api/iphone/";

    private final AutoLaunchActivity activity;
    private final SharedPreferences prefs;
    /**
     * The cache timestamp is this value from construction, not the moment the download finished.
     */
    private final long now;
    private final Function1 onComplete;

    public VpnGateFetchTask(AutoLaunchActivity activity, SharedPreferences prefs, long now, Function1 onComplete) {
        this.activity = activity;
        this.prefs = prefs;
        this.now = now;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        // Starting with an empty list means a failed download still delivers an empty list, never
        // null.
        ArrayList servers = new ArrayList();
        try {
            servers = download(activity, null);
            // An empty result keeps the previous cache.
            if (!servers.isEmpty()) {
                prefs.edit().putString("vpngate_cache_json", AutoLaunchActivity.toVpnGateJson(servers))
                        .putLong("vpngate_cache_timestamp", now).apply();
            }
            activity.logMessage("VPNGate: " + servers.size() + " servidores descargados");
        } catch (Exception e) {
            activity.logMessage("WARN: VPNGate: no se pudo descargar la lista (" + e.getLocalizedMessage() + ")");
        }
        // This runs after success and failure alike; DispatchTask mode 6 calls onComplete with the
        // list.
        activity.runOnUiThread(new common.DispatchTask(6, onComplete, servers));
    }

    /**
     * Reads the CSV list from the "vpngate.api.url" setting; rows go through parseVpnGateLine.
     */
    public static ArrayList download(AutoLaunchActivity activity, String excludedIp) throws IOException {
        // The system property, when set, replaces DEFAULT_URL.
        URL url = new URL(System.getProperty("vpngate.api.url", DEFAULT_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Timeouts are 15 s to connect and 30 s between reads, and exceeding either throws an
        // IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Any other status becomes an IOException with a message such as "HTTP 503".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            ArrayList servers = new ArrayList();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    VpnGateServer server = AutoLaunchActivity.parseVpnGateLine(excludedIp, activity, line);
                    if (server != null) {
                        servers.add(server);
                    }
                }
            }
            return servers;
        } finally {
            // The connection is released on every path, including the thrown status error.
            connection.disconnect();
        }
    }
}
