/*
 * Exposes WeChat actions as plugin methods under the name WeChat. Each method reads its arguments
 * from the PluginCall and forwards them to WxApiManager.instance(). Most methods resolve right
 * after forwarding, before WeChat answers. Login and pay resolve only when the helper's callback
 * fires, and the cached-image paths resolve after an asynchronous bitmap load. load must run
 * before getImageFromHtml or image sharing, because it creates the WebViewScreenshot they use.
 */
package cc.dormerex.lib_wechat;

import screenshot.WebViewScreenshot;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import image.BitmapUtils;
import androidx.annotation.Keep;

@CapacitorPlugin(name = "WeChat")
@Keep
public class WxCapPlugin extends Plugin {

    /**
     * Created in load and null until then.
     */
    private WebViewScreenshot webViewScreenShot;

    @PluginMethod
    @Keep
    public void login(PluginCall call) {
        // Resolves with the auth code under "value" once WeChat replies; the state flag is
        // dropped, and a failed reply rejects with errStr. If the helper's pre-checks fail, no
        // request is sent and the call is never settled.
        WxApiManager.instance().login(new WxApiHelper.WxLoginCallback() {
            @Override
            public void onLoginResult(@Nullable String code, boolean state) {
                final JSObject ret = new JSObject();
                ret.put("value", code);
                call.resolve(ret);
            }

            @Override
            public void onFail(String msg) {
                call.reject(msg);
            }
        });
    }

    @PluginMethod
    @Keep
    public void openCustomerServiceChat(PluginCall call) {
        String corpId = call.getString("corpId");
        String url = call.getString("url");
        WxApiManager.instance().openCustomerServiceChat(corpId, url);
        // Resolves right away, before WeChat opens and even when the helper only shows a toast.
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareUrlToTimeline(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String description = call.getString("description");
        WxApiManager.instance().shareWebpageToTimeline(url, title, description, imageUrl);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareUrlToSession(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String description = call.getString("description");
        WxApiManager.instance().shareWebpageToSession(url, title, description, imageUrl);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void weChatPay(PluginCall call) {
        // A missing partnerId arrives as null, and the helper substitutes its default.
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String sign = call.getString("sign");
        // Every pay reply resolves and none rejects, so web code must read value: for example, 0
        // for success or -2 for a user cancel. As with login, failed pre-checks leave the call
        // unsettled.
        WxApiManager.instance().pay(partnerId, prepayId, nonceStr, timeStamp, sign, new WxApiHelper.WxPayCallback() {
            @Override
            public void onPayResult(int resultCode) {
                final JSObject ret = new JSObject();
                ret.put("value", resultCode);
                call.resolve(ret);
            }
        });
    }

    @PluginMethod
    @Keep
    public void goToApplet(PluginCall call) {
        String userName = call.getString("userName");
        String path = call.getString("path");
        // An absent miniProgramType defaults to 0, and the null check below also covers a null
        // from getInt.
        Integer miniProgramType = call.getInt("miniProgramType", 0);
        miniProgramType = miniProgramType == null ? 0 : miniProgramType;
        WxApiManager.instance().launchApplet(userName, path, miniProgramType);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareToApplet(PluginCall call) {
        String userName = call.getString("userName");
        String path = call.getString("path");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String webUrl = call.getString("webUrl");
        Integer miniProgramType = call.getInt("miniProgramType", 0);
        miniProgramType = miniProgramType == null ? 0 : miniProgramType;
        WxApiManager.instance().shareMiniProgram(userName, path, title, imageUrl, webUrl, miniProgramType);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareFileToTimeline(PluginCall call) {
        String fileUrl = call.getString("fileUrl");
        // fileName defaults to an empty string rather than null.
        String fileName = call.getString("fileName", "");
        WxApiManager.instance().shareFileToTimeline(fileUrl, fileName);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareFileToSession(PluginCall call) {
        String fileUrl = call.getString("fileUrl");
        String fileName = call.getString("fileName", "");
        WxApiManager.instance().shareFileToSession(fileUrl, fileName);
        call.resolve();
    }

    @PluginMethod
    @Keep
    @SuppressLint("CheckResult")
    public void getImageFromHtml(PluginCall call) {
        String html = call.getString("html", "");
        // Renders the html string through WebViewScreenshot and resolves with the bitmap's base64
        // behind a PNG data-URL prefix; a failed load rejects with the error message. The
        // subscription is not kept, hence the CheckResult suppression.
        webViewScreenShot.loadBitmap(html).subscribe(bitmap -> {
            final JSObject ret = new JSObject();
            ret.put("base64", "data:image/png;base64," + BitmapUtils.encodeBase64(bitmap));
            call.resolve(ret);
        }, thr -> {
            call.reject(thr.getMessage());
        });
    }

    @PluginMethod
    @Keep
    public void shareImageToTimeline(PluginCall call) {
        String imageUrl = call.getString("imageUrl");

        // When the screenshot helper has a cache for imageUrl, that bitmap is shared after it
        // loads, and the subscriber settles the call. Otherwise imageUrl is treated as an https
        // URL or local path, and the call resolves at once.
        if (webViewScreenShot.hasCache(imageUrl)) {
            webViewScreenShot.loadBitmap(imageUrl).subscribe(bitmap -> {
                WxApiManager.instance().shareBitmapToTimeline(bitmap);
                call.resolve();
            }, thr -> {
                call.reject(thr.getMessage());
            });
        } else {
            WxApiManager.instance().shareImageUrlToTimeline(imageUrl);
            call.resolve();
        }

    }

    @PluginMethod
    @Keep
    public void shareImageToSession(PluginCall call) {
        String imageUrl = call.getString("imageUrl");

        // Makes the same cache-or-URL choice as shareImageToTimeline but sends to a chat session.
        if (webViewScreenShot.hasCache(imageUrl)) {
            webViewScreenShot.loadBitmap(imageUrl).subscribe(bitmap -> {
                WxApiManager.instance().shareBitmapToSession(bitmap);
                call.resolve();
            }, thr -> {
                call.reject(thr.getMessage());
            });
        } else {
            WxApiManager.instance().shareImageUrlToSession(imageUrl);
            call.resolve();
        }
    }

    @Override
    public void load() {
        // super.load runs first; then the screenshot helper is created from the hosting activity.
        super.load();
        webViewScreenShot = WebViewScreenshot.create(getActivity());
    }
}
