/*
 * Main screen of a VPN accelerator client. It shows the logged-in account and the selected line,
 * and starts or stops an OpenVPN tunnel from the connect button. A start runs native checks for
 * membership expiry and online-session limits, registers the session (a Radius connect, or a
 * per-line auth request plus session registration), then parses the line's stored config into a
 * VpnProfile and launches it through LaunchVPN. VpnStatusHub callbacks drive the buttons, the
 * timer, the status text and AppGlobals.vpnConnected. The connect and disconnect paths share
 * sessionId, phase and authId, and persist them as online_info so that a later start can find and
 * clean a session left open.
 */
package de.blinkt.openvpn.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

import de.blinkt.openvpn.VpnProfile;

import core.ByteCountListener;
import core.StateListener;
import core.VpnStatusHub;

import s6.AppGlobals;

import vpn.IVpnService;
import vpn.OnlineSession;

import w6.PrefStore;

/**
 * Receives connection state and traffic counters through the two listener interfaces. The native
 * methods at the end do the server-side bookkeeping, and their integer return codes decide each
 * branch here.
 */
public class XinhuoActivity extends BaseActivity
        implements StateListener, ByteCountListener {

    static {
        // Runs once, when the class is initialised; every native method declared below needs this
        // library to be loaded before it can be called.
        System.loadLibrary("util");
    }

    /**
     * Lets the UI tell a broken or failed connection apart from an ordinary disconnect. The code
     * here assigns INIT on each start, EXCEPTION_CONNECTED on an unknown level, and
     * EXCEPTION_DISCONNECTED when a disconnect follows an exception state.
     */
    public enum VpnState {
        INIT,
        CONNECTING,
        CONNECTED,
        EXCEPTION_CONNECTED,
        EXCEPTION_DISCONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    // UI
    public TextView homeIcon, serversIcon; // 顶部Tab
    public TextView usernameView, usertypeView, expireView;
    public TextView serverNameView, statusView;
    public TextView ipView;
    public Button connectButton, changeIpButton;
    public LinearLayout userInfoBar;
    public LinearLayout serverInfoBar;
    public GridLayout gridLayout;
    // 运行参数及状态
    public boolean pending = false;
    /**
     * Set on each resume by loadServerInfo. While it is false, both buttons open the server list
     * instead of acting.
     */
    public boolean serverReady = false;
    /**
     * True only between a successful nonRadiusConnect and the next nonRadiusDisconnect, so Radius
     * lines never start the refresh loop.
     */
    public boolean refreshing = false;
    public Chronometer myChronometer; // 加速时间显示控件
    /**
     * Saved as "Status" in online_info. It is set to 1 when registering a connection and reset to
     * 0 once the session is deregistered, or in onDestroy.
     */
    public int phase = 0;            // 连接阶段 0-断开 1-连接
    public CountDownTimer countdownTimer;
    /**
     * Stored as whole seconds since the epoch, taken from the millisecond clock divided by 1000
     * and then narrowed to an int.
     */
    public int connectTime = 0;      // 最近一次断开连接的时间(秒)
    // 服务器线路配置信息
    public String serverHost = "NULL", serverTitle = "";
    public String protocol = "", ovpnPort = "";
    /**
     * certKeyPwd is applied only when the parsed profile asks for a key password.
     */
    public String certContent = "", certKeyPwd = "";
    /**
     * Filled by requestAuth for non-Radius lines; Radius lines use the login credentials instead.
     */
    public String username = "", password = "";
    public String byteCountLine = "";
    // 会话跟踪及请求认证相关内容
    public String sessionId = "";
    public int certId = 0, serverId = 0;
    /**
     * isRadius comes from the stored line. A value of -1 selects the auth request and manual
     * session registration, 1 selects the Radius calls, and any other value skips both. authId is
     * -1 until requestAuth succeeds.
     */
    public int serverStatus = 0, isRadius = -1, shareGroupId = -1, authId = -1;
    // Settings
    public PrefStore bossPrefs = null;
    public PrefStore linePrefs = null;
    public VpnState vpnState;
    public VpnProfile profile;
    /**
     * Stays null until the bound service connects and again after it disconnects, so stopService
     * checks it before use.
     */
    public IVpnService vpnService;
    public OnlineSession session = new OnlineSession();
    public OpenVPNService localService = new OpenVPNService();

    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnService = IVpnService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };

    /**
     * Created while the activity is constructed, which happens on the main thread, so refreshTask
     * and its native UpdateActive call run there.
     */
    public Handler handler = new Handler();
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 30 s while refreshing is true. nonRadiusDisconnect clears the flag
            // and removes the run already queued.
            UpdateActive(sessionId);
            if (refreshing) {
                handler.postDelayed(this, 30000);
            }
        }
    };

    // 成功返回 true; 如果异常返回 false
    private boolean tryFreeAuth() {
        // A Radius line returns true without a native call. Otherwise FreeAuth releases authId and
        // its return code is ignored, so false means only that an exception was thrown.
        try {
            if (isRadius != -1) {
                return true; // Radius线路无认证过程
            } else {
                FreeAuth(authId);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For non-Radius lines, ReqAuth returns JSON with id, username and passwd, which are stored
     * here. An empty reply returns false. A parse error or missing key is swallowed and also
     * returns false, but any fields already assigned stay changed; a reply without passwd, for
     * example, still updates authId and username.
     */
    private boolean requestAuth() {
        boolean _ret = false;
        try {
            if (isRadius != -1) {
                _ret = true;  //Radius线路无认证过程
            } else {
                String _userInfo = ReqAuth(shareGroupId);

                if (_userInfo.isEmpty()) return false;
                JSONObject authJson = new JSONObject(_userInfo);
                authId = authJson.getInt("id");
                username = authJson.getString("username");
                password = authJson.getString("passwd");
                _ret = true;
            }
        } catch (Exception e) {
        }
        return _ret;
    }

    /**
     * Shows a notice for each known error code and returns the code unchanged. The value -99999
     * comes back only if showing the notice throws. An exception from TryCountNotify itself is
     * thrown before the try block and reaches the caller.
     */
    private int checkCountNotify() {
        int _count = TryCountNotify(AppGlobals.tryCountId);
        try { //-1 超过次数 -3 超时 -4 / -65535 无效数据
            if (_count == -1) {
                showNotice(this, "今日已使用超过三次. ");
            } else if (_count == -3) {
                showNotice(this, "口令超时, 稍后再试.");
            } else if (_count == -4 || _count == -65535) {
                showNotice(this, "无效数据, 稍后再试.");
            }
            return _count;
        } catch (Exception e) {
            showNotice(this, "数据异常, 无法解析.");
        }
        return -99999;
    }

    private ProfileManager getVpnManager() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Returns 0 when no online_info exists, and startOrStopVpn starts only on 0. A stored nonzero
     * Status means an earlier session was never deregistered, so the native call gets the stored
     * AuthID and SessionID to clean it up; the connect and disconnect paths fill AuthID with
     * AppGlobals.id. A missing key or bad JSON gives -1, which the caller reports as the account
     * being in use.
     */
    private int checkOnlineStatus() {
        try {
            String onlineInfo = bossPrefs.get("online_info");
            if (onlineInfo == null || onlineInfo.isEmpty()) return 0;//无记录

            JSONObject onlineInfoJson = new JSONObject(onlineInfo);
            int _status = onlineInfoJson.getInt("Status");
            int _oldUserId = onlineInfoJson.getInt("AuthID");
            if (_status != 0) { //有连接, 清理一下
                return CleanAndCheckIsMax(_oldUserId, onlineInfoJson.getString("SessionID"));
            } else {
                return CheckIsMax(AppGlobals.id);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Calls the native connect only when isRadius is exactly 1 and ignores its return code, so any
     * return from this method is true.
     */
    private boolean radiusConnect() {
        if (isRadius != 1) return true;
        RadiusConnect(AppGlobals.username, serverId);
        return true;
    }

    /**
     * Same guard as radiusConnect; the native result is ignored.
     */
    private boolean radiusDisconnect() {
        if (isRadius != 1) return true;
        RadiusDisConnect(AppGlobals.username);
        return true;
    }

    /**
     * Stops the refresh loop first, so UpdateActive is not called for a session that is being
     * removed. The record is saved with the current phase before the native call, so a failed
     * deregistration leaves Status 1 and the next start cleans it up. Phase 0 is saved only after
     * the call returns 0.
     */
    private boolean nonRadiusDisconnect() {
        try { //非Radius加速服务需要手动断开用户连接, Radius不需要
            if (isRadius != -1) return true;
            refreshing = false;
            handler.removeCallbacks(refreshTask);
            saveOnlineInfo(sessionId, AppGlobals.id, phase);
            // 成功:   MRS_OK = 0
            int _ret = NonRadiusDisConnect(sessionId);
            if (_ret != 0) return false;
            phase = 0;
            saveOnlineInfo(sessionId, AppGlobals.id, phase);
            connectTime = Integer.valueOf(String.valueOf(new Date().getTime() / 1000));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves phase 1 before the native registration, so a failure or crash leaves a record that
     * checkOnlineStatus will clean on the next start. On failure it returns false with that record
     * left in place, and the caller aborts the start.
     */
    private boolean nonRadiusConnect() {
        try { //非Radius加速服务需要手动登记用户连接, Radius不需要
            if (isRadius != -1) return true;
            phase = 1;
            saveOnlineInfo(sessionId, AppGlobals.id, phase);
            // The lookup runs on its own thread, since a network call on the UI thread is refused.
            String[] _ip = {"0.0.0.0"};
            Thread lookup = new Thread(() -> _ip[0] = fetchPublicIp());
            lookup.start();
            lookup.join();
            // 成功:   MRS_OK = 0
            int _ret = NonRadiusConnect(sessionId, AppGlobals.id, AppGlobals.username, serverId, serverHost, _ip[0], authId);
            if (_ret != 0) return false;
            refreshing = true;
            // The first UpdateActive call happens 30 s after registration, and refreshTask then
            // reschedules itself.
            handler.postDelayed(refreshTask, 30000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Taps are ignored before login. Without a ready line, either button opens the server list.
     * Change IP relaunches LaunchVPN with the last connected profile key, and updateState shows
     * that button only while the tunnel is connected.
     */
    public void OnEvent_Button(View view) {
        Intent intent;
        if (view == connectButton ) {
            if (!AppGlobals.loggedIn) return;// 未登录时不处理
            if (!serverReady) {
                openServerList();
            } else {
                // 连接或断开VPN
                startOrStopVpn(profile);
            }
        } else if (view == changeIpButton) {
            if (!AppGlobals.loggedIn) return;// 未登录时不处理
            if (!serverReady) {
                openServerList();
            } else {
                intent = new Intent(this, LaunchVPN.class);
                intent.putExtra(LaunchVPN.EXTRA_KEY, VpnStatusHub.getLastConnectedVpn());
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
            }
        }
    }

    /**
     * The user bar opens usage details only after login; the server bar always goes through
     * openServerList, which does its own login check.
     */
    public void OnEvent_ToolBar(View view) {
        Intent intent;
        if (view == serverInfoBar) {
            openServerList();
        } else if (view == userInfoBar) {
            if (AppGlobals.loggedIn) {
                intent = new Intent(this, UsageActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right); // 添加动画
            } else {
                showToast("请登录后尝试");
            }
        }
    }

    /**
     * Left empty, so the back key never closes this screen.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xinhuo);

        // Without a login the screen hands over to the login page and finishes before any view or
        // pref store is set up. onDestroy still runs afterwards and must cope with those null
        // fields.
        if (!AppGlobals.loggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // 顶部Tab
        homeIcon = findViewById(R.id.iv_home);
        serversIcon = findViewById(R.id.iv_servers);
        usernameView = findViewById(R.id.tv_username);
        usertypeView = findViewById(R.id.tv_usertype);
        expireView = findViewById(R.id.tv_user_expire);
        serverNameView = findViewById(R.id.Text_Server);
        myChronometer = findViewById(R.id.Text_Timer);
        ipView = findViewById(R.id.Text_IP_Address);

        // 用户信息栏
        userInfoBar = findViewById(R.id.toolbar_userinfo);
        userInfoBar.setOnClickListener(this::OnEvent_ToolBar);
        // 连接按钮
        connectButton = findViewById(R.id.btn_connection);
        connectButton.setOnClickListener(this::OnEvent_Button);
        // 更换IP按钮
        changeIpButton = findViewById(R.id.btn_change_ip);
        changeIpButton.setOnClickListener(this::OnEvent_Button);
        // 服务器信息
        serverInfoBar = findViewById(R.id.toolbar_serverinfo);
        serverInfoBar.setOnClickListener(this::OnEvent_ToolBar);

        // Created only once per instance, because later resumes read linePrefs through
        // loadServerInfo.
        if(bossPrefs == null) {
            bossPrefs = new PrefStore(this, "xinhuo_values");
            linePrefs = new PrefStore(this, "line_info");
        }
        int autoLoginFlag = bossPrefs.getInt("isautologin");
        if (!AppGlobals.loggedIn && autoLoginFlag == 1) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // profile is the one built by startVpn. phase is cleared first, so the record written by
        // the delayed deregistration already holds Status 0. The profile is then removed from the
        // ProfileManager.
        if (AppGlobals.vpnConnected) { // 标记着在加速过程中, 退出应用
            phase = 0;
            startOrStopVpn(profile);
            getVpnManager().removeProfile(this, profile);
            AppGlobals.vpnConnected = false;
        }
        VpnStatusHub.removeStateListener(this);
        VpnStatusHub.removeByteCountListener(this);
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) { // never bound: finished in onCreate, before onResume
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Binding happens on every resume; onDestroy unbinds and removes the listeners. vpnService
        // is filled in asynchronously by serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); //启动绑定服务
        VpnStatusHub.addStateListener(this);
        VpnStatusHub.addByteCountListener(this);

        // The line is read again on each resume, so a line chosen in ServerActivity takes effect
        // on return here.
        if (AppGlobals.loggedIn) {
            try {
                usernameView.setText("加速账号： " + AppGlobals.username);
                if (AppGlobals.usertype == 1) {
                    usertypeView.setText("业务类型： " + AppGlobals.userbusiness);
                    expireView.setText("有效期至： " + AppGlobals.expire);
                } else {
                    usertypeView.setText("类型： " + "体验会员");
                }
                serverReady = loadServerInfo();
                if (serverReady) {
                    serverNameView.setText(serverTitle);
                }
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Copies every stored line field into this activity, including isRadius and shareGroupId,
     * which pick the auth path at the next start. The line counts as ready only when its id is
     * positive and its host is not empty; returns false until onCreate has created the stores.
     */
    public boolean loadServerInfo() {
        if (linePrefs == null) return false;
        serverId     = linePrefs.getInt("id");
        serverHost   = linePrefs.getString("serverHost");
        serverTitle  = linePrefs.getString("serverTitle");
        serverStatus = linePrefs.getInt("status");

        protocol   = linePrefs.getString("protocol");
        ovpnPort   = linePrefs.getString("ovpnPort");
        isRadius   = linePrefs.getInt("isRadius");
        certId     = linePrefs.getInt("certId");
        certKeyPwd = linePrefs.getString("certKeyPwd");
        certContent   = linePrefs.getString("certContent");
        shareGroupId = linePrefs.getInt("shareGroupId");
        return ( serverId > 0 && !serverHost.isEmpty() );
    }

    public void openServerList() {
        if (AppGlobals.loggedIn) {
            Intent intent = new Intent(this, ServerActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left); // 添加动画
        } else {
            showToast("请登录后尝试");
        }
    }

    /**
     * The URL can be overridden through the publicip.url system property. The reply is cut from
     * its first opening brace to its first closing brace and read as JSON for cip, so a reply with
     * no brace or with nested objects throws and falls back to 0.0.0.0. A reply other than 200
     * also returns 0.0.0.0.
     */
    public String fetchPublicIp() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty("publicip.url", "http://pv.sohu.com/cityjson?ie=utf-8"));//搜狐 获取公网IP地址
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                connection.disconnect();
                String jsons = sb.substring(sb.indexOf("{"), sb.indexOf("}") + 1);
                JSONObject ipJson = new JSONObject(jsons);
                return ipJson.getString("cip");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes the reader's stream on a read error or a non-OK reply.
            if (connection != null) connection.disconnect();
        }
        return "0.0.0.0";
    }

    /**
     * Compares AppGlobals.expire, parsed in the device time zone, with the current time. An expiry
     * string that does not parse counts as not expired.
     */
    public boolean isExpired() {
        boolean _ret = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date start = format.parse(AppGlobals.expire);
            if (new Date().getTime() > start.getTime()) {
                _ret = true;
            }
        } catch (ParseException e) {
        }
        return _ret;
    }

    /**
     * The profile is marked disconnected even when no service is bound; in that case the stop
     * request is skipped.
     */
    public void stopService() {
        ProfileManager.markDisconnected(this);
        // 如果有服务, 用服务结束它
        if (vpnService != null) {
            try {
                vpnService.stopVpn(false);
            } catch (RemoteException e) {
                VpnStatusHub.logException(e);
            }
        }
    }

    public void onStatusMessage(String displayString) {
    }

    /**
     * Runs on the UI thread. It formats total in, halved in delta, total out and halved out delta
     * into the status line, and always caches the result so that LEVEL_CONNECTED can show it at
     * once. The counters are shown only while connected; otherwise the text depends on the
     * exception state.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        runOnUiThread(() -> {
            byteCountLine = String.format(getString(R.string.statusline_bytecount), OpenVPNService.humanReadableByteCount(in, false, getResources()), OpenVPNService.humanReadableByteCount(diffIn / 2, true, getResources()), OpenVPNService.humanReadableByteCount(out, false, getResources()), OpenVPNService.humanReadableByteCount(diffOut / 2, true, getResources()));
            if (AppGlobals.vpnConnected) {
                ipView.setText(byteCountLine);
            } else {
                if (vpnState == VpnState.EXCEPTION_CONNECTED) {
                    ipView.setText("网络异常, 正尝试连接");
                } else if (vpnState == VpnState.EXCEPTION_DISCONNECTED) {
                    ipView.setText("连接失败，请更换节点重新连接");
                }
            }
        });
    }

    /**
     * The last status message is shown first and then overwritten by each level branch. The
     * connecting levels reset the hidden timer, and CONNECTED starts it. A config failure
     * deregisters the session. A plain disconnect after an exception state becomes
     * EXCEPTION_DISCONNECTED, so later byte-count updates keep showing the failure text.
     */
    @Override
    public void updateState(String _action, String ignored, int resId, ConnectionStatus level, Intent intent) {
        runOnUiThread(() -> {
            String _ip = VpnStatusHub.getLastStatusMessage(this);
            ipView.setText(_ip);
            if (level == ConnectionStatus.LEVEL_START || level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                //重置计时器
                myChronometer.setVisibility(View.INVISIBLE);
                myChronometer.setBase(SystemClock.elapsedRealtime());
                connectButton.setText("中止加速");
                AppGlobals.vpnConnected = false;
            } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
                AppGlobals.vpnConnected = true;
                connectButton.setText("断 开");
                changeIpButton.setVisibility(View.VISIBLE);
                ipView.setText(byteCountLine);//正常加速中显示当前流量
                myChronometer.setVisibility(View.VISIBLE);
                myChronometer.start(); // 启动计时
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED || level == ConnectionStatus.LEVEL_CONFIG_FAILED) {
                AppGlobals.vpnConnected = false;
                changeIpButton.setVisibility(View.INVISIBLE);
                connectButton.setText("开始加速");
                if (level == ConnectionStatus.LEVEL_CONFIG_FAILED) {
                    radiusDisconnect();
                    nonRadiusDisconnect();
                    ipView.setText("参数错误, 无法连接");
                } else if (vpnState == VpnState.EXCEPTION_CONNECTED || vpnState == VpnState.EXCEPTION_DISCONNECTED) {
                    vpnState = VpnState.EXCEPTION_DISCONNECTED;
                    ipView.setText("连接失败，请更换节点重新连接");
                } else {
                    ipView.setText("未连接");
                }
                myChronometer.setVisibility(View.INVISIBLE);
                myChronometer.setBase(SystemClock.elapsedRealtime());
            } else if (level == ConnectionStatus.UNKNOWN_LEVEL) {
                AppGlobals.vpnConnected = false;
                vpnState = VpnState.EXCEPTION_CONNECTED;
                // On a PAUSE action, startOrStopVpn stops the tunnel if VpnStatusHub still reports
                // it active; otherwise it attempts a fresh start.
                if (_action.equals("PAUSE")) {
                    ipView.setText("连接失败，请更换节点重新连接");
                    startOrStopVpn(profile);
                } else {
                    myChronometer.setVisibility(View.INVISIBLE);
                    myChronometer.setBase(SystemClock.elapsedRealtime());
                }
            }
        });
    }

    /**
     * 标记用户连接状态
     */
    private void saveOnlineInfo(String _session, int _authId, int _status) {
        try {
            JSONObject _online_info = new JSONObject();
            _online_info.put("SessionID", _session);
            _online_info.put("AuthID", _authId);
            _online_info.put("Status", _status); //0 断开 1 连接
            _online_info.put("LastTime", new Date());
            bossPrefs.put("online_info", _online_info.toString());
            bossPrefs.save(); // save
        } catch (Exception e) { //数据异常, 不保存在线状态信息
        }
    }

    /**
     * The profile passed in is not read; a new profile is built from certContent on each start. A
     * parse error is thrown to startOrStopVpn, which then undoes the registration.
     */
    private void startVpn(VpnProfile startProfile) throws Exception, IOException {
        // certContent holds the whole connection config, not just a certificate, and is parsed
        // into a fresh profile.
        //线路的完整配置内容
        ByteArrayInputStream src = new ByteArrayInputStream(certContent.getBytes(Charset.forName("UTF-8")));
        BufferedReader reader = new BufferedReader(new InputStreamReader(src));

        ConfigParser cp = new ConfigParser();
        cp.parseConfig(reader);
        VpnProfile vp = cp.convertProfile();
        vp.imported = true;
        vp.deviceModel = Build.MODEL;

        // The isRadius check must match the one used in requestAuth, because only that path fills
        // username and password.
        if (isRadius == -1) { //使用服务器分配的认证账号
            vp.username = username;
            vp.password = password;
        } else {                 //使用登录账号
            vp.username = AppGlobals.username;
            vp.password = AppGlobals.passwd;
        }

        if (vp.requiresKeyPassword()) {
            vp.keyPassword = certKeyPwd;
        }

        // The retry settings are strings, as the profile stores them.
        vp.connectRetry = "3";
        vp.connectRetryMax = "5";

        // The profile is saved before LaunchVPN starts, since the launch finds it by UUID. profile
        // keeps a reference for the stop path and for onDestroy.
        getVpnManager().addProfile(vp);
        getVpnManager().saveProfiles(this);
        getVpnManager().saveProfile(this, vp);
        profile = vp;
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, vp.getUuid().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * While active, this stops the service and runs both deregistrations 2 s later on the main
     * thread. To start, membership status 1 means expired, 0 means valid and anything else means
     * an error; an offline check, Radius connect, auth request, new session id and registration
     * then come before startVpn. Any exception on that path undoes both registrations.
     */
    private void startOrStopVpn(VpnProfile inputVpnProfile) {
        if (VpnStatusHub.isVpnActive()) {
            stopService();
            // 延迟2s后注销用户连接
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    radiusDisconnect();
                    nonRadiusDisconnect();
                }
            }, 2000);
            AppGlobals.vpnConnected = false;
        } else {  //启动
            try {
                int _status = CheckVpnIsExpire(AppGlobals.id);//会员检查
                // The expiry date is fetched and shown again before the status is acted on, so it
                // shows the current value even when the account has expired.
                AppGlobals.expire = GetExpireTime(); // 刷新有效期
                expireView.setText("有效期至： " + AppGlobals.expire);

                if (_status == 1) {
                    showToast("您的账号已超期，请续费后使用.");
                } else if (_status == 0) {
                    if (checkOnlineStatus() == 0) { //为0不在线, 不为0在线或异常
                        radiusConnect();
                        if (requestAuth()) { //请求线路认证信息
                            // The new id must be set before nonRadiusConnect, which saves and
                            // registers it.
                            this.sessionId = UUID.randomUUID().toString();
                            if (!nonRadiusConnect()) { //登记失败, 不启动
                                showToast("请求加速异常, 请稍候再试..");
                                return;
                            }
                            vpnState = VpnState.INIT;
                            startVpn(profile);// 启动VPN加速服务
                        } else {
                            showToast("线路临时不可用，请更换其他线路");
                        }
                    } else {
                        showToast("当前账号连接正在使用");
                    }
                } else {
                    showToast("请求加速异常, 请稍候再试..");
                }
            } catch (Exception e) {
                Log.d("startOrStopVPN >", String.valueOf(e.getMessage()));
                showToast("请求加速异常, 请稍候再试..");
                radiusDisconnect();
                nonRadiusDisconnect();
            }
        }
    }

    /**
     * The return codes are read as follows: a session call returns 0 on success, the membership
     * check returns 0 for valid and 1 for expired, and the try count returns -1, -3, -4 or -65535
     * for the errors reported in checkCountNotify.
     */
    public native int CheckIsMax(int _userId);
    public native int CheckVpnIsExpire(int _userId);
    public native int CleanAndCheckIsMax(int _prevId, String _sessionId);
    public native int FreeAuth(int _auth);
    public native String GetExpireTime();
    public native String GetIPInfo();
    public native String GetUserInfo();
    public native int NonRadiusConnect(String _session, int _authId, String _user, int _serverId, String _host, String _ip, int _userId);
    public native int NonRadiusDisConnect(String _session);
    public native int RadiusConnect(String _username, int _serverId);
    public native int RadiusDisConnect(String _username);
    public native String ReqAuth(int _shareGroupId);
    public native int TryCountNotify(int _userId);
    public native int UpdateActive(String _session);
}
