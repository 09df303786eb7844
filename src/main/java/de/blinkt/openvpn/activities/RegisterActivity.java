/*
 * Drives a sign-up screen that collects an account name, password, mobile number, an SMS code and
 * an image captcha, and passes them to native registration code. onCreate loads the layout, reads
 * an IP info string from native code, draws the first captcha and sends every button click to the
 * one onClick dispatcher. Sending an SMS needs a valid mobile number and a captcha answer that
 * exactly matches captchaCode; a native zero result then locks the button for sixty seconds.
 * Registering checks the fields in a fixed order and then calls submitRegistration, which runs the
 * native call after a delay and maps its result code to a message.
 */
package de.blinkt.openvpn.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import captcha.CaptchaGenerator;
import de.blinkt.openvpn.R;

public class RegisterActivity extends BaseActivity
{
    public CheckBox savePasswordCheckBox,autoLoginCheckBox;
    public Button sendSmsButton, registerButton;
    public TextView topTipText, welcomeStatus;
    public EditText usernameInput,passwordInput,confirmPasswordInput,mobileInput, smsCodeInput, imageCodeInput;
    /**
     * Created when the activity is constructed, so delayed registration work runs on the main
     * thread, where touching the views is allowed.
     */
    public Handler handler = new Handler();
    public LinearLayout registerFrame,goBackLayout;
    /**
     * captchaCode holds the answer for the captcha image on screen. It is replaced each time the
     * image is redrawn, and the SMS step compares the user's input against it.
     */
    public String ipInfo, captchaCode = null;
    public ImageView captchaImage;

    static {
        // The native methods below are resolved from this library, so it must load before any of
        // them is called.
        System.loadLibrary("util");
    }
    /**
     * Returns an int status code, which submitRegistration turns into a message: 0 means success
     * and -2, 20, 30 and 40 have their own texts.
     */
    public native int ClientRegister(String username, String password, String mobile, String smsCode, String ipInfo);

    public native String GetIPInfo();

    /**
     * Read right after SendSms, and shown to the user only when SendSms returned nonzero.
     */
    public native String GetSendSmsMessage();

    public native int SendSms(String mobile);

    /**
     * Returns true as soon as any char falls in a CJK ideograph, CJK symbol, general punctuation
     * or half/full-width block. For example, an em dash or a full-width 'Ａ' is rejected even
     * though neither is Chinese; an empty string returns false.
     */
    private boolean containsChinese(String dealString) {
        for (int i = 0; i < dealString.length(); i++) {
            Character.UnicodeBlock of = Character.UnicodeBlock.of(dealString.charAt(i));
            if (of == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || of == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || of == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || of == Character.UnicodeBlock.GENERAL_PUNCTUATION || of == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || of == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defers the work by 500 ms on the main-thread handler. The status text is set and the native
     * call is made within the same run.
     */
    private void submitRegistration() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    RegisterActivity.this.welcomeStatus.setText("正在注册, 请稍后...");
                    // Every field is trimmed before it is passed on; ipInfo is the value read in
                    // onCreate.
                    int result = RegisterActivity.this.ClientRegister(RegisterActivity.this.usernameInput.getText().toString().trim(), RegisterActivity.this.passwordInput.getText().toString().trim(), RegisterActivity.this.mobileInput.getText().toString().trim(), RegisterActivity.this.smsCodeInput.getText().toString().trim(), RegisterActivity.this.ipInfo);
                    if (result == 0) {
                        RegisterActivity.this.showMessage(RegisterActivity.this, "注册已完成，请登录后使用");
                        // On success both preference files are wiped, so no earlier stored values
                        // remain for the next login.
                        RegisterActivity.this.getSharedPreferences("xinhuo_values", Context.MODE_PRIVATE).edit().clear().commit();
                        RegisterActivity.this.getSharedPreferences("line_info", Context.MODE_PRIVATE).edit().clear().commit();
                        // The 1.5 s delay leaves the success message on screen before the activity
                        // finishes with the slide animation.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RegisterActivity.this.finish();
                                RegisterActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                            }
                        }, 1500);
                    } else if (result != 0) {
                        // Any code other than the four listed falls through to the generic failure
                        // message.
                        if (result == -2) {
                            RegisterActivity.this.showMessage(RegisterActivity.this, "账号已经存在, 请更换再试");
                        } else if (result == 20) {
                            RegisterActivity.this.showMessage(RegisterActivity.this, "短信验证码错误");
                        } else if (result == 30) {
                            RegisterActivity.this.showMessage(RegisterActivity.this, "验证码超时");
                        } else if (result == 40) {
                            RegisterActivity.this.showMessage(RegisterActivity.this, "超过验证次数");
                        } else {
                            RegisterActivity.this.showMessage(RegisterActivity.this, "注册失败，请稍后再试");
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while registering, including one from the native call,
                    // ends up here.
                    RegisterActivity.this.showMessage(RegisterActivity.this, "功能异常, 请联系客服");
                }
            }
        }, 500);
    }

    public boolean isValidMobile(String mobiles) throws PatternSyntaxException {
        // A mobile number must be 11 digits: a listed three-digit prefix, then eight more digits.
        // "13812345678" passes through 13[0-9], and "16612345678" passes through (166), while
        // "16512345678" fails.
        Matcher matcher = Pattern.compile("^((13[0-9])|(14[5,7,9])|(15[0-3,5-9])|(166)|(17[3,5,6,7,8])|(18[0-9])|(19[0-9]))\\d{8}$").matcher(mobiles);
        return matcher.matches();
    }

    public boolean isValidEmail(String email) {
        return !(email == null || "".equals(email)) && Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(email).matches();
    }

    public boolean isValidChinaMobile(String mobiles) {
        // 15[^4,\D] takes any digit after 15 except 4, so "15912345678" matches and "15412345678"
        // does not. 18[0,5-9] accepts 180 and 185–189 but not "18112345678".
        return Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$").matcher(mobiles).matches();
    }

    public boolean isValidMobilePrefix(String mobilePrefix) {
        // find() is used, but the ^…$ anchors make it behave like a full match. For example,
        // "15912345678" matches (159 plus 8 digits), and so does "13012345678".
        return Pattern.compile("^[1]([3][0-9]{1}|59|58|88|89)[0-9]{8}$").matcher(mobilePrefix).find();
    }

    /**
     * Dispatches on the identity of the clicked view, so each listener in onCreate must pass on
     * the same view object stored in a field.
     */
    private void onClick(View view) {
        if (view == this.goBackLayout) {
            setResult(RESULT_OK);
            finish();
        } else if (view == this.sendSmsButton) {
            // Only a PatternSyntaxException is caught here. It would come from the regex in
            // isValidMobile.
            try {
                if (mobileInput.getText().toString().trim().isEmpty()) {
                    showMessage(this, "手机号不能为空");
                } else if (!isValidMobile(mobileInput.getText().toString().trim())) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    showMessage(this, "手机号信息不正确.");
                } else if (imageCodeInput.getText().toString().isEmpty() || !imageCodeInput.getText().toString().equals(captchaCode)) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    showMessage(this, "图形验证码不正确.");
                } else {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // The untrimmed text is sent here, while validation above used the trimmed
                    // text.
                    int result = SendSms(mobileInput.getText().toString());

                    String msg = GetSendSmsMessage();
                    if (result != 0) {
                        showMessage(this, msg);
                    } else {
                        showTip("验证码发送成功");
                        this.sendSmsButton.setEnabled(false);
                        // Runs for 60000 ms with a tick every 1000 ms. Integer division gives the
                        // label, so 42500 ms left shows "42s"; the button is enabled again only in
                        // onFinish.
                        new CountDownTimer(60000, 1000) {

                            @Override public void onTick(long millisUntilFinished) {
                                sendSmsButton.setText((millisUntilFinished / 1000) + "s 后重发");
                            }

                            @Override
                            public void onFinish() {
                                sendSmsButton.setEnabled(true);
                            }
                        }.start();
                    }
                
                }
            } catch (PatternSyntaxException e) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                showMessage(this, "手机号信息不正确.");
            }
        } else if (view == this.captchaImage) {
            // The image is redrawn first and its code read afterwards, the same order onCreate
            // uses, so captchaCode matches the new picture.
            captchaImage.setImageBitmap(CaptchaGenerator.getInstance().createBitmap());
            captchaCode = CaptchaGenerator.getInstance().getCode();
        } else if (view == this.registerButton) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

                // The checks stop at the first failure, so only one message shows at a time. The
                // captcha is not checked again here; only the SMS step checks it.
                if (usernameInput.getText().toString().trim().isEmpty()) {
                    showMessage(this, "账号不能为空");
                } else if (containsChinese(usernameInput.getText().toString().trim())) {
                    showMessage(this, "账号不支持中文");
                } else if (passwordInput.getText().toString().trim().isEmpty()) {
                    showMessage(this, "密码不能为空");
               } else if (!passwordInput.getText().toString().trim().equals(confirmPasswordInput.getText().toString().trim())) {
                    showMessage(this, "两次密码输入不能一致.");
                } else if (mobileInput.getText().toString().trim().isEmpty()) {
                    showMessage(this, "手机号不能为空");
                } else if (!isValidMobile(mobileInput.getText().toString().trim())) {
                   showMessage(this, "手机号信息不正确.");
                } else if (smsCodeInput.getText().toString().trim().isEmpty()) {
                    showMessage(this, "短信验证码不能为空.");
                } else {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // Reached only when every check passes; the native call itself happens later,
                    // in submitRegistration's delayed runnable.
                    submitRegistration();
                }
            
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_register);

        // Read once per activity creation and reused for every registration attempt.
        ipInfo = GetIPInfo();
        captchaImage = (ImageView) findViewById(R.id.vc_image);
        // Draws the first captcha before any listener is attached, so captchaCode is set before
        // the SMS button can be pressed.
        captchaImage.setImageBitmap(CaptchaGenerator.getInstance().createBitmap());
        captchaCode = CaptchaGenerator.getInstance().getCode();

        captchaImage.setOnClickListener(v -> {
            onClick(v);
        });


        imageCodeInput = (EditText) findViewById(R.id.imgcode);
        topTipText = (TextView) findViewById(R.id.tv_toptip);
        welcomeStatus = (TextView) findViewById(R.id.tv_welcome_status);
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_passwd);
        mobileInput = (EditText) findViewById(R.id.mobile);
        smsCodeInput = (EditText) findViewById(R.id.smscode);
        registerButton = (Button) findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(v -> {
                    onClick(v);
        });    

              
        sendSmsButton = (Button) findViewById(R.id.btnSendSms);
        sendSmsButton.setOnClickListener(v -> {
            onClick(v);
        });    
 
        savePasswordCheckBox = (CheckBox) findViewById(R.id.chk_savepwd);
        autoLoginCheckBox = (CheckBox) findViewById(R.id.chk_autologin);
        registerFrame = (LinearLayout) findViewById(R.id.ll_register_frame);
        // registerFrame may be absent from the layout, so it is made visible only when found.
        if (this.registerFrame != null) {
            registerFrame.setVisibility(View.VISIBLE);
        }

        goBackLayout = (LinearLayout) findViewById(R.id.ll_register_go_back);
        // Going back sets RESULT_OK and finishes without registering.
        goBackLayout.setOnClickListener(v ->  { onClick(v); });
    }

   
}
