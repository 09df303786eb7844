package de.blinkt.openvpn.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.core.ProfileManager;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VPNGateServerListDialogTest {
    private final MockWebServer server = new MockWebServer();
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("vpngate.api.url", server.url("/api/iphone/").toString());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("vpngate.api.url");
        server.shutdown();
    }

    private static String row(String host, String speed, String config) {
        String b64 = Base64.encodeToString(config.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return host + ",127.0.0.1,100,12," + speed + ",Japan,JP,3,1,2,3,2weeks,op,," + b64 + "\n";
    }

    private static String ovpn(String extra) {
        return "client\ndev tun\nproto tcp\nremote 127.0.0.1 1194\n" + extra;
    }

    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        T value;
        while ((value = probe.get()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("timed out", value);
        return value;
    }

    private ListView showList(String csv, int rows) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(csv));
        VPNGateServerListDialog dialog = VPNGateServerListDialog.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "vpngate");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getDialog().findViewById(R.id.vpngate_list);
        return await(() -> list.getAdapter().getCount() == rows ? list : null);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps until a tap shows no hint (the second tap within 500 ms imports), then awaits LaunchVPN. */
    private Intent importRow(ListView list, int position) throws InterruptedException {
        String hint = activity.getString(R.string.vpngate_double_tap_hint);
        for (int n = 0; n < 5; n++) {
            int shown = ShadowToast.shownToastCount();
            tap(list, position);
            if (ShadowToast.shownToastCount() == shown || !hint.equals(ShadowToast.getTextOfLatestToast())) break;
        }
        return await(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            return i != null && LaunchVPN.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        });
    }

    @Test
    public void listsServedRowsAndImportsOnDoubleTap() throws Exception {
        String csv = "*vpn_servers\n#HostName,IP,Score,Ping,Speed\n"
                + row("vg1", "12500000", ovpn("data-ciphers AES-256-GCM\n"))
                + row("vg2", "50000", ovpn(""))
                + row("vg3", "250000000", ovpn(""))
                + row("vg4", "0", ovpn(""))
                + row("vg5", "fast", ovpn(""))
                + "short,row,only\n\n";
        ListView list = showList(csv, 5);
        String[] speeds = {"100.0 Mbps", "400 Kbps", "2.0 Gbps", "", "fast"};
        for (int i = 0; i < speeds.length; i++) {
            TextView text2 = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2);
            assertEquals(activity.getString(R.string.vpngate_item_subtitle, "127.0.0.1", "12", speeds[i], "3"),
                    text2.getText().toString());
        }

        tap(list, 0);
        assertEquals(activity.getString(R.string.vpngate_double_tap_hint), ShadowToast.getTextOfLatestToast());
        assertNull(ProfileManager.getInstance(activity).getProfileByName("JP-vg1"));

        Intent launch = importRow(list, 0);
        VpnProfile profile = ProfileManager.getInstance(activity).getProfileByName("JP-vg1");
        assertEquals(profile.getUuid().toString(), launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        assertEquals("AES-256-GCM:AES-128-CBC", profile.mDataCiphers);
        assertEquals(activity.getString(R.string.vpngate_import_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importedNamesAreUniqueAndCipherFallbackApplies() throws Exception {
        String csv = row("dup", "1", ovpn("")) + row("dup", "1", ovpn("data-ciphers aes-128-cbc:AES-256-GCM\n"));
        String[][] expected = {{"JP-dup", "DEFAULT:AES-128-CBC"}, {"JP-dup #2", "aes-128-cbc:AES-256-GCM"}};
        for (int i = 0; i < expected.length; i++) {
            ListView list = showList(csv, 2);
            importRow(list, i);
            VpnProfile profile = ProfileManager.getInstance(activity).getProfileByName(expected[i][0]);
            assertEquals(expected[i][1], profile.mDataCiphers);
        }
    }
}
