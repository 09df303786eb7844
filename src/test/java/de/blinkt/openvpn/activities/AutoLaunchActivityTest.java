package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import core.VpnStatusHub;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stub.vpnserver.VpnServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AutoLaunchActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<OpenVPNService> service;
    private ActivityController<AutoLaunchActivity> controller;
    private AutoLaunchActivity activity;
    private int startId;
    private int vpnPort;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("auto_launch_prefs", 0);
        VpnStatusHub.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        vpnPort = VpnServerStandIn.start(0);
        // The host binds the activity to the one service instance that also runs the started commands.
        service = Robolectric.buildService(OpenVPNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        service.destroy();
        System.clearProperty("vpngate.api.url");
    }

    private AutoLaunchActivity start() {
        controller = Robolectric.buildActivity(AutoLaunchActivity.class).setup();
        return activity = controller.get();
    }

    /** Plays the host: runs the service commands the app sends and the main looper until cond holds. */
    private boolean pump(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (OpenVPNService.START_SERVICE.equals(started.getAction())) continue; // the bind
                service.withIntent(started).startCommand(0, ++startId);
            }
            ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
            if (asked != null && asked.intent.getAction() == null && asked.intent.getComponent() == null) {
                // The VPN consent screen: the host grants it once, as the system remembers it.
                shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(activity).getNextStartedActivity();
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String log() {
        return activity.logView.getText().toString();
    }

    private static String config(int port, boolean auth) {
        return "client\ndev tun\nproto tcp-client\nremote 127.0.0.1 " + port + "\nnobind\n" + (auth ? "auth-user-pass\n" : "");
    }

    private File userServer(int index, String config) throws Exception {
        File dir = new File(app.getFilesDir(), "user_profiles");
        dir.mkdirs();
        File file = new File(dir, "user_server_" + index + ".ovpn");
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void autoLaunchConnectsLaunchesTargetAndDisconnectsAtTimerEnd() throws Exception {
        userServer(1, config(vpnPort, false));
        prefs.edit().putString("profile_source_type", "custom").putString("selected_custom_profile_file", "user_server_1.ovpn")
                .putLong("disconnect_seconds", 30).apply();
        ComponentName target = new ComponentName("com.global.latinotv", "com.global.latinotv.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);

        start();
        assertTrue("connected with traffic", pump(() -> activity.trafficDetected, 20000));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, activity.vpnLevel);
        while (shadowOf(activity).getNextStartedActivity() != null) continue; // e.g. the notification permission
        advance(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        advance(2);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertNotNull("target launched after 4 s", launched);
        assertEquals(target, launched.getComponent());
        assertTrue(activity.targetLaunched);
        assertTrue(activity.disconnectScheduled);
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService("alarm")).peekNextScheduledAlarm());
        assertEquals("Auto-desconexión en 30s", ShadowToast.getTextOfLatestToast());
        advance(20);
        assertEquals("Auto-desconexión en 10s", ShadowToast.getTextOfLatestToast());
        advance(10);
        assertTrue("finished after the disconnect", pump(() -> activity.isFinishing(), 10000));
        assertFalse(VpnStatusHub.isVpnActive());

        String text = log();
        for (String s : new String[]{"Lanzando VPN", "VPN conectada", "Detectando estabilidad",
                "Estabilidad garantizada, lanzando app...", "INFO: Lanzando app", "INFO: VPN desconectada"}) {
            assertTrue(s, text.contains("] " + s));
        }
        // Only whitelisted lines reach the screen.
        for (String line : text.split("\n")) {
            String message = line.substring(line.indexOf("] ") + 2);
            boolean staged = false;
            for (String stage : AutoLaunchActivity.stageMessages) staged |= message.startsWith(stage);
            assertTrue(line, staged || message.startsWith("ERROR:") || message.startsWith("WARN:") || message.startsWith("OpenVPN:"));
        }
    }

    private static String vpnGateRow(int n, long score, String country, int port) {
        String cfg = Base64.encodeToString(config(port, false).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "host" + n + ",127.0.0." + n + "," + score + ",100,1000,Japan," + country + ",0,0,5,0,0,,,"+ cfg;
    }

    @Test
    public void vpnGateFirstRunAppliesBestServerRetriesFiveTimesThenRecovers() throws Exception {
        // A server that accepts and never answers.
        ServerSocket silent = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        MockWebServer web = new MockWebServer();
        StringBuilder csv = new StringBuilder("*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\n");
        csv.append(vpnGateRow(9, 999, "US", silent.getLocalPort())).append('\n'); // country not allowed
        for (int n = 2; n <= 8; n++) csv.append(vpnGateRow(n, n * 100L, n % 2 == 0 ? "JP" : "MX", silent.getLocalPort())).append('\n');
        csv.append("*\n");
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(csv.toString());
            }
        });
        web.start(java.net.InetAddress.getLoopbackAddress(), 0);
        System.setProperty("vpngate.api.url", web.url("/api/iphone/").toString());
        try {
            start();
            assertTrue(pump(() -> activity.vpnStartRequested, 20000));
            assertTrue(prefs.getBoolean("initial_server_fetched", false));
            assertEquals("Servidor - Japan (127.0.0.8)", prefs.getString("custom_profile_name_vpngate_current.ovpn", ""));
            assertTrue(prefs.getString("vpngate_cache_json", "").contains("127.0.0.2"));
            List<String> applied = new ArrayList<>();
            for (int i = 1; i <= 8 && !activity.recoveryMode; i++) {
                applied.add(prefs.getString("custom_profile_name_vpngate_current.ovpn", ""));
                int waiting = i;
                assertTrue(pump(() -> log().split("Esperando respuesta del servidor VPN").length > waiting, 20000));
                for (int s = 0; s < 16 && activity.failedAttempts == i - 1 && !activity.recoveryMode; s++) advance(1);
                pump(() -> activity.recoveryMode || activity.vpnStartRequested, 5000);
            }
            assertTrue(activity.recoveryMode);
            assertEquals(5, activity.failedAttempts);
            assertEquals(6, applied.size());
            for (int i = 0; i < 6; i++) assertTrue(applied.get(i), applied.get(i).endsWith("(127.0.0." + (8 - i) + ")"));
            String text = log();
            assertEquals(text.indexOf("Conexión fallida: red"), text.lastIndexOf("Conexión fallida: red"));
            assertTrue(text.contains("] Conexión fallida: red"));
            assertEquals(View.VISIBLE, activity.recoveryPanel.getVisibility());
        } finally {
            web.shutdown();
            silent.close();
        }
    }

    @Test
    public void pausedPanelControls() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        prefs.edit().putBoolean("initial_server_fetched", true).apply();
        ShadowVpnService.setPrepareResult(null); // VPN consent given before
        start();
        shadowOf(app).clearStartedServices();
        activity.pauseButton.performClick();
        assertTrue(activity.flowPaused);
        assertEquals(View.VISIBLE, activity.pausedPanel.getVisibility());
        assertTrue(log().contains("] Proceso pausado"));
        assertEquals(R.id.autoLaunchPausedXuperPresetCheckbox, activity.pausedTimerSecondsInput.getNextFocusDownId());

        // Timer: typed (done key), invalid input, "Xuper" box by D-pad, presets only in recovery.
        activity.pausedTimerSecondsInput.setText("abc");
        activity.pausedTimerSecondsInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ingresa un número válido de segundos.", ShadowToast.getTextOfLatestToast());
        activity.pausedTimerSecondsInput.setText("45");
        activity.pausedTimerSecondsInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(45, prefs.getLong("disconnect_seconds", 0));
        activity.pausedXuperPresetCheckbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.pausedXuperPresetCheckbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(prefs.getBoolean("xuper_preset_enabled", false));
        assertEquals(120, prefs.getLong("disconnect_seconds", 0));
        assertEquals("120", activity.pausedTimerSecondsInput.getText().toString());
        activity.timerPreset20Button.performClick();
        assertEquals(120, prefs.getLong("disconnect_seconds", 0));

        // Import two .ovpn files through the picker result; the same remote again is refused.
        File picked = new File(app.getCacheDir(), "My   Server.conf.ovpn");
        Files.write(picked.toPath(), config(vpnPort, true).getBytes(StandardCharsets.UTF_8));
        activity.pausedPickOvpnButton.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("user_server_1.ovpn", prefs.getString("selected_custom_profile_file", ""));
        assertEquals("Servidor 1 - My Server.ovpn", activity.pausedSelectedProfileText.getText().toString());
        activity.pausedPickOvpnButton.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Este servidor ya está agregado", ShadowToast.getTextOfLatestToast());
        File other = new File(app.getCacheDir(), "other.ovpn");
        Files.write(other.toPath(), config(1, false).replace("127.0.0.1", "127.0.0.2").getBytes(StandardCharsets.UTF_8));
        activity.pausedPickOvpnButton.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals("user_server_2.ovpn", prefs.getString("selected_custom_profile_file", ""));

        // Added servers: row 1 selects server 1, a long press on row 2 deletes server 2.
        activity.pausedManageServersButton.performClick();
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        rows.performItemClick(null, 1, 1);
        assertEquals("user_server_1.ovpn", prefs.getString("selected_custom_profile_file", ""));
        activity.pausedManageServersButton.performClick();
        rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
        assertFalse(new File(app.getFilesDir(), "user_profiles/user_server_2.ovpn").exists());
        assertEquals(1, activity.listUserServers().size());

        // Resume: the auth-user-pass server asks once; a refused pair asks again, the accepted one is stored.
        VpnServerStandIn.addAccount("alice", "secret");
        activity.resumeButton.performClick();
        assertTrue(log().contains("] Proceso reanudado"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Credenciales del servidor VPN", shadowOf(prompt).getTitle().toString());
        answerCredentials("alice", "wrong");
        assertTrue(pump(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt, 20000));
        assertEquals("Credenciales rechazadas, ingrésalas de nuevo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(prefs.getString("auth_password_user_server_1.ovpn", null));
        answerCredentials("alice", "secret");
        assertTrue(pump(() -> activity.vpnLevel == ConnectionStatus.LEVEL_CONNECTED, 20000));
        assertEquals("secret", prefs.getString("auth_password_user_server_1.ovpn", null));
    }

    private void answerCredentials(String user, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.LinearLayout form = (android.widget.LinearLayout) shadowOf(dialog).getView();
        ((android.widget.EditText) form.getChildAt(0)).setText(user);
        ((android.widget.EditText) form.getChildAt(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
