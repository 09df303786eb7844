package start;

import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
        String ovpn = "client\ndev tun\nproto tcp\nremote 127.0.0.1 " + port + "\ncipher AES-128-CBC\n";
        String csv = "*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,"
                + "TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\n"
                + "public-vpn-1,127.0.0.1,900000,12,50000000,Japan,JP,10,3600000,500,1000,2weeks,op,,"
                + Base64.encodeToString(ovpn.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\n*\n";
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
        host.launch("android.intent.category.LEANBACK_LAUNCHER");
        assertTrue(host.run(60_000, text -> text.contains("VPN conectada")));
        host.run(8_000, text -> false);
        host.stop();
        web.stop(0);
        VpnServerStandIn.stop();
    }
}
