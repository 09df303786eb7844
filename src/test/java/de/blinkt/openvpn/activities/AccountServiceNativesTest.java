/*
 * Calls the account methods directly on activities that are built but never set up, so only those
 * methods run; they return int codes, marker strings or Base64 JSON read with DataCodec. The
 * service keeps its data in a per-test temporary folder and writes the port from vpn.standin.port
 * into every server record. The first test walks one account from SMS code through sign-in, server
 * lists, sessions and a pay link; the second gives the service a copy of its data file whose first
 * trial length is zero.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import w6.DataCodec;

/** The account natives ("util") as the account screens call them: register, sign in, list servers, sessions. */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceNativesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Random random = new Random();

    @Before
    public void setUp() {
        System.setProperty("account.standin.dir", tmp.getRoot().getPath());
        System.setProperty("vpn.standin.port", "21194");
    }

    @After
    public void tearDown() {
        System.clearProperty("account.standin.dir");
        // Cleared after every test even though only expiredTrialStaysExpired sets it, so its data
        // file does not reach later tests.
        System.clearProperty("account.standin.data");
        System.clearProperty("vpn.standin.port");
    }

    /** Sends a code to a fresh mobile number and reads it where a person would: the log. */
    private String smsCode(RegisterActivity reg, String mobile) {
        assertEquals(0, reg.SendSms(mobile));
        // The send message ends with the last four digits: for 13912345678, substring(7) is 5678.
        assertTrue(reg.GetSendSmsMessage().endsWith(mobile.substring(7)));
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AccountStandIn")) {
            // Keeps the last six-digit run after the number in the tag's log, so the newest code
            // for that number wins; returns null if none was logged.
            Matcher m = Pattern.compile("SMS to " + mobile + ": \\D*(\\d{6})").matcher(item.msg);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    private String mobile() {
        // nextInt gives 0 to 99999999, zero-padded to 8 digits after 139.
        return "139" + String.format("%08d", random.nextInt(100000000));
    }

    @Test
    public void registerThenSignInThenListServers() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).get();
        String ip = reg.GetIPInfo();
        // getString throws when ip is missing, so this line is the check.
        new JSONObject(ip).getString("ip");
        String mobile = mobile();
        String code = smsCode(reg, mobile);
        assertEquals(2, reg.SendSms(mobile)); // one code a minute
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(20, reg.ClientRegister("alice", "pw-a", mobile, wrong, ip));
        assertEquals(0, reg.ClientRegister("alice", "pw-a", mobile, code, ip));
        assertEquals(20, reg.ClientRegister("alice2", "pw-a", mobile, code, ip)); // the code is used up
        String mobile2 = mobile();
        String code2 = smsCode(reg, mobile2);
        // -2 comes back for ALICE, so a new name collides with an existing one regardless of
        // letter case.
        assertEquals(-2, reg.ClientRegister("ALICE", "other", mobile2, code2, ip));
        for (int i = 0; i < 5; i++) reg.ClientRegister("bob", "pw-b", mobile2, wrong, ip);
        assertEquals(40, reg.ClientRegister("bob", "pw-b", mobile2, code2, ip)); // locked after 5 wrong tries

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).get();
        assertEquals("CODE_ERR", login.Userlogin("alice", "wrong"));
        // bob never finished registering because his number was locked, so his sign-in fails like
        // a wrong password.
        assertEquals("CODE_ERR", login.Userlogin("bob", "pw-b"));
        // An empty password gets DATA_ERR rather than CODE_ERR.
        assertEquals("DATA_ERR", login.Userlogin("alice", ""));
        // Only a successful sign-in returns Base64 JSON; the failures above are plain markers.
        JSONObject user = new JSONObject(DataCodec.decode(login.Userlogin("alice", "pw-a")));
        assertEquals("alice", user.getString("username"));
        assertEquals(0, user.getInt("usertype"));
        assertEquals(1, user.getInt("maxconnect"));
        // A trial account has no business, sent as JSON null, and its expiry comes as yyyy-MM-dd
        // HH:mm:ss text.
        assertTrue(user.isNull("businessId"));
        assertTrue(user.getString("expire").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        ServerActivity servers = Robolectric.buildActivity(ServerActivity.class).get();
        JSONArray groups = new JSONArray(DataCodec.decode(servers.GetGroupList()));
        JSONArray list = new JSONArray(DataCodec.decode(servers.GetServerList()));
        JSONArray certs = new JSONArray(DataCodec.decode(servers.GetCertList()));
        assertTrue(groups.length() > 0 && list.length() > 0 && certs.length() > 0);
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            assertEquals("21194", s.getString("ovpnPort"));
            assertTrue(s.getString("serverHost").matches("127\\.0\\.0\\.1|localhost"));
            assertNotEquals("", s.getString("province"));
        }
        // Certificates keep %host% and %port% placeholders; the stored line in AccountAppTest
        // shows them filled in.
        assertTrue(certs.getJSONObject(0).getString("certContent").contains("remote %host% %port%"));

        XinhuoActivity main = Robolectric.buildActivity(XinhuoActivity.class).get();
        int id = user.getInt("id");
        assertEquals(user.getString("expire"), main.GetExpireTime());
        assertEquals(0, main.CheckVpnIsExpire(id));
        assertEquals(0, main.CheckIsMax(id));
        // An auth record comes back for the first server's share group, and an empty string comes
        // back for an unknown group.
        JSONObject auth = new JSONObject(main.ReqAuth(list.getJSONObject(0).getInt("shareGroupId")));
        assertEquals("", main.ReqAuth(999));
        // Session s1 registers under the auth record's id; with maxconnect 1, session s2 is
        // refused with 1.
        assertEquals(0, main.NonRadiusConnect("s1", id, "alice", 1, "127.0.0.1", "0.0.0.0", auth.getInt("id")));
        assertEquals(1, main.CheckIsMax(id)); // one connection allowed
        assertEquals(1, main.NonRadiusConnect("s2", id, "alice", 1, "127.0.0.1", "0.0.0.0", auth.getInt("id")));
        assertEquals(0, main.UpdateActive("s1"));
        assertEquals(0, main.CleanAndCheckIsMax(id, "s1"));
        assertEquals(1, main.NonRadiusDisConnect("s1"));

        UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).get();
        // The pay link is a local URL carrying the user id and the amount with two decimals; a
        // different key changes it, and an unknown name gives an empty string.
        String url = usage.PayTokenBuild(id, "alice", "k", 1, 30.0, 1);
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("userid=" + id) && url.contains("money=30.00"));
        assertNotEquals(url, usage.PayTokenBuild(id, "alice", "k2", 1, 30.0, 1));
        assertEquals("", usage.PayTokenBuild(id, "mallory", "k", 1, 30.0, 1));
    }

    @Test
    public void expiredTrialStaysExpired() throws Exception {
        // The service's data file is found under the stubs.dir system property.
        File data = new File(System.getProperty("stubs.dir"), "data/account-service.json");
        File noTrial = tmp.newFile("data.json");
        String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // Only the first days value is set to 0, which makes a newly registered account expired
        // from the start.
        Files.write(noTrial.toPath(), text.replaceFirst("\"days\": *\\d+", "\"days\": 0").getBytes(StandardCharsets.UTF_8));
        System.setProperty("account.standin.data", noTrial.getPath());

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).get();
        String mobile = mobile();
        assertEquals(0, reg.ClientRegister("carol", "pw-c", mobile, smsCode(reg, mobile), reg.GetIPInfo()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).get();
        JSONObject user = new JSONObject(DataCodec.decode(login.Userlogin("carol", "pw-c")));
        assertEquals(0, user.getInt("userstate"));
        int id = user.getInt("id");

        XinhuoActivity main = Robolectric.buildActivity(XinhuoActivity.class).get();
        // 1 means expired, and -1 means an unknown account id.
        assertEquals(1, main.CheckVpnIsExpire(id));
        assertEquals(-1, main.CheckVpnIsExpire(id + 1000));
        // An expired account gets no auth record, and both connect calls return 2.
        assertEquals("", main.ReqAuth(1));
        assertEquals(2, main.NonRadiusConnect("s3", id, "carol", 1, "127.0.0.1", "0.0.0.0", 101));
        assertEquals(2, main.RadiusConnect("carol", 2));
    }
}
