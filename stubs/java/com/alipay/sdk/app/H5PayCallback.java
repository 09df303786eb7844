// Stand-in for the billing SDK's H5PayCallback (com.alipay.sdk.app.H5PayCallback): how PayTask
// reports the result of a payment page it took over.
package com.alipay.sdk.app;

public interface H5PayCallback {
    void onPayResult(d4.a result);
}
