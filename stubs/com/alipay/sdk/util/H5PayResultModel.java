/*
 * Stand-in for the Alipay SDK's H5 pay result model (a billing service, not served by a registry):
 * a() is the result code, b() the return page.
 */
package com.alipay.sdk.util;

public class H5PayResultModel {
    private final String resultCode;
    private final String returnUrl;

    public H5PayResultModel(String resultCode, String returnUrl) {
        this.resultCode = resultCode;
        this.returnUrl = returnUrl;
    }

    public String a() {
        return resultCode;
    }

    public String b() {
        return returnUrl;
    }
}
