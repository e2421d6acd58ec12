/*
 * Connects three Alipay SDK flows to web-side plugin calls: app payment, authorization, and H5
 * payment from an order URL. Each flow rejects the call when its required string is empty.
 * Otherwise it saves the call on the bridge, records its callback id, and runs the blocking SDK
 * work on a new thread. The worker posts the SDK result to mHandler under a flag. The handler maps
 * that result to a JSObject with the matching mapper class and resolves the saved call whose id
 * was recorded last.
 */
package cc.dormerex.lib_alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

import androidx.annotation.Keep;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@CapacitorPlugin(name = "Alipay")
@Keep

public class AliPayCapPlugin extends Plugin {

    /**
     * Message.what values that tell mHandler which result type is in msg.obj and which mapper to
     * apply.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static final int SDK_H5PAY_FLAG = 3;
    /**
     * Callback id of the latest pay, auth or h5Pay call, overwritten by each new call; mHandler
     * reads it to find the saved call, so a result resolves whichever call was recorded most
     * recently.
     */
    private String lastPluginCallId;




    @PluginMethod
    @Keep
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    /**
     * Bound to the looper of the thread that builds the plugin, so results posted from worker
     * threads are mapped and resolved on that thread.
     */
    private final Handler mHandler = new Handler(Looper.myLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            PluginCall savedCall =
                    bridge.getSavedCall(lastPluginCallId);
            // When no saved call matches the recorded id, the result is dropped and nothing is
            // resolved.
            if (savedCall == null) {
                return;
            }
            JSObject backData = new JSObject();
            // An unmatched flag leaves backData as an empty object, which is still resolved.
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    PayResultMapper payResultMapper = new PayResultMapper(payResult);
                    backData = payResultMapper.toPluginResult();
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> authResult = (Map<String, String>) msg.obj;
                    AuthResultMapper authResultMapper = new AuthResultMapper(authResult, true);
                    backData = authResultMapper.toPluginResult();
                    break;
                }

                case SDK_H5PAY_FLAG: {
                    H5PayResultModel h5PayResult = (H5PayResultModel) msg.obj;
                    H5PayResultMapper h5PayResultMapper = new H5PayResultMapper(h5PayResult);
                    backData = h5PayResultMapper.toPluginResult();
                    break;
                }
            }

            savedCall.resolve(backData);
        }
    };

    @PluginMethod
    @Keep
    public void pay(PluginCall call) {
        final String orderInfo = call.getString("orderInfo");
        if (TextUtils.isEmpty(orderInfo)) {
            call.reject("请传入orderInfo");
            return;
        }
        // The id is stored and the call saved before the thread starts, because the handler looks
        // the call up by this id when the result arrives.
        lastPluginCallId = call.getCallbackId();
        getBridge().saveCall(call);

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(getActivity());
            // payV2 returns only when the SDK is done, with a result map that PayResultMapper
            // reads for resultStatus, result and memo.
            Map<String, String> result = alipay.payV2(orderInfo, true);


            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    @PluginMethod
    @Keep
    public void auth(PluginCall call) {
        final String authInfo = call.getString("authInfo");
        if (TextUtils.isEmpty(authInfo)) {
            call.reject("请传入authInfo");
            return;
        }
        lastPluginCallId = call.getCallbackId();
        getBridge().saveCall(call);

        Runnable authRunnable = () -> {
            AuthTask alipay = new AuthTask(getActivity());
            Map<String, String> result = alipay.authV2(authInfo, true);

            Message msg = new Message();
            msg.what = SDK_AUTH_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    @PluginMethod
    @Keep
    public void h5Pay(PluginCall call) {
        final String orderUrl = call.getString("orderUrl");
        if (TextUtils.isEmpty(orderUrl)) {
            call.reject("请传入orderUrl");
            return;
        }
        lastPluginCallId = call.getCallbackId();
        getBridge().saveCall(call);

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(getActivity());
            // This network request runs on the worker thread; with no redirect the original URL is
            // used. Example: a 302 with a Location header sends that URL to the SDK, while a 200
            // sends orderUrl.
            String returnUrl = getRedirectedUrl(orderUrl);
            String finalOrderUrl = TextUtils.isEmpty(returnUrl) ? orderUrl : returnUrl;
            boolean result = alipay.payInterceptorWithUrl(finalOrderUrl, true, new H5PayCallback() {
                @Override
                public void onPayResult(H5PayResultModel h5PayResult) {
                    Message msg = new Message();
                    msg.what = SDK_H5PAY_FLAG;
                    msg.obj = h5PayResult;
                    mHandler.sendMessage(msg);
                }
            });
            // A false return posts a null result so the saved call is still resolved;
            // H5PayResultMapper then gives null returnUrl and resultCode.
            if (!result) {
                Message msg = new Message();
                msg.what = SDK_H5PAY_FLAG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    // Returns the Location header of a 3xx response without following it, else null.
    private String getRedirectedUrl(String url) {
        if (url == null || url.isEmpty()) return null;

        String redirectedUrl = null;
        HttpURLConnection connection = null;

        try {
            URL originalUrl = new URL(url);
            connection = (HttpURLConnection) originalUrl.openConnection();
            // Redirects are not followed, so the 3xx status and its Location header can be read
            // directly.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");

            int statusCode = connection.getResponseCode();
            // Accepts statuses 300 through 399; any other status, including 200, leaves the result
            // null.
            if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE && statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                redirectedUrl = connection.getHeaderField("Location");
            }

        } catch (IOException e) {
            // A failed request is only logged and null is returned, so h5Pay falls back to the
            // original URL.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return redirectedUrl;
    }

}
