/*
 * Drives an app under Robolectric the way a device and its user would. launch must run first: it
 * resolves the manifest entry, registers an outside package with a leanback launcher entry,
 * creates the OpenVPNService controller that answers binds, and starts the first screen. run then
 * advances the main looper in 50 ms steps against the wall clock. On each step serve forwards what
 * the app started, accepts the VPN consent, swaps the resumed screen and grants permissions, and
 * show prints the changes. All of these share the screens map, whose last unfinished entry is the
 * top screen.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * The host's part of a start in Robolectric: launches the entry screen the manifest names, starts the activities and
 * the VPN service the app asks for, grants the permission requests, lets the clock run in real time and prints what
 * the screen shows whenever it changes.
 */
final class ScreenHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity started here, mapped to its controller, kept in start order so the last
     * unfinished key is the top screen; entries are never removed, so finished screens stay in the
     * map.
     */
    private final java.util.Map<Activity, ActivityController<? extends Activity>> screens = new java.util.LinkedHashMap<>();
    /**
     * The activity currently resumed, or null while none is, for example after the new screen
     * finished in onCreate.
     */
    private Activity resumed;
    /**
     * How many of the application's shown toasts have been printed already, so each toast prints
     * once.
     */
    private int toastsShown;
    /**
     * Created by launch; its binder answers bindService for OpenVPNService and serve delivers
     * forwarded start commands to it.
     */
    private ServiceController<OpenVPNService> service;
    /**
     * The text show produced last time, used to print only the pieces that changed.
     */
    private String shown = "";
    /**
     * Permission requests already answered, compared by identity, because an activity's last
     * request stays the same object across polls.
     */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Starts the activity that answers MAIN with the given launcher category in this app's manifest, on a device
     *  that has one of the TV apps that AutoLaunchActivity opens. */
    Activity launch(String category) throws Exception {
        // This component exists only in the package manager shadow; no code of it runs, and serve
        // only prints intents that open it.
        ComponentName tvApp = new ComponentName("com.global.latinotv", "com.global.latinotv.Main");
        IntentFilter tvEntry = new IntentFilter(Intent.ACTION_MAIN);
        tvEntry.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tvApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tvApp, tvEntry);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName());
        // Takes the first activity in this package that matches MAIN plus the category; an empty
        // result throws IndexOutOfBoundsException.
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The service is created before any screen, so a bindService for OpenVPNService gets the
        // binder onBind returns for a START_SERVICE intent.
        service = Robolectric.buildService(OpenVPNService.class).create();
        ComponentName vpn = new ComponentName(app, OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(vpn, service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
        // The explicit class name lets start load the activity class from the intent's component.
        return start(new Intent(main).setClassName(app, entry.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            // Requires an explicit component, since the class is loaded from its name.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("[host] starts " + type.getSimpleName());
            if (resumed != null) screens.get(resumed).pause(); // the screen below the new one
            // Cleared before the new screen is built, so a screen that finishes in onCreate leaves
            // nothing resumed and serve later resumes the top unfinished screen.
            resumed = null;
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
            // as on a device, a screen that finishes in onCreate is not started or resumed
            if (!c.get().isFinishing()) {
                // visible() attaches the decor view to the window, which is the view show walks
                // for texts.
                c.start().postCreate(null).resume().visible();
                resumed = c.get();
            }
            Activity a = c.get();
            // A screen that finished in onCreate is stored as well; top() skips it because it
            // reports isFinishing.
            screens.put(a, c);
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app for at most maxMs of real time, until done holds for the top screen's text. */
    boolean run(long maxMs, Predicate<String> done) throws InterruptedException {
        // Each step sleeps 50 ms and advances the looper clock by 50 ms, so the app's timers run
        // at about real speed; maxMs 20000 gives about 400 steps.
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Runs every main-looper task due within the next 50 ms of looper time, including
            // delayed runnables the app posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            serve();
            String text = show();
            if (done.test(text)) return true;
        }
        // A timeout is returned as false, not thrown; callers that only want time to pass give a
        // predicate that never holds.
        return false;
    }

    /** Starts what the app asked for and answers its permission requests; resumes the screen below one that ended. */
    private void serve() {
        Activity asker = top(); // Robolectric keeps one list of requests for all screens: the screen on top asked
        if (asker != null) {
            // Takes the next startActivityForResult the asker recorded, if any.
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(asker).getNextStartedActivityForResult();
            // prepare returning null means consent was already given, so no dialog is pending; the
            // recorded intent is matched against a fresh consent intent with filterEquals.
            if (r != null && VpnService.prepare(app) != null
                    && r.intent.filterEquals(VpnService.prepare(app))) { // the system's VPN consent dialog: allow
                System.out.println("[host] allows the VPN connection");
                // With the prepare result cleared, later VpnService.prepare calls return null, as
                // after the user allowed the connection.
                ShadowVpnService.setPrepareResult(null);
                // Delivers RESULT_OK to the asker's onActivityResult with the recorded request
                // code.
                shadowOf(asker).receiveResult(r.intent, Activity.RESULT_OK, null);
            }
        }
        Intent next;
        // Drains every activity start recorded since the last step; only components of this
        // package are started, any other intent is just printed.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName c = next.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) start(next);
            else System.out.println("[host] the app opens " + next);
        }
        // Intents with the START_SERVICE action are the binds launch already answers, so they are
        // skipped; every other start reaches onStartCommand with flags 0 and startId 1.
        while ((next = shadowOf(app).getNextStartedService()) != null) { // Robolectric records binds here too
            if (!OpenVPNService.START_SERVICE.equals(next.getAction())) service.withIntent(next).startCommand(0, 1);
        }
        // The resumed screen changes only when the top unfinished screen differs and the old one
        // is gone or finishing; if A started B and B finishes, B is paused and A resumed.
        if (top() != resumed && (resumed == null || resumed.isFinishing())) {
            if (resumed != null) screens.get(resumed).pause();
            resumed = top();
            if (resumed != null) screens.get(resumed).resume();
        }
        // All screens are scanned, because a request can come from a screen that is not on top.
        for (Activity a : screens.keySet()) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            // answered.add is false for a request already handled, so each request gets exactly
            // one callback although it stays the last request.
            if (r != null && !a.isFinishing() && answered.add(r)) {
                shadowOf(app).grantPermissions(r.requestedPermissions);
                // A zero-filled array, which Android reads as PERMISSION_GRANTED for every
                // permission.
                int[] granted = new int[r.requestedPermissions.length];
                System.out.println("[host] grants " + String.join(",", r.requestedPermissions));
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
            }
        }
    }

    /**
     * Returns the most recently started activity that is not finishing, or null once all have
     * finished; the order comes from the LinkedHashMap.
     */
    Activity top() {
        Activity top = null;
        for (Activity a : screens.keySet()) if (!a.isFinishing()) top = a;
        return top;
    }

    /** Prints the visible texts of the top screen (and its dialog) when they change, and each toast; returns them. */
    private String show() {
        Activity top = top();
        StringBuilder sb = new StringBuilder();
        if (top != null) {
            sb.append('[').append(top.getClass().getSimpleName()).append("] ");
            texts(top.getWindow().getDecorView(), sb);
        }
        // Only the latest dialog is checked, so an older dialog still showing beneath a newer one
        // is not printed.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), sb.append(" [dialog] "));
        String text = sb.toString();
        // Text is split on newlines and on the " | " separators texts writes; only pieces absent
        // from the previous text are printed, so a piece that merely moved is not printed again.
        if (!text.equals(shown)) { // prints the lines that changed
            List<String> before = java.util.Arrays.asList(shown.split("\n| \\| "));
            StringBuilder changed = new StringBuilder();
            for (String line : text.split("\n| \\| ")) if (!before.contains(line)) changed.append(line).append('\n');
            System.out.print(changed);
        }
        shown = text;
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Prints the toasts from index toastsShown onward and advances the counter as it goes.
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read by reflection from the shadow's field named "text".
            System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        return text;
    }

    /**
     * Depth-first walk that skips invisible or gone views together with their subtrees, and
     * appends each non-empty TextView text followed by " | "; buttons appear too, being TextViews.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) sb.append(t).append(" | ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** Serves a VPNGate list on this machine, with one row per "host,ip,score,speed,country,CC" entry whose profile
     *  reaches the VPN-server stand-in on the given port, and points the setting vpngate.api.url at it. */
    static HttpServer serveVpnGateList(int vpnPort, String... rows) throws java.io.IOException {
        String ovpn = Base64.encodeToString(("client\ndev tun\nproto tcp\nremote 127.0.0.1 " + vpnPort + "\ncipher AES-128-CBC\n")
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The list opens with a *vpn_servers marker and a header line, and it closes with a line
        // holding only *.
        StringBuilder csv = new StringBuilder("*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,"
                + "Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\n");
        for (String row : rows) {
            String[] f = row.split(",");
            csv.append(f[0]).append(',').append(f[1]).append(',').append(f[2]).append(",12,").append(f[3]).append(',')
                    .append(f[4]).append(',').append(f[5]).append(",10,3600000,500,1000,2weeks,op,,").append(ovpn).append('\n');
        }
        byte[] body = csv.append("*\n").toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port on the loopback address; backlog 0 takes the
        // default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request under /api/iphone/ gets the same prebuilt body with status 200.
        web.createContext("/api/iphone/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        // The port is known only after the server is created, so the property is set last, as a
        // JVM-wide system property.
        System.setProperty("vpngate.api.url", "http://127.0.0.1:" + web.getAddress().getPort() + "/api/iphone/");
        return web;
    }

    /**
     * Destroys the service controller launch created, so launch must have run before.
     */
    void stop() {
        service.destroy();
    }
}
