/*
 * Calls AutoLaunchActivity's helpers directly instead of running the connect flow, checking each
 * rule against small hand-built inputs. Static helpers are called on the class; instance helpers
 * get an activity from activity(), which is built without any lifecycle call and is given a plain
 * TextView as its log. Each test states one rule family and traces it through edge inputs.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.*;

import android.util.Base64;
import android.widget.TextView;

import autolaunch.CompatResult;
import autolaunch.FailureCategory;
import autolaunch.VpnGateServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the auto-launch flow rests on (profile fixes, VPNGate rows, failure category, log whitelist, names). */
@RunWith(RobolectricTestRunner.class)
public class AutoLaunchRulesTest {

    private static AutoLaunchActivity activity() {
        // get() without setup() skips onCreate, so no views exist; logView is set by hand so
        // logMessage has somewhere to write.
        AutoLaunchActivity a = Robolectric.buildActivity(AutoLaunchActivity.class).get();
        a.logView = new TextView(a);
        return a;
    }

    @Test
    public void compatFixesAddOnlyWhatIsMissing() {
        // Inside the <ca> block, remote-cert-tls does not count as a certificate check, so one is
        // added after the block.
        CompatResult r = AutoLaunchActivity.applyCompatFixes(
                "remote h 1194\ncipher AES-128-CBC extra\ndata-ciphers AES-256-GCM::AES-128-GCM\n<ca>\nremote-cert-tls server\n</ca>");
        // The -1 limit keeps trailing empty strings, so a stray newline would show up as an extra
        // element.
        List<String> lines = Arrays.asList(r.config.split("\n", -1));
        // The empty entry from "::" is dropped and the cipher is appended to the existing
        // data-ciphers line.
        assertEquals("data-ciphers AES-256-GCM:AES-128-GCM:AES-128-CBC", lines.get(2));
        // The new lines land at indexes 6 and 7, after the closing </ca>; three notes match the
        // three changes.
        assertEquals(Arrays.asList("data-ciphers-fallback AES-128-CBC", "remote-cert-tls server"), lines.subList(6, 8));
        assertEquals(3, r.notes.size());

        // cipher already listed (any case), fallback and a certificate check present: nothing changes
        String kept = "cipher aes-128-cbc\ndata-ciphers AES-128-CBC:AES-256-GCM\ndata-ciphers-fallback BF-CBC\nverify-x509-name s name";
        r = AutoLaunchActivity.applyCompatFixes(kept);
        assertEquals(kept, r.config);
        assertTrue(r.notes.isEmpty());

        // no data-ciphers line: DEFAULT plus the cipher goes at the end; ns-cert-type counts as a check
        r = AutoLaunchActivity.applyCompatFixes("cipher BF-CBC\nns-cert-type server");
        // With no data-ciphers line, "DEFAULT:" plus the cipher and a fallback are added at the
        // end.
        assertEquals("cipher BF-CBC\nns-cert-type server\ndata-ciphers DEFAULT:BF-CBC\ndata-ciphers-fallback BF-CBC", r.config);
    }

    @Test
    public void remoteHostsOutsideInlineBlocks() {
        String config = "# remote commented\nremote \"[Host.A]\" 1194\nREMOTE host.b 443 tcp\nremote host.a\n"
                + "remote host.c # note\nremote host.d;x\nremote\n<connection>\nremote inside\n</connection>\n";
        // Host rules: comment lines, the bare "remote" and the <connection> block are skipped.
        // Quotes and brackets are stripped and hosts are lowercased ("[Host.A]" gives host.a). The
        // keyword is matched case-insensitively. Trailing "#" or ";" text is cut, and duplicates
        // are kept once, in first-seen order.
        assertEquals(Arrays.asList("host.a", "host.b", "host.c", "host.d"),
                Arrays.asList(AutoLaunchActivity.parseRemoteHosts(config).toArray()));
        assertTrue(AutoLaunchActivity.parseRemoteHosts("client\ndev tun").isEmpty());
    }

    private static String row(String ip, String score, String country, String config) {
        // Fifteen comma-separated fields with the config last; the assertions below show that 12
        // becomes uptime, 3000 speed and 77 totalUsers.
        return "host1," + ip + "," + score + ",12,3000,Japan," + country + ",5,100,77,1,2,op,,"
                + config;
    }

    @Test
    public void vpnGateLineRules() {
        AutoLaunchActivity a = activity();
        String cfg = Base64.encodeToString("remote 127.0.0.1 1194".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The IP is trimmed and the country code is uppercased.
        VpnGateServer s = AutoLaunchActivity.parseVpnGateLine(null, a, row(" 1.2.3.4 ", "900", "jp", cfg));
        assertNotNull(s);
        assertEquals("1.2.3.4", s.ip);
        assertEquals("JP", s.countryShort);
        assertEquals(900L, s.score);
        assertEquals(12L, s.uptime);
        assertEquals(3000L, s.speed);
        assertEquals(77L, s.totalUsers);
        assertEquals(cfg, s.configBase64);
        // A non-numeric score becomes 0 instead of rejecting the row.
        assertEquals(0L, AutoLaunchActivity.parseVpnGateLine(null, a, row("1.2.3.4", "n/a", "MX", cfg)).score);

        // Rows are rejected as: a section marker, a "#" comment, the header, too few fields, a
        // country outside the allowed list, a blank config, an IP equal to the first argument, or
        // an IP already in vpnGateTriedHosts.
        assertNull(AutoLaunchActivity.parseVpnGateLine(null, a, "*vpn_servers"));
        assertNull(AutoLaunchActivity.parseVpnGateLine(null, a, "#" + row("1.2.3.4", "1", "JP", cfg)));
        assertNull(AutoLaunchActivity.parseVpnGateLine(null, a,
                "HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,a,b,c,d,e,f,g,OpenVPN_ConfigData_Base64"));
        assertNull(AutoLaunchActivity.parseVpnGateLine(null, a, "host1,1.2.3.4,1,2,3,Japan,JP"));
        assertNull(AutoLaunchActivity.parseVpnGateLine(null, a, row("1.2.3.4", "1", "US", cfg)));
        assertNull(AutoLaunchActivity.parseVpnGateLine(null, a, row("1.2.3.4", "1", "JP", " ")));
        assertNull(AutoLaunchActivity.parseVpnGateLine("1.2.3.4", a, row("1.2.3.4", "1", "JP", cfg)));
        a.vpnGateTriedHosts.add("1.2.3.4");
        assertNull(AutoLaunchActivity.parseVpnGateLine(null, a, row("1.2.3.4", "1", "JP", cfg)));
    }

    @Test
    public void failureCategoryOnlyRises() {
        AutoLaunchActivity a = activity();
        // A blank line leaves the category at GENERAL.
        a.classifyErrorLine("   ");
        assertEquals(FailureCategory.GENERAL, a.failureCategory);
        a.classifyErrorLine("TLS Error: TLS handshake failed");
        assertEquals(FailureCategory.NETWORK, a.failureCategory);
        a.classifyErrorLine("AUTH: Received control message: AUTH_FAILED");
        assertEquals(FailureCategory.AUTH, a.failureCategory);
        // The category stays AUTH after this later line.
        a.classifyErrorLine("VERIFY ERROR: depth=0");
        assertEquals(FailureCategory.AUTH, a.failureCategory);

        // Reset so a single line can show which markers are checked first.
        a.failureCategory = FailureCategory.GENERAL;
        // certificate markers are checked before the authentication ones
        a.classifyErrorLine("x509 peer certificate rejected, auth_failed");
        assertEquals(FailureCategory.CERTIFICATE, a.failureCategory);
    }

    @Test
    public void logShowsOnlyWhitelistedLines() {
        AutoLaunchActivity a = activity();
        String[] shown = {"VPN conectada", "Servidor VPN: h:1194", "Conexión fallida: red", "ERROR: tls error while connecting",
                "WARN: something fatal", "OpenVPN: TLS Error: TLS key negotiation failed"};
        // "vpn conectada" shows that matching is case-sensitive; the two ERROR: lines show that
        // the prefix alone is not enough.
        String[] hidden = {"vpn conectada", "Run id activo: 3", "ERROR: otro problema", "INFO: nada",
                "OpenVPN: P:WARNING: LINKER: WARNING: TLS ERROR", "OpenVPN: Initialization Sequence Completed"};
        // Hidden lines go in first, so the final line count proves none of them were written.
        for (String m : hidden) a.logMessage(m);
        for (String m : shown) a.logMessage(m);
        String log = a.logView.getText().toString();
        for (String m : shown) assertTrue(m, log.contains("] " + m + "\n"));
        assertEquals(shown.length, log.split("\n").length);
    }

    @Test
    public void timerAndFileNameRules() {
        // The valid range is 5 to 180 seconds, both ends included.
        assertFalse(AutoLaunchActivity.isValidTimerSeconds(4));
        assertTrue(AutoLaunchActivity.isValidTimerSeconds(5));
        assertTrue(AutoLaunchActivity.isValidTimerSeconds(180));
        assertFalse(AutoLaunchActivity.isValidTimerSeconds(181));

        // Names keep only the part after the last / or \, collapse whitespace, drop the extension
        // and add ".ovpn"; a blank or folder-only name falls back to servidor_agregado_ plus the
        // index.
        assertEquals("My Server.ovpn", AutoLaunchActivity.buildCustomFileName(3, " folder/My   Server.conf "));
        assertEquals("x.ovpn", AutoLaunchActivity.buildCustomFileName(3, "C:\\dir\\x.y.ovpn"));
        assertEquals(".hidden.ovpn", AutoLaunchActivity.buildCustomFileName(3, ".hidden"));
        assertEquals("servidor_agregado_7.ovpn", AutoLaunchActivity.buildCustomFileName(7, "  "));
        assertEquals("servidor_agregado_2.ovpn", AutoLaunchActivity.buildCustomFileName(2, "dir/"));

        // Only the exact lowercase prefix followed by digits parses; an index too large for an int
        // gives null.
        assertEquals(Integer.valueOf(12), AutoLaunchActivity.parseServerIndex("user_server_12.ovpn"));
        assertNull(AutoLaunchActivity.parseServerIndex("vpngate_current.ovpn"));
        assertNull(AutoLaunchActivity.parseServerIndex("user_server_.ovpn"));
        assertNull(AutoLaunchActivity.parseServerIndex("USER_SERVER_1.ovpn"));
        assertNull(AutoLaunchActivity.parseServerIndex("user_server_99999999999.ovpn"));
    }
}
