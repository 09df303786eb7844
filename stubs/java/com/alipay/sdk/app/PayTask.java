// Stand-in for the billing SDK's PayTask (com.alipay.sdk.app.PayTask), which PayActivity's
// WebView client asks to take over payment page loads. No payment service can be reached here,
// so it answers unpaid: it takes over no page and reports no result. Only a test's own call to
// setPaidResultForTest makes it report a paid result with a return URL.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String paidReturnUrl = null;

    public PayTask(Activity activity) {
    }

    /** For tests only: the next pages are reported paid with this return URL (null: unpaid). */
    public static void setPaidResultForTest(String returnUrl) {
        paidReturnUrl = returnUrl;
    }

    /** Returns true when it takes over the page load; the callback then gets the result. */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        String returnUrl = paidReturnUrl;
        if (returnUrl == null) {
            return false;
        }
        callback.onPayResult(new d4.a(returnUrl));
        return true;
    }
}
