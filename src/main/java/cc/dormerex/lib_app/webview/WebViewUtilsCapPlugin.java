/*
 * Plugin that exposes WebView navigation and housekeeping to JavaScript: cookie flushing, clearing
 * cache, form data and history, back/forward queries and moves, and a snapshot of the history
 * list. Each method schedules its WebView work on the UI thread, through view.post or the bridge's
 * executeOnMainThread, and resolves the call from there. Methods declared with returnType none
 * never resolve the call.
 */
package cc.dormerex.lib_app.webview;

import cc.dormerex.lib_webview.JSArray;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebHistoryItem;
import com.tencent.smtt.sdk.WebView;

import androidx.annotation.Keep;

import org.json.JSONArray;

@CapacitorPlugin(name = "WebViewUtils")
@Keep
public class WebViewUtilsCapPlugin extends Plugin {
    /**
     * Rejection messages that goBack and goForward pass when navigation in that direction is not
     * possible.
     */
    public static String WEB_VIEW_GO_BACK_ERROR = "webView can not go back";
    public static String WEB_VIEW_GO_FORWARD_ERROR = "webView can not go forward";

    @PluginMethod(returnType = "none")
    @Keep
    public void cookieFlush(PluginCall call) {
        // Runs flush on the WebView's thread as fire-and-forget, so the JavaScript side gets no
        // completion signal.
        getBridge().getWebView().post(() -> CookieManager.getInstance().flush());
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void clearCache(PluginCall call) {
        WebViewCleaner.postClearCache(bridge.getWebView());
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void clearFormData(PluginCall call) {
        WebViewCleaner.postClearFormData(bridge.getWebView());
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void clearHistory(PluginCall call) {
        WebViewCleaner.postClearHistory(bridge.getWebView());
    }

    @PluginMethod
    @Keep
    public void canGoBack(PluginCall call) {
        getBridge().getWebView().post(() -> {
            JSObject ret = new JSObject();
            boolean canGoBack = bridge.getWebView().canGoBack();
            ret.put("canGoBack", canGoBack);
            call.resolve(ret);
        });
    }

    @PluginMethod
    @Keep
    public void canGoBackOrForward(PluginCall call) {
        // Steps are read and checked before posting, so a missing value rejects at once on the
        // calling thread. Negative counts mean back and positive counts mean forward; for example,
        // -2 asks whether two pages back exist.
        Integer steps = call.getInt("steps");
        if (steps == null) {
            call.reject("No steps provide");
            return;
        }
        getBridge().getWebView().post(() -> {
            JSObject ret = new JSObject();
            boolean canGoBackOrForward = bridge.getWebView().canGoBackOrForward(steps);
            ret.put("canGoBackOrForward", canGoBackOrForward);
            call.resolve(ret);
        });
    }

    @PluginMethod
    @Keep
    public void canGoForward(PluginCall call) {
        getBridge().getWebView().post(() -> {
            JSObject ret = new JSObject();
            boolean canGoForward = bridge.getWebView().canGoForward();
            ret.put("canGoForward", canGoForward);
            call.resolve(ret);
        });
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void goBackOrForward(PluginCall call) {
        Integer steps = call.getInt("steps");
        if (steps == null) {
            call.reject("No steps provide");
            return;
        }
        // No reachability check comes before the move, unlike goBack and goForward.
        getBridge().getWebView().post(() -> bridge.getWebView().goBackOrForward(steps));
    }

    @PluginMethod
    @Keep
    public void goForward(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            WebView webView = getBridge().getWebView();
            // The check and the move happen in one main-thread task, so no other UI work can
            // change the history between them. The call rejects, rather than doing nothing, when
            // there is no forward entry.
            if (webView.canGoForward()) {
                webView.goForward();
                call.resolve();
            } else {
                call.reject(WEB_VIEW_GO_FORWARD_ERROR);
            }
        });
    }

    @PluginMethod
    @Keep
    public void goBack(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            WebView webView = getBridge().getWebView();
            // Mirrors goForward: the call resolves once back navigation starts, not after the page
            // loads.
            if (webView.canGoBack()) {
                webView.goBack();
                call.resolve();
            } else {
                call.reject(WEB_VIEW_GO_BACK_ERROR);
            }
        });
    }

    @PluginMethod
    @Keep
    public void getBackForwardList(PluginCall call) {
        getBridge().getWebView().post(() -> {
            // currentIndex and size describe the full list, but the array can be shorter because
            // null entries are skipped; for example, size 3 with one null item gives a 2-element
            // list.
            WebBackForwardList webBackForwardList = bridge.getWebView().copyBackForwardList();
            JSObject ret = new JSObject();
            ret.put("currentIndex", webBackForwardList.getCurrentIndex());
            ret.put("size", webBackForwardList.getSize());
            // JSArray is used through its JSONArray type, and each entry holds url, originalUrl
            // and title.
            JSONArray array = new JSArray();
            for (int i = 0; i < webBackForwardList.getSize(); i++) {
                WebHistoryItem itemAtIndex = webBackForwardList.getItemAtIndex(i);
                if (itemAtIndex != null) {
                    JSObject item = new JSObject();
                    item.putString("url", itemAtIndex.getUrl());
                    item.putString("originalUrl", itemAtIndex.getOriginalUrl());
                    item.putString("title", itemAtIndex.getTitle());
                    array.put(item);
                }
            }
            ret.put("list", array);
            call.resolve(ret);
        });
    }

}
