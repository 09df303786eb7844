/*
 * Shows a payment page in a WebView and lets the Alipay SDK intercept its navigations. onCreate
 * reads the url extra, finishing at once when the extras cannot be read, and loads the url with
 * JavaScript, DOM storage and cookies enabled. PayWebViewClient hands http links to PayTask and
 * loads a link itself when the SDK does not take it. Back presses walk the WebView history before
 * closing the activity, and onDestroy releases the WebView.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;

import de.blinkt.openvpn.R;

public class PayActivity extends BaseActivity {

	public WebView webView;
	public SharedPreferences prefs;

	public EditText descriptionInput;
	public EditText amountInput;
	public CheckBox agreeCheckBox;
	public CheckBox rememberCheckBox;

	public int loadState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);

		// 按下标题栏返回键退出Activity
		LinearLayout ll_pay_go_back = (LinearLayout) findViewById(R.id.ll_pay_go_back);
		ll_pay_go_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayActivity.this.finish();
				overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
			}
		});

		Bundle bundle;
		try {
			Intent intent = this.getIntent();
			bundle = intent.getExtras();
		} catch (Exception e) {
			finish();
			return;
		}
		if(bundle == null) {
			finish();
			return;
		}

		String url;
		try {
			url = bundle.getString("url");
		} catch(Exception e) {
			finish();
			return;
		}

		// An empty url only raises a dialog whose button finishes the activity; the WebView setup
		// below still runs while the dialog is open.
		if(TextUtils.isEmpty(url)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage("地址不能为空")
				.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
				}).show();
		}

		webView = (WebView) findViewById(R.id.c131_webkit);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		CookieManager.getInstance().setAcceptCookie(true);
		// Third-party cookies need this per-WebView call, which exists only from Lollipop (API
		// 21).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance()
					.setAcceptThirdPartyCookies(webView, true);
		}
		webSettings.setDomStorageEnabled(true);

		webView.setVerticalScrollbarOverlay(true);
		webView.setWebViewClient(new PayWebViewClient());

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl(url);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onBackPressed() {
		// Each press goes back one page while history exists, so the activity closes only from the
		// first page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
		return;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check and the reset let onDestroy run after an early finish in onCreate, which
		// leaves webView null. Errors from destroy are ignored.
		if (null != webView) {
			webView.removeAllViews();
			try {
				webView.destroy();
			} catch (Throwable p) {
			}
			webView = null;
		}
	}


	public class PayWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith("http") || url.startsWith("https")) {
				PayTask task = new PayTask(PayActivity.this);
				boolean interceptor = task.payInterceptorWithUrl(url, true,
						new H5PayCallback() {
							@Override
							public void onPayResult(final d4.a result) {
								final String url = result.b();
								if (!TextUtils.isEmpty(url)) {
									// WebView calls must happen on the main thread, so a non-empty
									// url from the callback is loaded through runOnUiThread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											view.loadUrl(url);
										}
									});
								}

							}
						});
				if (!interceptor) {
					view.loadUrl(url);
				}
				return true;
			}
			return true;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

}
