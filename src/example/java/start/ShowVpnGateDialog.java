/*
 * Brings the account app's launcher entry up to LoginActivity in ScreenHost, then shows
 * VPNGateServerListDialog through that screen's support fragment manager. The test passes once the
 * top screen's text contains the second served row. Teardown runs in reverse order of setup: the
 * host, then the web server, then VpnServerStandIn.
 */
package start;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.fragments.VPNGateServerListDialog;
import stub.vpnserver.VpnServerStandIn;

/**
 * Example of the VPNGate server list dialog, which no screen of the apps opens: it is shown over the account app's
 * first screen, with the VPNGate list served on this machine, and its rows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowVpnGateDialog {
    @Test
    public void show() throws Exception {
        // The port returned here goes into every served row's profile.
        int port = VpnServerStandIn.start(0);
        HttpServer web = ScreenHost.serveVpnGateList(port, "public-vpn-1,127.0.0.1,900000,50000000,Japan,JP",
                "public-vpn-2,127.0.0.2,700000,400000,Mexico,MX");

        ScreenHost host = new ScreenHost();
        host.launch("android.intent.category.LAUNCHER");
        host.run(20_000, text -> text.startsWith("[LoginActivity]"));
        // The cast needs the top screen to be a FragmentActivity, since the dialog is shown
        // through its support fragment manager.
        FragmentActivity screen = (FragmentActivity) host.top();
        VPNGateServerListDialog.newInstance().show(screen.getSupportFragmentManager(), "vpngate");
        // Seeing "public-vpn-2" means the dialog rendered at least the second of the two rows.
        assertTrue(host.run(20_000, text -> text.contains("public-vpn-2")));
        host.stop();
        web.stop(0);
        VpnServerStandIn.stop();
    }
}
