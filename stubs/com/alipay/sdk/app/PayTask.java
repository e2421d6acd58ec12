/*
 * Stand-in for the Alipay SDK's PayTask (a billing service, not served by a registry): the members the
 * Alipay plugin and AlipayInterceptor call. No payment is made: every order is answered the way the SDK
 * reports one the user did not pay (resultStatus 6001, "用户中途取消"). Only a test's own call to
 * answer(...) sets another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String UNPAID = "6001";
    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    /** For tests only: the result payV2 gives from now on; null answers unpaid again. */
    public static void answer(Map<String, String> result) {
        answer = result;
    }

    /**
     * orderInfo and showLoading are unused; the SDK opens the Alipay cashier with orderInfo and
     * blocks until the user finishes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (answer != null) {
            result.putAll(answer);
            return result;
        }
        result.put("resultStatus", UNPAID);
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }

    /**
     * Takes over an H5 order page (a gateway URL whose method is the WAP pay) instead of letting it load,
     * and reports it unpaid with the order's return page; any other URL is left alone (false).
     */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical() || !"alipay.trade.wap.pay".equals(uri.getQueryParameter("method"))) {
            return false;
        }
        String returnUrl = uri.getQueryParameter("return_url");
        callback.onPayResult(new H5PayResultModel(UNPAID, returnUrl == null ? "" : returnUrl));
        return true;
    }
}
