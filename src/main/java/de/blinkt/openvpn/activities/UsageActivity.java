/*
 * Shows an account screen built from the user data in AppGlobals, with an auto-login switch
 * persisted through a PrefStore, a pay button and a privacy-policy link. onCreate binds the views
 * and sizes the label and value columns from the display width. It then fills in or hides the
 * account rows by user type, wires the click handlers and applies the light color scheme. The pay
 * handler asks the native PayTokenBuild for a string and hands it to PayActivity as the "url"
 * extra. Leaving through the back row or the back key finishes the activity with the same slide
 * animation.
 */
package de.blinkt.openvpn.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.blinkt.openvpn.R;

import androidx.annotation.Nullable;

import s6.AppGlobals;

import w6.PrefStore;

public class UsageActivity extends BaseActivity {
    public ImageView forwardImage;
    /**
     * These views are assigned in onCreate. The click handlers compare their source argument
     * against these references, so each handler acts only for the view it was registered on.
     */
    public LinearLayout aboutForwardLayout;
    public Button payButton;
    public LinearLayout privacyPolicyLayout;
    //使用提示
    public TextView usageTitle;
    public TextView appName;
    public TextView appCopyright;
    //用户信息
    public TextView dataTitle;
    /**
     * Value column of the account rows; onCreate sets each one to the display width minus a
     * quarter.
     */
    public TextView username, userType, userLevel, userExpire, userBusiness;
    /**
     * Label column of the account rows; onCreate sets each one to a quarter of the display width.
     */
    public TextView usernameTitle, userTypeTitle, userLevelTitle, userExpireTitle, userBusinessTitle;

    /**
     * Resolved from the library loaded in the static block. OnPayButton_Event fills every argument
     * from AppGlobals and passes the returned string to PayActivity as the "url" extra.
     */
    public native String PayTokenBuild(int userid, String username, String key, int paytype, double money, int levelid);

    /**
     * Created in onCreate only while still null. It holds the isautologin flag that the auto-login
     * switch reads and writes.
     */
    public PrefStore settings = null;

    static {
        // Runs when the class is initialized, so the native library is linked before any call to
        // PayTokenBuild; without it that call throws UnsatisfiedLinkError.
        System.loadLibrary("util");
    }

    public void OnBackForward_Event(View source){
        if(source == aboutForwardLayout){
            try {
                this.finish();
                // Called right after finish so the slide animation replaces the default exit
                // transition.
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }catch (Exception e){
            }
        }
    }

    /**
     * 生成支付地址并打开支付页面
     */
    public void OnPayButton_Event(View source){
        if(source == payButton){
            try {
                Intent intent = new Intent(UsageActivity.this, PayActivity.class);
                Bundle bundle = new Bundle();
                // The values are read from AppGlobals at tap time, not cached from onCreate. If
                // the native call or startActivity throws, the catch below absorbs it and no page
                // opens.
                String strUrl = PayTokenBuild(AppGlobals.id, AppGlobals.username,  AppGlobals.userKey,  AppGlobals.payType,  AppGlobals.money, AppGlobals.level);
                bundle.putString("url", strUrl);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }catch (Exception e){
            }
        }
    }

    public void OnToURL_Event(View source){
        if(source == privacyPolicyLayout){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // If no installed app can handle ACTION_VIEW for this address, startActivity
                // throws ActivityNotFoundException, which the catch absorbs.
                intent.setData(Uri.parse("http://www.vendor.example/"));
                startActivity(intent);
            }catch (Exception e){
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit as the back row: finish, then the slide transition; the base onBackPressed is
        // not called.
        this.finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_usage);

        if(settings == null){
            settings = new PrefStore(UsageActivity.this, "xinhuo_values");
        }

        forwardImage = (ImageView)findViewById(R.id.iv_go_forward);

        usageTitle = (TextView)findViewById(R.id.tv_usage_title);
        appName = (TextView)findViewById(R.id.tv_usage_app_name);
        appCopyright = (TextView)findViewById(R.id.tv_usage_app_copyright);

        dataTitle = (TextView)findViewById(R.id.tv_usage_data_title);
        username = (TextView)findViewById(R.id.tv_username);
        userType = (TextView)findViewById(R.id.tv_usertype);
        userLevel = (TextView)findViewById(R.id.tv_user_level);
        userExpire = (TextView)findViewById(R.id.tv_user_expire);
        userBusiness = (TextView)findViewById(R.id.tv_userbusiness);
        usernameTitle = (TextView)findViewById(R.id.tv_username_title);
        userTypeTitle = (TextView)findViewById(R.id.tv_usertype_title);
        userLevelTitle = (TextView)findViewById(R.id.tv_user_level_title);
        userExpireTitle = (TextView)findViewById(R.id.tv_user_expire_title);
        userBusinessTitle = (TextView)findViewById(R.id.tv_userbusiness_title);


        // 把整个宽度分成4份
        // 1 : 3
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        // Labels get a quarter of the display width and values get width - width/4. The remainder
        // of the integer division goes to the value column, so both still add up to the full
        // width, e.g. 1081 px gives 270 and 811.
        usernameTitle.setWidth(width/4);
        userTypeTitle.setWidth(width/4);
        userLevelTitle.setWidth(width/4);
        userExpireTitle.setWidth(width/4);
        userBusinessTitle.setWidth(width/4);

        username.setWidth(width - width/4);
        userType.setWidth(width - width/4);
        userLevel.setWidth(width - width/4);
        userExpire.setWidth(width - width/4);
        userBusiness.setWidth(width - width/4);


        try {
            userLevel.setText(AppGlobals.levelName);//套餐名称
            userBusiness.setText(AppGlobals.userbusiness);//余额

            username.setText(AppGlobals.username);//用户名
            userExpire.setText(AppGlobals.expire);//到期时间
            //用户类型判断
            if(AppGlobals.usertype == 1){
                userType.setText("正式会员");
            }else{
                userBusinessTitle.setVisibility(View.GONE);
                userLevelTitle.setVisibility(View.GONE);
                userExpireTitle.setVisibility(View.GONE);
                userBusiness.setVisibility(View.GONE);
                userLevel.setVisibility(View.GONE);
                userExpire.setVisibility(View.GONE);
                userType.setText("体验会员");
            }
        }catch (Exception e){

        }

        aboutForwardLayout = (LinearLayout)findViewById(R.id.ll_about_forward);
        // Each listener is registered after its field is assigned, so the identity checks inside
        // the handlers match the clicked view.
        aboutForwardLayout.setOnClickListener(this::OnBackForward_Event);

        payButton = (Button)findViewById(R.id.pay);
        payButton.setOnClickListener(this::OnPayButton_Event);

        privacyPolicyLayout = (LinearLayout)findViewById(R.id.linearLayoutPrivacyPolicy);

        TextView privacyTitle = (TextView)findViewById(R.id.tv_usage_privacy_title);
        TextView privacyDescription = (TextView)findViewById(R.id.tv_usage_privacy_decription);

        privacyPolicyLayout.setOnClickListener(this::OnToURL_Event);


        View aboutBgDark3 = findViewById(R.id.viewUsageDark_3);
        View aboutBgDark4 = findViewById(R.id.viewUsageDark_4);
        View aboutBgDark5 = findViewById(R.id.viewUsageDark_5);
        View aboutBgDark6 = findViewById(R.id.viewUsageDark_6);
        View aboutBgDark7 = findViewById(R.id.viewUsageDark_7);
        View aboutBgDark8 = findViewById(R.id.viewUsageDark_8);
        View aboutBgDark9 = findViewById(R.id.viewUsageDark_9);
        View aboutBgDark10 = findViewById(R.id.viewUsageDark_10);

        View aboutBgLight3 = findViewById(R.id.viewUsageLight_3);
        View aboutBgLight4 = findViewById(R.id.viewUsageLight_4);
        View aboutBgLight5 = findViewById(R.id.viewUsageLight_5);
        View aboutBgLight6 = findViewById(R.id.viewUsageLight_6);
        View aboutBgLight7 = findViewById(R.id.viewUsageLight_7);
        View aboutBgLight8 = findViewById(R.id.viewUsageLight_8);
        View aboutBgLight9 = findViewById(R.id.viewUsageLight_9);
        View aboutBgLight10 = findViewById(R.id.viewUsageLight_10);

        LinearLayout usageLayout = (LinearLayout) findViewById(R.id.linearLayoutUsage);

        Switch autologin = (Switch)findViewById(R.id.switch_usage_autologin);
        // Only a stored value of 1 checks the switch; any other value leaves it unchecked.
        if(settings.getInt("isautologin") == 1){
            autologin.setChecked(true);
        }else{
            autologin.setChecked(false);
        }

        // Attached after the initial setChecked, so restoring the saved state does not write it
        // back. Every later toggle stores 1 or 0 and commits at once.
        autologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    settings.putInt("isautologin", 1);
                }else{
                    settings.putInt("isautologin", 0);
                }
                settings.commit();
            }
        });

        // The light scheme is applied on every start: light background and text colors, the light
        // forward icon, dark decoration views 3 to 10 hidden and their light counterparts shown.
        usageLayout.setBackgroundColor(getResources().getColor(R.color.colorLightBackground));
        usageTitle.setTextColor(getResources().getColor(R.color.colorLightText));
        dataTitle.setTextColor(getResources().getColor(R.color.colorLightText));

        privacyTitle.setTextColor(getResources().getColor(R.color.colorLightText));
        privacyDescription.setTextColor(getResources().getColor(R.color.colorLightText));

        appName.setTextColor(getResources().getColor(R.color.colorLightText));
        appCopyright.setTextColor(getResources().getColor(R.color.colorLightText));

        forwardImage.setImageResource(R.drawable.ic_go_forward);

        aboutBgDark3.setVisibility(View.GONE);
        aboutBgDark4.setVisibility(View.GONE);
        aboutBgDark5.setVisibility(View.GONE);
        aboutBgDark6.setVisibility(View.GONE);
        aboutBgDark7.setVisibility(View.GONE);
        aboutBgDark8.setVisibility(View.GONE);
        aboutBgDark9.setVisibility(View.GONE);
        aboutBgDark10.setVisibility(View.GONE);

        aboutBgLight3.setVisibility(View.VISIBLE);
        aboutBgLight4.setVisibility(View.VISIBLE);
        aboutBgLight5.setVisibility(View.VISIBLE);
        aboutBgLight6.setVisibility(View.VISIBLE);
        aboutBgLight7.setVisibility(View.VISIBLE);
        aboutBgLight8.setVisibility(View.VISIBLE);
        aboutBgLight9.setVisibility(View.VISIBLE);
        aboutBgLight10.setVisibility(View.VISIBLE);

    }

    @Override
    public void onDestroy() {
        // Only defers to the base class; this activity releases nothing of its own here.
        super.onDestroy();
    }
}
