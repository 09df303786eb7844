/*
 * Signs a user in through native calls and, on success, opens XinhuoActivity. onCreate binds the
 * views and restores the saved name, password and flags through loadSavedLogin. It then clicks the
 * login button itself when the auto-login flag is 1. onClick checks the input, stores the checkbox
 * flags, shows the loading views and calls startLogin, whose worker thread may close a previous
 * session and then calls Userlogin. A successful response goes through applyLoginResult, which
 * fills AppGlobals, writes the user record and, when a line certificate is selected, copies that
 * certificate's key password into the line_info store.
 */
package de.blinkt.openvpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.blinkt.openvpn.R;

import s6.AppGlobals;

public class LoginActivity extends BaseActivity {
    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // onCreate uses them.
        System.loadLibrary("util");
    }
    /**
     * Returns one of the markers NETWORK_ERR, DATA_ERR or CODE_ERR, or else an encoded payload
     * that applyLoginResult decodes into a JSON object.
     */
    public native String Userlogin(String username, String password);
    /**
     * Returns an encoded JSON array of certificates that applyLoginResult decodes and searches by
     * id.
     */
    public native String GetCertList();
    /**
     * Called with the SessionID of the stored online record when the user name changes; its int
     * result is ignored.
     */
    public native int CleanDeadLink(String sessionId);

    public TextView topTipView;
    public TextView statusView;
    public EditText usernameInput;
    public EditText passwordInput;
    public CheckBox savePasswordCheckBox;
    public CheckBox autoLoginCheckBox;
    public Button loginButton;
    public Button registerButton;
    public LinearLayout loginFrame;

    /**
     * Read from the stored isautologin flag; a value of 1 makes onCreate start a login at once.
     */
    public int autoLogin = 0;
    /**
     * Read from the stored issavepwd flag; a value of 1 keeps the restored password in its field.
     */
    public int savePassword = 0;

    /**
     * Holds userinfo, online_info and the two flags. It is created in onCreate, so loadSavedLogin,
     * startLogin and applyLoginResult all need onCreate to have run first.
     */
    public w6.PrefStore prefs = null;
    /**
     * Holds certId, which selects a certificate, and certKeyPwd, which receives that certificate's
     * key password.
     */
    public w6.PrefStore lineInfo = null;

    /**
     * Created while the activity is constructed on the main thread, so the callback posted in
     * startLogin runs there.
     */
    public Handler handler = new Handler();

    private void startLogin() throws Exception, JSONException {
        // The task starts on a worker thread after 500 ms, so the loading view is shown first. The
        // native calls run on that thread, and each view update goes back to the main thread.
        Runnable login = new Runnable() {

            @Override
            public void run() {
                runOnUiThread(() -> statusView.setText("正在加载数据..."));
                //如果切换了用户名, 先断开已经存在的链接
                if (!AppGlobals.username.equals(usernameInput.getText().toString())) {
                    String strJsonOnline = prefs.getString("online_info");
                    if (strJsonOnline != null && !strJsonOnline.isEmpty()) {
                        try {
                            JSONObject jsonOnline = new JSONObject(strJsonOnline);
                            // A Status of 0 is skipped; any other value hands its SessionID to
                            // CleanDeadLink. A missing key only shows a toast, and the login still
                            // goes ahead.
                            if (jsonOnline.getInt("Status") != 0) {
                                String strSessionId = jsonOnline.getString("SessionID");
                                CleanDeadLink(strSessionId);
                            }
                        } catch (JSONException e) {
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "数据解析错误", Toast.LENGTH_SHORT).show());
                        }
                    }
                }

                // The input fields are read on the worker thread, and this thread waits for the
                // native result before checking it.
                String response = Userlogin(usernameInput.getText().toString(), passwordInput.getText().toString());
                // Each error marker shows its own message, hides the loading view and brings back
                // the login frame. It then ends the task without touching loggedIn.
                if (response.equals("NETWORK_ERR")) {
                    runOnUiThread(() -> {
                        showMessage(LoginActivity.this,"请求网络/服务不可用");
                        findViewById(R.id.ll_welcome_loading).setVisibility(View.INVISIBLE);
                        findViewById(R.id.ll_login_frame).setVisibility(View.VISIBLE);
                    });
                    return;
                }
                if (response.equals("DATA_ERR")) {
                    runOnUiThread(() -> {
                        showMessage(LoginActivity.this,"请求异常");
                        findViewById(R.id.ll_welcome_loading).setVisibility(View.INVISIBLE);
                        findViewById(R.id.ll_login_frame).setVisibility(View.VISIBLE);
                    });
                    return;
                }

                if (response.equals("CODE_ERR")) {
                    runOnUiThread(() -> {
                        showMessage(LoginActivity.this,"账号/密码错误");
                        findViewById(R.id.ll_welcome_loading).setVisibility(View.INVISIBLE);
                        findViewById(R.id.ll_login_frame).setVisibility(View.VISIBLE);
                    });
                    return;
                }

                //数据解析处理
                try {
                    // A decode failure or a missing key shows its message, restores the login frame
                    // and stops here, so loggedIn stays unset.
                    onLoginResult(LoginActivity.this, response);
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        findViewById(R.id.ll_welcome_loading).setVisibility(View.INVISIBLE);
                        findViewById(R.id.ll_login_frame).setVisibility(View.VISIBLE);
                    });
                    return;
                }
                // This flag is set only after every field has parsed, and onClick starts no
                // further login once it is true.
                AppGlobals.loggedIn = true;
                //登陆成功
                runOnUiThread(() -> {
                    // Finishing before XinhuoActivity starts keeps the login screen off the back
                    // stack.
                    LoginActivity.this.finish();
                    Intent intent = new Intent(LoginActivity.this, XinhuoActivity.class);
                    startActivity(intent);
                });
            }
        };
        handler.postDelayed(() -> new Thread(login).start(), 500);
    }

    /**
     * Static bridge that the worker thread's Runnable calls, passing the activity explicitly.
     */
    public static void onLoginResult(LoginActivity self, String response) throws Exception {
        self.applyLoginResult(response);
    }

    /**
     * Runs on the worker thread. It decodes the response with w6.DataCodec.decode, parses it and
     * copies its fields into AppGlobals in order. A missing key throws and leaves the fields
     * before it already set.
     */
    private void applyLoginResult(String cipheredJsonData) throws Exception {
        String jsonData = w6.DataCodec.decode(cipheredJsonData);
        JSONObject userInfoJson = new JSONObject(jsonData);
        //AppGlobals重要的东西先写到内存里
        userInfoJson.put("passwd", passwordInput.getText());
        AppGlobals.username = userInfoJson.getString("username");
        AppGlobals.passwd = userInfoJson.getString("passwd");
        AppGlobals.id = userInfoJson.getInt("id");

        AppGlobals.guestId = userInfoJson.getInt("guestId");
        AppGlobals.usertype = userInfoJson.getInt("usertype");

        // businessId is used only for usertype 1 with a non-null value; every other case stores
        // -1. For example, usertype 0 gives -1 even when the key holds 5.
        if(AppGlobals.usertype == 1 && !userInfoJson.isNull("businessId"))
        {
            AppGlobals.businessId = userInfoJson.getInt("businessId");
        }
        else
        {
            AppGlobals.businessId = -1;
        }

        AppGlobals.userstate = userInfoJson.getInt("userstate");
        AppGlobals.expire = userInfoJson.getString("expire");

        AppGlobals.userbusiness = userInfoJson.getString("userbusiness");
        AppGlobals.level = userInfoJson.getInt("level");
        AppGlobals.levelName = userInfoJson.getString("levelName");

        AppGlobals.levelDiscount = userInfoJson.getDouble("levelDiscount");
        AppGlobals.maxconnect = userInfoJson.getInt("maxconnect");

        //保存到文件中
        if (!savePasswordCheckBox.isChecked()) {
            userInfoJson.remove("passwd");
        }
        prefs.putString("userinfo", userInfoJson.toString());
        //立即提交
        prefs.commit();

        //获取关联证书的加密密码
        int selectedCertId = lineInfo.getInt("certId");
        // A certId of 0 ends here, with no certificate lookup.
        if(selectedCertId == 0)
        {
            return;
        }
        // The list is searched for the entry whose id equals certId. A null certKeyPwd is stored
        // as an empty string, and no match leaves line_info unchanged.
        String strResponses = GetCertList();
        String certListData = w6.DataCodec.decode(strResponses);
        JSONArray certListJson = new JSONArray(certListData);
        for (int nIndex = 0; nIndex < certListJson.length(); ++nIndex) {
            JSONObject certJson = certListJson.getJSONObject(nIndex);
            int certId = certJson.getInt("id");
            if(selectedCertId != certId)
            {
                continue;
            }
            if(!certJson.isNull("certKeyPwd"))
            {
                lineInfo.setString("certKeyPwd",  certJson.getString("certKeyPwd"));
            }
            else
            {
                lineInfo.setString("certKeyPwd",  "");
            }
            lineInfo.commit();
            break;
        }
    }

    /**
     * Runs in onCreate before the auto-login check. A missing or empty userinfo leaves the fields
     * blank and autoLogin at 0, so no automatic login starts. A parse error reaches onCreate,
     * which only logs it.
     */
    private void loadSavedLogin() throws Exception {
        //之前登陆了，需要自动载入用户名和密码
        String strUserInfo = prefs.getString("userinfo");
        if (strUserInfo != null && !strUserInfo.isEmpty()) {
            JSONObject dataObj = new JSONObject(strUserInfo);
            AppGlobals.username = dataObj.getString("username");
            AppGlobals.passwd = dataObj.optString("passwd", "");
            usernameInput.setText(AppGlobals.username);
            passwordInput.setText(AppGlobals.passwd);
            //获取自动登陆标记
            autoLogin = prefs.getInt("isautologin");
            if (autoLogin == 1) {
                autoLoginCheckBox.setChecked(true);
            }
            else
            {
                autoLoginCheckBox.setChecked(false);
            }

            //获取保存密码标记
            savePassword = prefs.getInt("issavepwd");
            // The password field keeps its text only when issavepwd is 1; otherwise the field is
            // cleared, while AppGlobals.passwd keeps the stored value.
            if (savePassword == 1) {
                savePasswordCheckBox.setChecked(true);
            }
            else
            {
                savePasswordCheckBox.setChecked(false);
                //不保存密码的话, 清除密码框内容
                passwordInput.setText("");
            }
        }
    }

    /**
     * An empty name or password stops with a message before any state changes. Otherwise both
     * flags are committed before the loading views appear, so they persist even if the login later
     * fails.
     */
    public void onClick(View v) {
        if (v == loginButton) {
            //隐藏输入法
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            if (usernameInput.getText().toString().isEmpty()) {
                showMessage(this,"账号不能为空");
                return;
            }
            if (passwordInput.getText().toString().isEmpty()) {
                showMessage(this,"密码不能为空");
                return;
            }
            //检查状态，保存相应的状态到缓存文件中
            if (savePasswordCheckBox.isChecked()) {
                prefs.putInt("issavepwd", 1);
            } else {
                prefs.putInt("issavepwd", 0);
            }
            if (autoLoginCheckBox.isChecked()) {
                prefs.putInt("isautologin", 1);
            } else {
                prefs.putInt("isautologin", 0);
            }
            prefs.commit();
            //隐藏登陆窗体
            if(loginFrame != null) {
                loginFrame.setVisibility(View.INVISIBLE);
            }
            //显示加载窗口
            playViewAnimation(this, R.id.ll_welcome_loading,R.anim.slide_up_800, true);
            //隐藏输入法
            InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);

            playViewAnimation(this, R.id.ll_welcome_details,R.anim.slide_up_800, true);
            //判断是否正在载入数据，防止重复请求
            if (AppGlobals.loginPending == false && AppGlobals.loggedIn == false) {
                try {
                    startLogin();
                } catch (Exception e) {
                    showMessage(this,"功能异常, 请联系客服");
                    findViewById(R.id.ll_welcome_loading).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_login_frame).setVisibility(View.VISIBLE);
                }
            }
        } else if (v == registerButton) {
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载界面布局资源
        setContentView(R.layout.activity_login);

        //创建信呼数据缓存文件
        if (this.prefs == null) {
            this.prefs = new w6.PrefStore(getBaseContext(), "xinhuo_values");
        }
        //创建线路信息资源文件
        if (this.lineInfo == null) {
            this.lineInfo = new w6.PrefStore(this, "line_info");
        }

        //获取窗体控件
        topTipView = (TextView) findViewById(R.id.tv_toptip);
        statusView = (TextView) findViewById(R.id.tv_welcome_status);
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        savePasswordCheckBox = (CheckBox) findViewById(R.id.chk_savepwd);
        autoLoginCheckBox = (CheckBox) findViewById(R.id.chk_autologin);
        loginFrame = (LinearLayout) findViewById(R.id.ll_login_frame);
        loginFrame.setVisibility(View.VISIBLE);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this::onClick);
        registerButton = (Button) findViewById(R.id.register);
        registerButton.setOnClickListener(this::onClick);

        try {
            loadSavedLogin();
        }catch (Exception e){
            Log.d("LoadValue Exception", e.getMessage());
        }

        //如果开启了自动登陆
        if (autoLogin == 1) {
            loginButton.callOnClick();
        }
    }
}
