/*
 * Drives the account screens under Robolectric the way a person would: typing into views,
 * clicking, then idling the paused main looper so posted and delayed work runs before the
 * assertions. Each test gets a fresh data folder for the account service and local addresses for
 * the public-IP lookup and the pay pages; the connect test swaps in a MockWebServer and a local
 * VPN server. The helpers stack: registerWithService creates an account straight through
 * AccountService, signIn also logs in through the login screen, and pickLine stores a server line
 * that the main screen later reads.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import core.VpnStatusHub;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import s6.AppGlobals;
import stub.account.AccountService;
import stub.vpnserver.VpnServerStandIn;
import w6.PrefStore;

/** Jobs J1-J6 of the account app, through its screens, against the account-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountAppTest {
    /**
     * Supplies a new directory for each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Static, so the counter keeps rising across all the tests run in one JVM.
     */
    private static int mobileSeq = 0;

    @Before
    public void setUp() throws Exception {
        // A new empty folder for each test, so accounts and codes from earlier tests are not
        // visible.
        System.setProperty("account.standin.dir", tmp.newFolder().getPath());
        // These addresses point at local ports 1 and 9; the pay base also prefixes the URL
        // asserted in accountScreenRowsAutoLoginAndPay.
        System.setProperty("publicip.url", "http://127.0.0.1:1/");
        System.setProperty("pay.standin.url", "http://127.0.0.1:9/pay");
        AppGlobals.loggedIn = false;
        AppGlobals.vpnConnected = false;
        AppGlobals.username = "";
        // Clears any paid result a previous test set, which would otherwise redirect the pay page.
        PayTask.setPaidResultForTest(null);
        // Status reports are process-wide, so a CONNECTED state left by the connect test is
        // replaced with not-connected.
        VpnStatusHub.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @After
    public void tearDown() {
        for (String key : new String[]{"account.standin.dir", "publicip.url", "pay.standin.url", "vpn.standin.port"}) {
            System.clearProperty(key);
        }
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every task due by then, so a delayed finish
        // only happens once enough time has been idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The 600 ms let the toasts and short posts that a click triggers run before the caller
        // asserts.
        idle(600);
    }

    private static String newMobile() {
        // Microseconds plus a counter, kept to 8 digits: a sum of 12345 gives 13900012345, an
        // 11-digit number starting with 139 that isValidMobile accepts.
        return String.format("139%08d", (System.nanoTime() / 1000 + mobileSeq++) % 100000000);
    }

    /** The code the stand-in issued (it logs what it would send by SMS). */
    private static String smsCode(String mobile) {
        String code = null;
        // Scans every log line of the tag and keeps the last match, so after several sends the
        // newest code wins; returns null when no code was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AccountStandIn")) {
            Matcher m = Pattern.compile(mobile + ".*验证码 (\\d{6})").matcher(item.msg);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    private static String registerWithService(String user, String pass) {
        String mobile = newMobile();
        assertEquals(0, AccountService.sendSms(mobile));
        // The last argument is the IP-info JSON that the screens pass; the service accepts an
        // empty object here.
        assertEquals(0, AccountService.clientRegister(user, pass, mobile, smsCode(mobile), "{}"));
        return mobile;
    }

    /** Lets a sign-in run: its worker thread asks the service, then the screen opens the main screen or the form again. */
    private static void awaitLogin(LoginActivity a) {
        // The sign-in runs on a real worker thread, so this waits on the wall clock for up to 10
        // s, parking 10 ms for the worker and idling 10 ms for what it posts. It stops once the
        // screen finishes or shows its form again, so it relies on the form being hidden while a
        // sign-in runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !a.isFinishing() && a.loginFrame.getVisibility() != View.VISIBLE; idle(10)) {
            LockSupport.parkNanos(10_000_000);
        }
    }

    private LoginActivity login(String user, String pass, boolean savePwd) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.username, user);
        type(a, R.id.password, pass);
        a.savePasswordCheckBox.setChecked(savePwd);
        click(a, R.id.login);
        awaitLogin(a);
        return a;
    }

    /** A sign-in reply whose user record lacks keys; notes the thread that asked for it. */
    public static class ShortReplyLogin extends LoginActivity {
        Thread caller;

        @Override
        public String Userlogin(String username, String password) {
            // Recorded so the test can prove the call ran off the main thread.
            caller = Thread.currentThread();
            return java.util.Base64.getEncoder().encodeToString(("{\"username\":\"" + username + "\"}").getBytes());
        }
    }

    private void signIn(String user) {
        registerWithService(user, "pw-" + user);
        login(user, "pw-" + user, false);
        assertTrue(AppGlobals.loggedIn);
    }

    /** Opens the server list, searches for the title and taps the first row. */
    private ServerActivity pickLine(String title) {
        ServerActivity a = Robolectric.buildActivity(ServerActivity.class).setup().get();
        type(a, R.id.search_edit, title);
        // Only the key-down event of Enter is sent to start the search.
        a.searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView rv = a.findViewById(R.id.ls_servers_list_light);
        // Forces a layout pass so the RecyclerView binds rows; without it, getChildAt(0) can be
        // null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Tapping a row stores its line in line_info and finishes the screen, as
        // serverListGroupsFiltersAndStoresTheLine checks.
        rv.getChildAt(0).performClick();
        return a;
    }

    @Test
    public void registerWithIssuedSmsCodeThenSignIn() {
        new PrefStore(ctx, "xinhuo_values").put("online_info", "x");
        new PrefStore(ctx, "line_info").put("id", 3);
        new PrefStore(ctx, "line_info").save();
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String mobile = newMobile();
        type(r, R.id.mobile, mobile);
        type(r, R.id.imgcode, r.captchaCode + "x");
        click(r, R.id.btnSendSms);
        assertEquals("图形验证码不正确.", toast());
        // Tapping the image can replace the captcha, so captchaCode is read again after the tap.
        click(r, R.id.vc_image);
        type(r, R.id.imgcode, r.captchaCode);
        click(r, R.id.btnSendSms);
        assertEquals("验证码发送成功", toast());
        // After a successful send the button stays disabled, so a second send has to wait.
        assertFalse(r.sendSmsButton.isEnabled());
        type(r, R.id.username, "alice");
        type(r, R.id.password, "secret1");
        type(r, R.id.confirm_passwd, "secret1");
        type(r, R.id.smscode, smsCode(mobile));
        click(r, R.id.btnRegister);
        assertEquals("注册已完成，请登录后使用", toast());
        assertTrue(ctx.getSharedPreferences("xinhuo_values", 0).getAll().isEmpty());
        assertTrue(ctx.getSharedPreferences("line_info", 0).getAll().isEmpty());
        // The screen finishes itself after a delay; the 600 ms of the click plus these 1600 ms
        // cover it.
        idle(1600);
        assertTrue(r.isFinishing());

        LoginActivity a = login("", "secret1", false);
        assertEquals("账号不能为空", toast());
        a = login("alice", "wrong", false);
        assertEquals("账号/密码错误", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_login_frame).getVisibility());
        assertFalse(AppGlobals.loggedIn);

        a = login("alice", "secret1", false);
        assertEquals(XinhuoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppGlobals.loggedIn);
        assertEquals("alice", AppGlobals.username);
        // passwd holds what was typed, while the stored userinfo checked below must not contain
        // it.
        assertEquals("secret1", AppGlobals.passwd);
        // A fresh registration is usertype 0, which the usage screen shows with its trial label.
        assertEquals(0, AppGlobals.usertype);
        String stored = new PrefStore(ctx, "xinhuo_values").getString("userinfo");
        assertTrue(stored.contains("\"alice\"") && !stored.contains("passwd"));

        // Saved password and auto-login: a reopened login screen is prefilled and signs in by itself.
        AppGlobals.loggedIn = false;
        // Only the password is typed, so the username field must already hold alice from the
        // previous sign-in.
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.savePasswordCheckBox.setChecked(true);
        a.autoLoginCheckBox.setChecked(true);
        type(a, R.id.password, "secret1");
        click(a, R.id.login);
        awaitLogin(a);
        AppGlobals.loggedIn = false;
        // awaitLogin is called here without a click, so the sign-in it waits for must start from
        // the screen's own creation.
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice", a.usernameInput.getText().toString());
        assertEquals("secret1", a.passwordInput.getText().toString());
        awaitLogin(a);
        assertTrue(AppGlobals.loggedIn);
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void incompleteUserRecordKeepsTheFormAndIsAskedOffTheMainThread() {
        // Built as the subclass, so Userlogin returns the short reply without asking the service.
        ShortReplyLogin a = Robolectric.buildActivity(ShortReplyLogin.class).setup().get();
        type(a, R.id.username, "henry");
        type(a, R.id.password, "pw");
        click(a, R.id.login);
        awaitLogin(a);
        // The worker thread, not the main looper's thread, must have asked for the reply.
        assertNotSame(Looper.getMainLooper().getThread(), a.caller);
        assertFalse(AppGlobals.loggedIn);
        assertEquals(View.VISIBLE, a.loginFrame.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registerRulesAndResultCodes() {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Accepted numbers have 11 digits and start with 13, 166 or 199; a 12 prefix, 165, ten
        // digits, a +86 prefix and spaces are all refused.
        assertTrue(r.isValidMobile("13812345678") && r.isValidMobile("16612345678") && r.isValidMobile("19912345678"));
        assertFalse(r.isValidMobile("12812345678") || r.isValidMobile("16512345678") || r.isValidMobile("1381234567")
                || r.isValidMobile("+8613812345678") || r.isValidMobile("138 1234 5678"));

        // Each row holds name, password, confirmation, mobile, SMS code and the expected toast,
        // and breaks exactly one rule, so its toast names that rule. Chinese characters,
        // full-width letters and an em dash in the name all get the same message.
        String[][] checks = {
                {"", "p", "p", "13812345678", "1", "账号不能为空"},
                {"用户", "p", "p", "13812345678", "1", "账号不支持中文"},
                {"ａｂｃ", "p", "p", "13812345678", "1", "账号不支持中文"},
                {"bob—x", "p", "p", "13812345678", "1", "账号不支持中文"},
                {"bob", "", "", "13812345678", "1", "密码不能为空"},
                {"bob", "p", "q", "13812345678", "1", "两次密码输入不能一致."},
                {"bob", "p", "p", "12812345678", "1", "手机号信息不正确."},
                {"bob", "p", "p", "13812345678", "", "短信验证码不能为空."},
        };
        for (String[] c : checks) {
            type(r, R.id.username, c[0]);
            type(r, R.id.password, c[1]);
            type(r, R.id.confirm_passwd, c[2]);
            type(r, R.id.mobile, c[3]);
            type(r, R.id.smscode, c[4]);
            click(r, R.id.btnRegister);
            // The name serves as the assertion message, so a failing row can be identified.
            assertEquals(c[0], c[5], toast());
        }

        registerWithService("taken", "p");
        String mobile = newMobile();
        type(r, R.id.mobile, mobile);
        type(r, R.id.imgcode, r.captchaCode);
        // The code for the new number is sent from the screen, with the current captcha typed.
        click(r, R.id.btnSendSms);
        String code = smsCode(mobile);
        type(r, R.id.username, "taken");
        type(r, R.id.smscode, code);
        click(r, R.id.btnRegister);
        // The name check refuses even though the code is valid, because taken already exists.
        assertEquals("账号已经存在, 请更换再试", toast());
        type(r, R.id.username, "carol");
        for (int i = 0; i < 5; i++) {
            // Whatever code was issued, the typed one differs from it.
            type(r, R.id.smscode, code.equals("000000") ? "111111" : "000000");
            click(r, R.id.btnRegister);
            assertEquals("短信验证码错误", toast());
        }
        // After five wrong codes the right one is refused as well: the number is locked.
        type(r, R.id.smscode, code);
        click(r, R.id.btnRegister);
        assertEquals("超过验证次数", toast());
    }

    @Test
    public void serverListGroupsFiltersAndStoresTheLine() {
        signIn("dave");
        ServerActivity a = Robolectric.buildActivity(ServerActivity.class).setup().get();
        Spinner groups = a.findViewById(R.id.spinner_group);
        // Three entries: an all-servers entry at 0 followed by the groups; group 2 has one server,
        // and the all entry shows three.
        assertEquals(3, groups.getAdapter().getCount());
        assertEquals("全部", groups.getAdapter().getItem(0).toString());
        assertEquals("本机二区", groups.getAdapter().getItem(2).toString());
        groups.setSelection(2);
        idle(10);
        RecyclerView rv = a.findViewById(R.id.ls_servers_list_light);
        assertEquals(1, rv.getAdapter().getItemCount());
        groups.setSelection(0);
        idle(10);
        assertEquals(3, rv.getAdapter().getItemCount());

        // 02 matches only one line. Picking it stores its fields, with the certificate's
        // placeholders already replaced by host and port.
        a = pickLine("02");
        assertTrue(a.isFinishing());
        PrefStore line = new PrefStore(ctx, "line_info");
        assertEquals("一区 02 账号线路", line.getString("serverTitle"));
        assertEquals(1, line.getInt("isRadius"));
        assertTrue(line.getString("certContent").contains("remote localhost " + line.getString("ovpnPort")));
    }

    @Test
    public void connectReachesConnectedThenDisconnectDeregisters() throws Exception {
        // Port 0 lets the system choose a port; the chosen port goes to the account service, which
        // returns it in its server records.
        System.setProperty("vpn.standin.port", String.valueOf(VpnServerStandIn.start(0)));
        MockWebServer ipLookup = new MockWebServer();
        // The body holds a script assignment with a cip field, the form that the screen's
        // public-IP lookup receives.
        ipLookup.enqueue(new MockResponse().setBody("var returnCitySN = {\"cip\": \"127.0.0.1\"};"));
        System.setProperty("publicip.url", ipLookup.url("/cityjson").toString());
        signIn("erin");
        pickLine("一区 01");
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Any bindService for OpenVPNService now receives this service's binder, so the screen and
        // the service talk in-process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, OpenVPNService.class), service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        ActivityController<XinhuoActivity> screen = Robolectric.buildActivity(XinhuoActivity.class).setup();
        XinhuoActivity x = screen.get();
        assertEquals("一区 01 共享线路", ((TextView) x.findViewById(R.id.Text_Server)).getText().toString());
        assertEquals("加速账号： erin", x.usernameView.getText().toString());
        click(x, R.id.btn_connection);
        Intent launch = shadowOf(x).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        String uuid = launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID");
        // The stored profile uses the account name from the line's auth record, not the app
        // account erin.
        assertEquals("share1-a", ProfileManager.getProfile(ctx, uuid).username);
        assertEquals(1, AccountService.checkIsMax(AppGlobals.id)); // session registered: at the trial's limit
        assertTrue(new PrefStore(ctx, "xinhuo_values").get("online_info").contains("\"Status\":1"));

        LaunchVPN l = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        // LaunchVPN asks for VPN permission through an activity result; RESULT_OK answers as if
        // the person granted it.
        shadowOf(l).receiveResult(shadowOf(l).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent start; // the VPN permission was granted: the profile is started in the service
        // Started-service intents without the profile extra are skipped until the profile start
        // appears.
        do start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!start.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        service.onStartCommand(start, 0, 1);
        long deadline = System.currentTimeMillis() + 30000;
        // The tunnel runs on real threads and sockets, so this polls on the wall clock for up to
        // 30 s, idling the looper each round to deliver status updates; a traffic line starting
        // with ↓ marks a live connection.
        while (!x.ipView.getText().toString().startsWith("↓") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("断 开", x.connectButton.getText().toString());
        assertTrue(x.ipView.getText().toString().startsWith("↓"));
        assertTrue(AppGlobals.vpnConnected);

        click(x, R.id.btn_connection);
        // The 2100 ms cover the delayed work after disconnect that deregisters the session and
        // ends the refresh.
        idle(2100);
        assertFalse(AppGlobals.vpnConnected);
        assertEquals(0, AccountService.checkIsMax(AppGlobals.id)); // deregistered
        assertFalse(x.refreshing);
        assertEquals(1, ipLookup.getRequestCount());

        // Leaving while connected removes the profile that connect stored, and the screen stops listening.
        ipLookup.enqueue(new MockResponse().setBody("var returnCitySN = {\"cip\": \"127.0.0.1\"};"));
        click(x, R.id.btn_connection);
        String second = shadowOf(x).getNextStartedActivity().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID");
        VpnStatusHub.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED); // as the service reports
        idle(10);
        assertTrue(AppGlobals.vpnConnected);
        screen.pause().stop().destroy();
        idle(2100);
        assertNull(ProfileManager.getProfile(ctx, second));
        VpnStatusHub.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        idle(10);
        assertFalse(AppGlobals.vpnConnected);
        ipLookup.shutdown();
    }

    @Test
    public void expiredAccountGetsNoVpn() throws Exception {
        signIn("frank");
        File f = new File(System.getProperty("account.standin.dir"), "accounts.json");
        // Rewrites every stored expire number to 1000; the test then expects the expired-account
        // toast.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replaceAll("\"expire\":\\d+", "\"expire\":1000"));
        pickLine("一区 01");
        XinhuoActivity x = Robolectric.buildActivity(XinhuoActivity.class).setup().get();
        // Clears the activities started during setup, so the check below sees only what the click
        // started.
        shadowOf(x).clearNextStartedActivities();
        click(x, R.id.btn_connection);
        assertEquals("您的账号已超期，请续费后使用.", toast());
        assertNull(shadowOf(x).getNextStartedActivity());
        // No session record is stored when the expiry check refuses the connection.
        assertEquals("", new PrefStore(ctx, "xinhuo_values").get("online_info"));
    }

    @Test
    public void accountScreenRowsAutoLoginAndPay() {
        signIn("gina");
        UsageActivity u = Robolectric.buildActivity(UsageActivity.class).setup().get();
        assertEquals("gina", u.username.getText().toString());
        assertEquals("体验会员", u.userType.getText().toString());
        assertEquals(View.GONE, u.userExpire.getVisibility());
        Switch auto = u.findViewById(R.id.switch_usage_autologin);
        auto.setChecked(true);
        // Toggling the switch writes isautologin at once.
        assertEquals(1, new PrefStore(ctx, "xinhuo_values").getInt("isautologin"));

        // Changing usertype in AppGlobals alone is enough, because the screen reads the globals
        // when it is created.
        AppGlobals.usertype = 1;
        u = Robolectric.buildActivity(UsageActivity.class).setup().get();
        assertEquals("正式会员", u.userType.getText().toString());
        assertEquals(View.VISIBLE, u.userExpire.getVisibility());
        assertEquals(AppGlobals.expire, u.userExpire.getText().toString());
        assertTrue(((Switch) u.findViewById(R.id.switch_usage_autologin)).isChecked());

        u.payButton.performClick();
        Intent pay = shadowOf(u).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The URL starts from the pay.standin.url base set in setUp and carries the account's id
        // and name.
        assertTrue(pay.getStringExtra("url").startsWith("http://127.0.0.1:9/pay?userid=" + AppGlobals.id + "&username=gina"));
        u.privacyPolicyLayout.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(u).getNextStartedActivity().getAction());
    }

    @Test
    public void payPageLoadsUrlThroughInterceptorAndRejectsEmptyUrl() {
        String url = "http://127.0.0.1:9/pay?userid=1";
        PayActivity p = Robolectric.buildActivity(PayActivity.class,
                new Intent(ctx, PayActivity.class).putExtra("url", url)).setup().get();
        WebView web = p.findViewById(R.id.c131_webkit);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // true means the client handled the URL itself by loading it into the WebView.
        assertTrue(p.new PayWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/next"));
        assertEquals("http://127.0.0.1:9/next", shadowOf(web).getLastLoadedUrl());
        // With a paid result set, the next intercepted URL ends with that result page loaded once
        // the posted work runs.
        PayTask.setPaidResultForTest("http://127.0.0.1:9/done");
        p.new PayWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/again");
        idle(10);
        assertEquals("http://127.0.0.1:9/done", shadowOf(web).getLastLoadedUrl());

        p = Robolectric.buildActivity(PayActivity.class,
                new Intent(ctx, PayActivity.class).putExtra("url", "")).setup().get();
        // An empty url opens a dialog instead of loading anything; its positive button finishes
        // the screen.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("地址不能为空", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(p.isFinishing());
    }
}
