/*
 * Stand-in for the Alipay SDK's H5PayCallback (a billing service, not served by a registry): what
 * PayTask.payInterceptorWithUrl reports an intercepted H5 order to.
 */
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {
    void onPayResult(H5PayResultModel h5PayResult);
}
