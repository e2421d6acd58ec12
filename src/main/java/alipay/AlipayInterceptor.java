/*
 * Lets a WebView client hand a page to the Alipay SDK and, once the SDK has paid it, load the
 * return page the SDK reports.
 */
package alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.smtt.sdk.WebView;

/**
 * Hands a page load to the Alipay SDK's H5 pay interception: an H5 order page is paid through the SDK
 * instead of loaded, and the WebView then goes to the return page the SDK reports, if any.
 */
public class AlipayInterceptor {

    public static boolean intercept(Activity activity, WebView webView, String url) {
        // The boolean from payInterceptorWithUrl tells the caller whether the SDK took the URL.
        // WebView calls must run on the UI thread, so the load is posted through runOnUiThread.
        return new PayTask(activity).payInterceptorWithUrl(url, true, result -> {
            String returnUrl = result.getReturnUrl();
            if (!TextUtils.isEmpty(returnUrl)) {
                activity.runOnUiThread(() -> webView.loadUrl(returnUrl));
            }
        });
    }
}
