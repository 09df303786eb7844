package de.blinkt.openvpn.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import core.ByteCountListener;
import core.ConfigParseException;
import core.StateListener;
import core.VpnStatusHub;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import stub.vpnserver.VpnServerStandIn;
import vpn.IVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ConnectionStatus> levels = new CopyOnWriteArrayList<>();
    private final List<Long> bytesIn = new CopyOnWriteArrayList<>();
    private final StateListener states = (state, msg, resId, level, intent) -> levels.add(level);
    private final ByteCountListener counts = (in, out, diffIn, diffOut) -> bytesIn.add(in);
    private ServiceController<OpenVPNService> service;
    private Intent started;

    @After
    public void tearDown() {
        VpnStatusHub.removeStateListener(states);
        VpnStatusHub.removeByteCountListener(counts);
        if (service != null) service.destroy();
    }

    private static VpnProfile parse(String config) throws Exception {
        ConfigParser cp = new ConfigParser();
        cp.parseConfig(new StringReader(config));
        return cp.convertProfile();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Stores a profile for the stand-in server, starts it by UUID as XinhuoActivity does, binds the service. */
    private IVpnService launch(String user, String pass) throws Exception {
        int port = VpnServerStandIn.start(0);
        VpnServerStandIn.addAccount("alice", "secret");
        VpnProfile vp = parse("client\ndev tun\nremote 127.0.0.1 " + port + " tcp\nauth-user-pass\n<ca>\nCERT\n</ca>\n");
        vp.username = user;
        vp.password = pass;
        ProfileManager.getInstance(app).addProfile(vp);
        ProfileManager.getInstance(app).saveProfiles(app);
        java.lang.reflect.Field f = ProfileManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null); // the app restarts: the profile must come back from its file

        VpnStatusHub.addStateListener(states);
        VpnStatusHub.addByteCountListener(counts);
        levels.clear();
        Intent intent = new Intent(app, LaunchVPN.class).setAction(Intent.ACTION_MAIN)
                .putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.getUuid().toString());
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, intent).create().get();
        if (user == null) { // missing credentials are asked
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, levels.get(levels.size() - 1));
            LinearLayout form = (LinearLayout) shadowOf(d).getView();
            ((EditText) form.getChildAt(0)).setText("alice");
            ((EditText) form.getChildAt(1)).setText("secret");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the system's VPN permission dialog is answered "allow"
        Intent permission = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(permission, Activity.RESULT_OK, null);
        started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1);
        assertEquals(vp.getUuid().toString(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("lastConnectedProfile", null));
        return IVpnService.Stub.asInterface(service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    @Test
    public void startsStoredProfileByUuidConnectsCountsBytesAndStopsByBinder() throws Exception {
        IVpnService binder = launch("alice", "secret");
        await(() -> levels.contains(ConnectionStatus.LEVEL_CONNECTED));
        assertEquals(ConnectionStatus.LEVEL_START, levels.get(0));
        assertTrue(levels.subList(0, levels.indexOf(ConnectionStatus.LEVEL_CONNECTED))
                .contains(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
        assertTrue(VpnStatusHub.isVpnActive());
        await(() -> bytesIn.size() >= 2 && bytesIn.get(bytesIn.size() - 1) > bytesIn.get(0) && bytesIn.get(0) > 0);

        // A start while connected replaces the run without a NOTCONNECTED between; the engine answers the stop on its
        // own thread, so the order is checked over many replacements.
        for (int i = 2; i <= 41; i++) {
            levels.clear();
            service.withIntent(started).startCommand(0, i);
            await(() -> levels.contains(ConnectionStatus.LEVEL_CONNECTED));
            assertFalse(levels.toString(), levels.contains(ConnectionStatus.LEVEL_NOTCONNECTED));
        }

        assertTrue(binder.stopVpn(false));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, levels.get(levels.size() - 1));
        assertFalse(VpnStatusHub.isVpnActive());
        assertFalse(binder.stopVpn(false));
    }

    @Test
    public void refusedCredentialsReportAuthFailed() throws Exception {
        launch("alice", "wrong");
        await(() -> levels.contains(ConnectionStatus.LEVEL_AUTH_FAILED));
        Thread.sleep(500); // the engine exits after the refusal: the failure stays the last level
        assertEquals(ConnectionStatus.LEVEL_AUTH_FAILED, levels.get(levels.size() - 1));
        assertFalse(VpnStatusHub.isVpnActive());
    }

    @Test
    public void asksMissingCredentialsAndStopsByDisconnectIntent() throws Exception {
        launch(null, null);
        await(() -> levels.contains(ConnectionStatus.LEVEL_CONNECTED));
        Intent stop = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.DISCONNECT_VPN)
                .putExtra(OpenVPNService.EXTRA_SHOW_DISCONNECT_TOAST, true);
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, levels.get(levels.size() - 1));
    }

    @Test
    public void parsesWhatTheEngineNeedsAndRejectsBrokenConfigs() throws Exception {
        VpnProfile p = parse("# comment\n; other comment\nclient\nproto tcp\nport 443\n"
                + "remote vpn.example 1195 udp\nremote backup.example\ncipher AES-128-CBC\n"
                + "auth-user-pass /sdcard/login.txt\n<key>\n-----BEGIN ENCRYPTED PRIVATE KEY-----\n</key>\n"
                + "<tls-auth>\nx\n</tls-auth>\n");
        assertEquals("[vpn.example 1195 udp, backup.example 443 tcp]", p.remotes.toString());
        assertTrue(p.needsUserPassword());
        assertEquals("AES-128-CBC", p.mDataCiphers);
        assertTrue(p.getConfigFile().contains("\nauth-user-pass\n"));
        assertTrue(p.requiresKeyPassword());
        assertEquals(R.string.private_key_password_missing, p.checkProfile(app));
        p.keyPassword = "k";
        assertEquals(R.string.no_error_found, p.checkProfile(app));

        VpnProfile q = parse("remote h 1194\ndata-ciphers AES-256-GCM:AES-128-GCM\ncipher BF-CBC\n");
        assertEquals("AES-256-GCM:AES-128-GCM", q.mDataCiphers);
        assertFalse(q.needsUserPassword());
        assertFalse(q.requiresKeyPassword());

        String[] broken = {"client\ndev tun\n", "remote h 1194\n<ca>\nabc\n", "remote h 70000\n",
                "remote h abc\n", "<html><body>not found</body></html>\n"};
        for (String b : broken) {
            try {
                parse(b);
                fail("accepted: " + b);
            } catch (ConfigParseException expected) {
                // refused
            }
        }
    }

    @Test
    public void formatsByteCountsAndSpeeds() {
        assertEquals("1.5 kB", OpenVPNService.humanReadableByteCount(1536, false, app.getResources()));
        assertEquals("12.0 kbit/s", OpenVPNService.humanReadableByteCount(1500, true, app.getResources()));
        assertEquals("0 B", OpenVPNService.humanReadableByteCount(0, false, app.getResources()));
    }
}
