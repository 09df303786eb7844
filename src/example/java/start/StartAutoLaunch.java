/*
 * Starts AutoLaunchActivity through its leanback entry with one served VPNGate row and waits in
 * phases. It waits up to 60 s for "VPN conectada", then up to 30 s for the stability message. A
 * last 8 s run with a never-true predicate lets the target launch and its output appear. Teardown
 * reverses setup.
 */
package start;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.vpnserver.VpnServerStandIn;

/**
 * Start command of the TV auto-launch screen (README): AutoLaunchActivity, the leanback launcher entry, on its first
 * run. The VPNGate list is served on this machine (JDK HttpServer) with a row whose profile reaches the VPN-server
 * stand-in, which listens on localhost:1194 as the default asset profile expects.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAutoLaunch {
    @Test
    public void start() throws Exception {
        int port = VpnServerStandIn.start(1194);
        HttpServer web = ScreenHost.serveVpnGateList(port, "public-vpn-1,127.0.0.1,900000,50000000,Japan,JP");

        ScreenHost host = new ScreenHost();
        host.launch("android.intent.category.LEANBACK_LAUNCHER");
        assertTrue(host.run(60_000, text -> text.contains("VPN conectada")));
        assertTrue(host.run(30_000, text -> text.contains("Estabilidad garantizada, lanzando app...")));
        // Always runs the full 8 s; the false result is ignored.
        host.run(8_000, text -> false);
        host.stop();
        web.stop(0);
        VpnServerStandIn.stop();
    }
}
