package de.blinkt.openvpn.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import core.VpnStatusHub;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import stub.vpnserver.VpnServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AutoLaunchActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<OpenVPNService> service;
    private ActivityController<AutoLaunchActivity> controller;
    private AutoLaunchActivity activity;
    /**
     * Start ids handed to forwarded commands; pre-incremented, so each command gets a new, rising
     * id starting at 1.
     */
    private int startId;
    private int vpnPort;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Same preferences file the activity uses; mode 0 is private mode.
        prefs = app.getSharedPreferences("auto_launch_prefs", 0);
        // The hub is a class-level status holder, so it is reset to not connected; otherwise a
        // state left by an earlier test would reach the next activity.
        VpnStatusHub.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        vpnPort = VpnServerStandIn.start(0);
        // The host binds the activity to the one service instance that also runs the started commands.
        service = Robolectric.buildService(OpenVPNService.class).create();
        // Robolectric hands this binder to any bindService call for OpenVPNService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    @After
    public void tearDown() {
        // controller stays null in a test that never called start().
        if (controller != null) controller.pause().stop().destroy();
        service.destroy();
        // Set by serveVpnGate; clearing it keeps one test's list URL out of the next test.
        System.clearProperty("vpngate.api.url");
    }

    private void start() {
        // setup() runs the full create, start and resume sequence, so the flow has already begun
        // when this returns.
        controller = Robolectric.buildActivity(AutoLaunchActivity.class).setup();
        activity = controller.get();
    }

    /** Plays the host: runs the service commands the app sends, grants VPN consent, runs the main looper. */
    private boolean pump(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // START_SERVICE intents are left out because the activity reaches the service
                // through the binder set up in setUp; every other action runs through
                // onStartCommand.
                if (!OpenVPNService.START_SERVICE.equals(started.getAction())) service.withIntent(started).startCommand(0, ++startId);
            }
            ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
            // A for-result request with neither action nor component is taken as the VPN consent
            // request; others, such as the document picker in pick(), stay queued for the test.
            if (asked != null && asked.intent.getAction() == null && asked.intent.getComponent() == null) {
                // The request is removed from both the for-result queue and the plain
                // started-activity queue, so later checks of started activities do not see it.
                shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(activity).getNextStartedActivity();
                // Clearing the prepare result makes later VpnService.prepare calls report consent
                // as given, so the request is not raised again.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
            // idle() runs only tasks already due; the clock itself moves only in advance().
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void advance(long seconds) { // the app's clock
        // idleFor moves the paused main looper's clock and runs every task that falls due, so
        // postDelayed timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String log() {
        // Each log line carries a prefix ending in "] ", which the checks below split on.
        return activity.logView.getText().toString();
    }

    private static File write(File file, String text) throws Exception {
        // Parent folders such as user_profiles do not exist yet in a fresh app directory.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static String config(String host, int port, boolean auth) {
        // Minimal TCP client profile; with auth set, the extra auth-user-pass line makes the app
        // ask for credentials before connecting.
        return "client\ndev tun\nproto tcp-client\nremote " + host + " " + port + "\nnobind\n" + (auth ? "auth-user-pass\n" : "");
    }

    @Test
    public void autoLaunchConnectsLaunchesTargetAndDisconnectsAtTimerEnd() throws Exception {
        write(new File(app.getFilesDir(), "user_profiles/user_server_1.ovpn"), config("127.0.0.1", vpnPort, false));
        // Selects the custom profile source with a 30-second disconnect timer.
        prefs.edit().putString("profile_source_type", "custom").putString("selected_custom_profile_file", "user_server_1.ovpn")
                .putLong("disconnect_seconds", 30).apply();
        ComponentName target = new ComponentName("com.global.latinotv", "com.global.latinotv.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // The target only resolves once the package manager knows it and has a MAIN plus
        // LEANBACK_LAUNCHER filter for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);

        start();
        assertTrue("connected with traffic", pump(() -> activity.trafficDetected, 20000));
        while (shadowOf(activity).getNextStartedActivity() != null) continue; // e.g. the notification permission
        // Launch timing: nothing starts after 2 seconds of app clock, and the target starts at 4
        // seconds.
        advance(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        advance(2);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("target launched after 4 s", target, launched.getComponent());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService("alarm")).peekNextScheduledAlarm());
        assertEquals("Auto-desconexión en 30s", ShadowToast.getTextOfLatestToast());
        // Countdown: the toast shows 30 seconds at launch and 10 seconds after 20 more; the last
        // 10 seconds end the 30-second timer.
        advance(20);
        assertEquals("Auto-desconexión en 10s", ShadowToast.getTextOfLatestToast());
        advance(10);
        assertTrue("finished after the disconnect", pump(() -> activity.isFinishing(), 10000));

        String text = log();
        for (String s : new String[]{"VPN conectada", "Detectando estabilidad", "Estabilidad garantizada, lanzando app...",
                "INFO: Lanzando app", "INFO: VPN desconectada"}) {
            assertTrue(s, text.contains("] " + s));
        }
        // Each message after "] " must start with ERROR:, WARN:, OpenVPN: or one of stageMessages.
        for (String line : text.split("\n")) { // only whitelisted lines reach the screen
            String message = line.substring(line.indexOf("] ") + 2);
            boolean staged = message.startsWith("ERROR:") || message.startsWith("WARN:") || message.startsWith("OpenVPN:");
            for (String stage : AutoLaunchActivity.stageMessages) staged |= message.startsWith(stage);
            assertTrue(line, staged);
        }
    }

    /** Serves a VPNGate list whose rows 127.0.0.2-9 reach the given port, and points the app at it. */
    private static MockWebServer serveVpnGate(int port) throws Exception {
        // Section marker and header come first; the closing "*" line is added by the dispatcher.
        StringBuilder csv = new StringBuilder("*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,...\n");
        // NO_WRAP keeps the encoded config free of line breaks, so it stays one CSV field.
        String cfg = Base64.encodeToString(config("127.0.0.1", port, false).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        for (int n = 2; n <= 9; n++) {
            // Row 9 has the best score but a country outside the allowed list.
            csv.append("host").append(n).append(",127.0.0.").append(n).append(',').append(n * 100).append(",100,1000,Japan,")
                    .append(n == 9 ? "US" : "JP").append(",0,0,5,0,0,,,").append(cfg).append('\n');
        }
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request, whatever its path, gets the same list.
                return new MockResponse().setBody(csv + "*\n");
            }
        });
        // Port 0 on loopback gives a free local port.
        web.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("vpngate.api.url", web.url("/api/iphone/").toString());
        return web;
    }

    @Test
    public void vpnGateFirstRunAppliesBestServerRetriesFiveTimesThenRecovers() throws Exception {
        // With no accept() call, connections still complete through the backlog of 50 but nothing
        // is ever read or sent, so each VPN attempt waits until the app's timeout.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // accepts, never answers
        MockWebServer web = serveVpnGate(silent.getLocalPort());
        try {
            start();
            assertTrue(pump(() -> activity.vpnStartRequested, 20000));
            // The first run fetches the list and records that it did.
            assertTrue(prefs.getBoolean("initial_server_fetched", false));
            List<String> applied = new ArrayList<>();
            // At most 8 rounds, stopping early once recovery mode starts; each round records the
            // server name applied for that attempt.
            for (int i = 1; i <= 8 && !activity.recoveryMode; i++) {
                applied.add(prefs.getString("custom_profile_name_vpngate_current.ovpn", ""));
                int attempt = i;
                // n occurrences split the log into n+1 parts, so attempt 1 needs more than 1 part,
                // meaning the waiting message appeared once.
                assertTrue(pump(() -> log().split("Esperando respuesta del servidor VPN").length > attempt, 20000));
                // App clock advances one second at a time, at most 16, until failedAttempts rises
                // past i-1, which is when the attempt's timeout has fired.
                for (int s = 0; s < 16 && activity.failedAttempts == i - 1 && !activity.recoveryMode; s++) advance(1);
                pump(() -> activity.recoveryMode || activity.vpnStartRequested, 5000);
            }
            assertTrue(activity.recoveryMode);
            assertEquals(5, activity.failedAttempts);
            // The best server, then 5 retries with the next best.
            for (int i = 0; i < 6; i++) assertEquals("Servidor - Japan (127.0.0." + (8 - i) + ")", applied.get(i));
            String text = log();
            assertTrue(text.contains("] Conexión fallida: red"));
            // The failure summary appears exactly once.
            assertEquals(text.indexOf("Conexión fallida"), text.lastIndexOf("Conexión fallida"));
            assertEquals(View.VISIBLE, activity.recoveryPanel.getVisibility());
            activity.retryButton.performClick(); // a fresh series with the current server
            // Retry starts a fresh series: the attempt count is back to 0 and recovery mode is
            // off.
            assertTrue(pump(() -> activity.vpnStartRequested && !activity.recoveryMode && activity.failedAttempts == 0, 10000));
        } finally {
            web.shutdown();
            silent.close();
        }
    }

    @Test
    public void connectedWithoutTrafficRetriesWithTheNextVpnGateServer() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        MockWebServer web = serveVpnGate(silent.getLocalPort());
        try {
            start();
            // Waits for the first attempt against the best server, 127.0.0.8.
            assertTrue(pump(() -> log().contains("Esperando respuesta del servidor VPN"), 20000));
            // The tunnel comes up (as the service reports it) but no byte count follows.
            VpnStatusHub.updateStateString("CONNECTED", "SUCCESS,10.8.0.2,127.0.0.8,1194,,", 0, ConnectionStatus.LEVEL_CONNECTED);
            // Up to 13 seconds of app clock, stopping as soon as the no-traffic check counts a
            // failure.
            for (int s = 0; s < 13 && activity.failedAttempts == 0; s++) advance(1);
            assertEquals(1, activity.failedAttempts);
            assertEquals("Servidor - Japan (127.0.0.7)", prefs.getString("custom_profile_name_vpngate_current.ovpn", ""));
            assertTrue("the replacement run goes on", activity.vpnStartRequested && activity.activeRunId != 0);
            // More than 2 parts means a second waiting message, from the replacement attempt.
            assertTrue(pump(() -> log().split("Esperando respuesta del servidor VPN").length > 2, 20000));
        } finally {
            web.shutdown();
            silent.close();
        }
    }

    private void pick(File file) {
        activity.pausedPickOvpnButton.performClick();
        // The picker request must be the next for-result intent and must use ACTION_OPEN_DOCUMENT.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // A file Uri answers the picker; idle() then lets the import run.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerCredentials(String user, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The form holds the user field at child 0 and the password field at child 1.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(user);
        ((EditText) form.getChildAt(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pausedPanelControls() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true); // TV mode
        // Skips the first-run VPNGate fetch.
        prefs.edit().putBoolean("initial_server_fetched", true).apply();
        ShadowVpnService.setPrepareResult(null); // VPN consent given before
        start();
        // Drops services started during setup, so later pumps forward only what resume sends.
        shadowOf(app).clearStartedServices();
        activity.pauseButton.performClick();
        assertTrue(activity.flowPaused && activity.pausedPanel.getVisibility() == View.VISIBLE);
        assertTrue(log().contains("] Proceso pausado"));
        // D-pad focus moves down from the timer field to the preset checkbox.
        assertEquals(R.id.autoLaunchPausedXuperPresetCheckbox, activity.pausedTimerSecondsInput.getNextFocusDownId());

        // Timer: typed (done key), "Xuper" box by D-pad, presets only in recovery.
        activity.pausedTimerSecondsInput.setText("abc");
        // The done key saves the field; "abc" is refused with a toast and nothing is stored.
        activity.pausedTimerSecondsInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // idle() runs posted work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ingresa un número válido de segundos.", ShadowToast.getTextOfLatestToast());
        activity.pausedTimerSecondsInput.setText("45");
        activity.pausedTimerSecondsInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(45, prefs.getLong("disconnect_seconds", 0));
        // A DPAD_CENTER down and up pair toggles the checkbox; checking it stores 120 seconds and
        // copies 120 into the field.
        activity.pausedXuperPresetCheckbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.pausedXuperPresetCheckbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(prefs.getBoolean("xuper_preset_enabled", false));
        assertEquals(120, prefs.getLong("disconnect_seconds", 0));
        assertEquals("120", activity.pausedTimerSecondsInput.getText().toString());
        // Outside recovery the 20-second preset has no effect, so 120 stays.
        activity.timerPreset20Button.performClick();
        assertEquals(120, prefs.getLong("disconnect_seconds", 0));

        // Import .ovpn files through the document picker; the same remote again is refused.
        File picked = write(new File(app.getCacheDir(), "My   Server.conf.ovpn"), config("127.0.0.1", vpnPort, true));
        pick(picked);
        // The first import becomes user_server_1.ovpn and is selected.
        assertEquals("user_server_1.ovpn", prefs.getString("selected_custom_profile_file", ""));
        assertEquals("Servidor 1 - My Server.ovpn", activity.pausedSelectedProfileText.getText().toString());
        // Importing the same remote again is refused with a toast.
        pick(picked);
        assertEquals("Este servidor ya está agregado", ShadowToast.getTextOfLatestToast());
        // A different remote becomes user_server_2.ovpn and takes the selection.
        pick(write(new File(app.getCacheDir(), "other.ovpn"), config("127.0.0.2", 1, false)));
        assertEquals("user_server_2.ovpn", prefs.getString("selected_custom_profile_file", ""));

        // Added servers: a long press deletes the selected server 2 and the first added one takes its place.
        activity.pausedManageServersButton.performClick();
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 2 is server 2 because row 0 is the header; deleting the selected server moves the
        // selection to server 1.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
        assertFalse(new File(app.getFilesDir(), "user_profiles/user_server_2.ovpn").exists());
        assertEquals("user_server_1.ovpn", prefs.getString("selected_custom_profile_file", ""));
        // A preloaded profile, then row 1 of the added servers (row 0 is the header).
        activity.pausedSelectPreloadedButton.performClick();
        // Item 0 of the preloaded list is the bundled default profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Predeterminado (config.ovpn)", activity.pausedSelectedProfileText.getText().toString());
        activity.pausedManageServersButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Servidor 1 - My Server.ovpn", activity.pausedSelectedProfileText.getText().toString());

        // Resume: the auth-user-pass server asks; a refused pair asks again, the accepted pair is stored.
        // A typed timer value is saved on resume without the done key, and replaces the "Xuper" preset.
        VpnServerStandIn.addAccount("alice", "secret");
        activity.pausedTimerSecondsInput.setText("60");
        activity.resumeButton.performClick();
        // Resume stores the typed 60 without the done key and turns the preset off.
        assertEquals(60, prefs.getLong("disconnect_seconds", 0));
        assertFalse(prefs.getBoolean("xuper_preset_enabled", true));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Credenciales del servidor VPN", shadowOf(prompt).getTitle().toString());
        answerCredentials("alice", "wrong");
        // A refused pair brings up a new dialog; the old prompt reference shows when that happens.
        assertTrue(pump(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt, 20000));
        assertEquals("Credenciales rechazadas, ingrésalas de nuevo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Nothing is stored for a refused password.
        assertNull(prefs.getString("auth_password_user_server_1.ovpn", null));
        answerCredentials("alice", "secret");
        assertTrue(pump(() -> activity.vpnLevel == ConnectionStatus.LEVEL_CONNECTED, 20000));
        // The accepted password is stored under a key built from the profile file name.
        assertEquals("secret", prefs.getString("auth_password_user_server_1.ovpn", null));

        // What the panel stored survives a restart of the screen.
        controller.pause().stop().destroy();
        start();
        assertEquals("Servidor 1 - My Server.ovpn", activity.pausedSelectedProfileText.getText().toString());
        assertEquals("60", activity.pausedTimerSecondsInput.getText().toString());
    }
}
