package de.blinkt.openvpn.vpngate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VPNGateServerRepositoryTest {
    private final List<List<VPNGateServer>> updates = new CopyOnWriteArrayList<>();
    private final List<String> failures = new CopyOnWriteArrayList<>();

    private final VPNGateServerRepository.Listener listener = new VPNGateServerRepository.Listener() {
        @Override public void onServerListUpdated(List<VPNGateServer> servers) { updates.add(servers); }
        @Override public void onServerListLoadFailed(String reason) { failures.add(reason); }
    };

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void failsAfterRetriesThenDeliversAndCachesServedList() throws Exception {
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 6; i++) server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("*vpn_servers\r\n#HostName,IP,Score\r\n\r\n"
                + "h1,10.0.0.1,9,5,800,Japan,JP,4,a,b,c,d,e,f,CFG1\r\n"
                + "h2,10.0.0.2,9,5,800,Korea,KR,4,,,,,,,\r\n"
                + "h3,10.0.0.3,9,5,800,Korea,KR,4,,,,,,\r\n"
                + "h4,10.0.0.4,9,5,800,Chile,CL,4,a,b,c,d,e,f,CFG4,extra\n"));
        server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("vpngate.serverlist.url", server.url("/list.txt").toString());
        try {
            VPNGateServerRepository repo = VPNGateServerRepository.getInstance();
            repo.addListener(listener);
            repo.ensureServersLoaded();
            await(() -> !failures.isEmpty());
            assertEquals("HTTP 500", failures.get(0));
            assertEquals(6, server.getRequestCount());
            assertFalse(repo.isLoading());

            repo.ensureServersLoaded();
            await(() -> !updates.isEmpty());
            List<VPNGateServer> list = updates.get(0);
            assertEquals(3, list.size());
            assertEquals("h1", list.get(0).hostName);
            assertEquals("CFG1", list.get(0).openVPNConfigBase64);
            assertEquals("KR", list.get(1).countryShort);
            assertEquals("", list.get(1).openVPNConfigBase64);
            assertEquals("CFG4", list.get(2).openVPNConfigBase64);

            repo.ensureServersLoaded();
            assertFalse(repo.isLoading());
            assertEquals(7, server.getRequestCount());
            repo.removeListener(listener);
            repo.addListener(listener);
            assertEquals(2, updates.size());
            assertEquals("h4", updates.get(1).get(2).hostName);
        } finally {
            VPNGateServerRepository.getInstance().removeListener(listener);
            System.clearProperty("vpngate.serverlist.url");
            server.shutdown();
        }
    }
}
