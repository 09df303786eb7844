/*
 * Keeps at most one engine run at a time in current. onStartCommand loads the profile by UUID, and
 * startTunnel stops any earlier run, writes the config, starts the process and gives it a daemon
 * reader thread. That thread passes each output line to handleLine until the stream closes, then
 * ends the run. current and each run's ended and authFailed flags are guarded by the service's own
 * monitor. This lets stopVpn, the reader and endRun race without reporting an ended run twice.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.LogEntry;
import core.VpnStatusHub;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import vpn.IVpnService;

/**
 * Runs a profile: starts the tunnel engine as its own process with the profile's config and turns
 * its report lines (OpenVPN management-interface format: &gt;STATE, &gt;BYTECOUNT, &gt;LOG,
 * &gt;PASSWORD) into VpnStatusHub calls; answers its credential requests on its stdin.
 * The engine command is the system property "openvpn.engine" (split on spaces), by default the
 * executable libovpnexec.so in the app's native library folder; "--config FILE" is appended.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String EXTRA_SHOW_DISCONNECT_TOAST = "de.blinkt.openvpn.extra.SHOW_DISCONNECT_TOAST";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String EXTRA_START_REASON = "de.blinkt.openvpn.startReason";
    public static final String EXTRA_REPLACE = "de.blinkt.openvpn.replaceConnection";

    /** One engine process and what belongs to it. */
    private static final class Run {
        final VpnProfile profile;
        final Process process;
        final Writer stdin;
        boolean ended;
        boolean authFailed;

        Run(VpnProfile profile, Process process) {
            this.profile = profile;
            this.process = process;
            this.stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The run stopVpn acts on; endRun clears it only if it still points at that run, so ending an
     * old run never clears its replacement.
     */
    private Run current;

    private final IVpnService.Stub binder = new IVpnService.Stub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            return OpenVPNService.this.stopVpn(replaceConnection);
        }
    };

    public OpenVPNService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The stop-only binder is returned only for START_SERVICE binds; other binds get
        // VpnService's own binder.
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing; with START_NOT_STICKY the system does not restart the
        // service after killing it.
        if (intent == null) return START_NOT_STICKY;
        if (DISCONNECT_VPN.equals(intent.getAction())) {
            boolean stopped = stopVpn(false);
            // The toast shows only when a run was actually stopped and the caller asked for it.
            if (stopped && intent.getBooleanExtra(EXTRA_SHOW_DISCONNECT_TOAST, false)) {
                Toast.makeText(this, R.string.state_disconnected, Toast.LENGTH_SHORT).show();
            }
            return START_NOT_STICKY;
        }
        String uuid = intent.getStringExtra(EXTRA_PROFILE_UUID);
        VpnProfile profile = ProfileManager.getProfile(this, uuid);
        if (profile == null) {
            VpnStatusHub.logInfo("ERROR: no stored profile " + uuid);
            VpnStatusHub.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            return START_NOT_STICKY;
        }
        startTunnel(profile);
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopVpn(false);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn(false);
        super.onDestroy();
    }

    private List<String> engineCommand() {
        String setting = System.getProperty("openvpn.engine");
        if (setting != null && !setting.trim().isEmpty()) {
            // Splits on runs of spaces after trimming, so "sh  -x" gives sh and -x; the result is
            // copied into an ArrayList because the Arrays.asList view cannot grow and startTunnel
            // appends --config.
            return new ArrayList<>(Arrays.asList(setting.trim().split(" +")));
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(getApplicationInfo().nativeLibraryDir, "libovpnexec.so").getPath());
        return cmd;
    }

    private void startTunnel(VpnProfile profile) {
        // Replacing passes true, so no NOTCONNECTED is reported between the old run and the new
        // one.
        stopVpn(true);
        VpnStatusHub.resetByteCount();
        VpnStatusHub.updateStateString("VPN_GENERATE_CONFIG", "", R.string.state_generating_config, ConnectionStatus.LEVEL_START);
        Process process;
        try {
            File conf = new File(getCacheDir(), "android.conf");
            try (OutputStream out = new FileOutputStream(conf)) {
                out.write(profile.getConfigFile().getBytes(StandardCharsets.UTF_8));
            }
            List<String> cmd = engineCommand();
            cmd.add("--config");
            cmd.add(conf.getPath());
            // stderr is merged into stdout, so the single reader thread sees all output.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            // On failure current stays null, so a later stopVpn reports that nothing was running.
            VpnStatusHub.logException(e);
            VpnStatusHub.updateStateString("NOPROCESS", e.getMessage(), R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            return;
        }
        Run run = new Run(profile, process);
        synchronized (this) {
            // Published under the monitor so stopVpn on another thread sees the new run.
            current = run;
        }
        String uuid = profile.getUuid().toString();
        // Cleared again by ProfileManager.markDisconnected.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("lastConnectedProfile", uuid).apply();
        VpnStatusHub.setConnectedVPN(uuid);
        // Asks the engine, on its stdin, for a byte count report every 2 seconds; the reports
        // arrive as >BYTECOUNT lines.
        send(run, "bytecount 2");
        Thread reader = new Thread(() -> readEngine(run), "engine-reader");
        // A daemon thread does not hold the VM open; it ends on its own once the engine's output
        // closes.
        reader.setDaemon(true);
        reader.start();
    }

    private void readEngine(Run run) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(run.process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                handleLine(run, line);
            }
        } catch (IOException ignored) {
            // the process is gone
        }
        // Reached at end of output or on a read error; endRun reports NOPROCESS only if nothing
        // ended the run earlier and it did not fail to authenticate.
        endRun(run, "NOPROCESS", "", true);
    }

    /** Synchronized with endRun, so no report of a run comes after the NOTCONNECTED that ends it. */
    private synchronized void handleLine(Run run, String line) {
        // Lines still buffered from a stopped or replaced run are dropped here.
        if (run.ended) return;
        if (line.startsWith(">STATE:")) {
            // ">STATE:123,CONNECTED,SUCCESS,x" gives state CONNECTED and message "SUCCESS,x"; the
            // limit of 3 keeps later commas inside the message.
            String[] parts = line.substring(7).split(",", 3);
            String state = parts.length > 1 ? parts[1] : "";
            String message = parts.length > 2 ? parts[2] : "";
            if (state.equals("EXITING")) {
                endRun(run, state, message, true);
            } else if (state.equals("AUTH_FAILED")) {
                // AUTH_FAILED goes through authFailed, so the flag is set before the engine exits
                // and the end of the run does not overwrite it with NOTCONNECTED.
                authFailed(run, message);
            } else {
                VpnStatusHub.updateStateString(state, message, stateResId(state), levelOf(state));
            }
        } else if (line.startsWith(">BYTECOUNT:")) {
            // ">BYTECOUNT:100,200" reports 100 bytes in and 200 out; a missing field or a
            // non-number is caught and logged instead.
            String[] parts = line.substring(11).split(",");
            try {
                VpnStatusHub.updateByteCount(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()));
            } catch (RuntimeException e) {
                VpnStatusHub.logInfo("bad byte count: " + line);
            }
        } else if (line.startsWith(">LOG:")) {
            String[] parts = line.substring(5).split(",", 3);
            // The message is the last of at most three comma parts, so commas inside it survive.
            VpnStatusHub.newLogItem(new LogEntry(parts[parts.length - 1]));
        } else if (line.startsWith(">PASSWORD:")) {
            String request = line.substring(10);
            if (request.startsWith("Verification Failed")) {
                authFailed(run, request);
            } else if (request.startsWith("Need 'Auth'")) {
                send(run, "username \"Auth\" " + quote(run.profile.username));
                send(run, "password \"Auth\" " + quote(run.profile.password));
            } else if (request.startsWith("Need 'Private Key'")) {
                send(run, "password \"Private Key\" " + quote(run.profile.keyPassword));
            }
        } else if (line.startsWith(">HOLD:")) {
            // The engine waits at a hold until it is released, so it is released at once.
            send(run, "hold release");
        } else if (!line.startsWith(">")) {
            // Lines not starting with > are plain engine output, stderr included, and go to the
            // log; other unhandled > lines are dropped.
            VpnStatusHub.newLogItem(new LogEntry(line));
        }
    }

    private void authFailed(Run run, String message) {
        synchronized (this) {
            run.authFailed = true;
        }
        VpnStatusHub.updateStateString("AUTH_FAILED", message, R.string.state_auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED);
    }

    /** Ends a run once; NOTCONNECTED is reported unless asked not to or the run failed to authenticate. */
    private void endRun(Run run, String state, String message, boolean report) {
        synchronized (this) {
            // Checking and setting under one lock makes this run once, whichever of the reader,
            // EXITING or stopVpn gets here first.
            if (run.ended) return;
            run.ended = true;
            if (current == run) current = null;
            // After AUTH_FAILED the final NOTCONNECTED is suppressed, so the auth failure stays
            // the last reported state.
            report = report && !run.authFailed;
        }
        if (report) {
            VpnStatusHub.updateStateString(state, message, stateResId(state), ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    /** Ends the engine process; true when one was running. */
    boolean stopVpn(boolean replaceConnection) {
        Run run;
        synchronized (this) {
            run = current;
        }
        if (run == null) return false;
        // Marks the run ended first, so handleLine drops its remaining lines; with
        // replaceConnection no state is reported.
        endRun(run, "NOPROCESS", "", !replaceConnection);
        // The engine is asked over stdin to stop, then the process is destroyed; a failed write is
        // ignored.
        send(run, "signal SIGTERM");
        run.process.destroy();
        return true;
    }

    private static void send(Run run, String command) {
        try {
            run.stdin.write(command + "\n");
            run.stdin.flush();
        } catch (IOException ignored) {
            // the engine has already ended; its reader reports that
        }
    }

    /** A management-interface argument: double quoted, with \ and " escaped. */
    private static String quote(String s) {
        if (s == null) s = "";
        // Backslashes are escaped first; otherwise the backslash added before each quote would be
        // doubled again.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static ConnectionStatus levelOf(String state) {
        switch (state) {
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "CONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
            case "WAIT":
            case "RECONNECTING":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "EXITING":
            case "NOPROCESS":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            default:
                return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }

    private static int stateResId(String state) {
        switch (state) {
            case "CONNECTING": return R.string.state_connecting;
            case "RESOLVE": return R.string.state_resolve;
            case "TCP_CONNECT": return R.string.state_tcp_connect;
            case "WAIT": return R.string.state_wait;
            case "AUTH": return R.string.state_auth;
            case "GET_CONFIG": return R.string.state_get_config;
            case "ASSIGN_IP": return R.string.state_assign_ip;
            case "ADD_ROUTES": return R.string.state_add_routes;
            case "CONNECTED": return R.string.state_connected;
            case "RECONNECTING": return R.string.state_reconnecting;
            case "EXITING": return R.string.state_exiting;
            case "NOPROCESS": return R.string.state_noprocess;
            case "AUTH_FAILED": return R.string.state_auth_failed;
            default: return 0;
        }
    }

    /** "1.5 kB" for a volume; with speed set the count is bytes per second, shown as bits ("12.0 kbit/s"). */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        // Speed is bytes per second reported as bits, so it is multiplied by 8 and scaled by 1000;
        // volumes scale by 1024.
        if (speed) bytes = bytes * 8;
        int unit = speed ? 1000 : 1024;
        // exp is the largest power of unit not above the value, capped at 3; 0 bytes gives a log
        // of -Infinity, which is clamped to 0. Example: 1536 bytes gives log(1536)/log(1024) ≈
        // 1.06, so exp is 1 and the value is 1.5 kB; 1500 B/s becomes 12000 bits, exp 1, 12.0
        // kbit/s.
        int exp = (int) Math.max(0, Math.min(Math.log(bytes) / Math.log(unit), 3));
        float value = (float) (bytes / Math.pow(unit, exp));
        int[] ids = speed
                ? new int[]{R.string.bits_per_second, R.string.kbits_per_second, R.string.mbits_per_second, R.string.gbits_per_second}
                : new int[]{R.string.volume_byte, R.string.volume_kbyte, R.string.volume_mbyte, R.string.volume_gbyte};
        return res.getString(ids[exp], value);
    }
}
