package start;

import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
        int port = VpnServerStandIn.start(0);
        String ovpn = Base64.encodeToString(("client\nproto tcp\nremote 127.0.0.1 " + port + "\n").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String csv = "*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,"
                + "TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\n"
                + "public-vpn-1,127.0.0.1,900000,12,50000000,Japan,JP,10,3600000,500,1000,2weeks,op,," + ovpn + "\n"
                + "public-vpn-2,127.0.0.2,700000,30,400000,Mexico,MX,3,3600000,80,1000,2weeks,op,," + ovpn + "\n*\n";
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/api/iphone/", exchange -> {
            byte[] body = csv.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        System.setProperty("vpngate.api.url", "http://127.0.0.1:" + web.getAddress().getPort() + "/api/iphone/");

        ScreenHost host = new ScreenHost();
        host.launch("android.intent.category.LAUNCHER");
        host.run(20_000, text -> text.startsWith("[LoginActivity]"));
        FragmentActivity screen = (FragmentActivity) host.top();
        VPNGateServerListDialog.newInstance().show(screen.getSupportFragmentManager(), "vpngate");
        assertTrue(host.run(20_000, text -> text.contains("public-vpn-2")));
        host.stop();
        web.stop(0);
        VpnServerStandIn.stop();
    }
}
