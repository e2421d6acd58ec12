/*
 * Connects the WebView's events to WebViewBridge. Page start, finish, load errors and HTTP errors
 * go to every PageCallback the bridge returns. Requests are answered by the bridge's network
 * interceptor, and URL loads are decided by bridge.handleUrl. A render process that exits without
 * crashing causes a page reload.
 */
package cc.dormerex.lib_webview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebViewClient;

import io.sentry.Sentry;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * Set once in the constructor; every callback dereferences it, so it must be non-null.
     */
    private WebViewBridge bridge;

    public BridgeWebViewClient(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPageFinished(com.tencent.smtt.sdk.WebView view, String url) {
        super.onPageFinished(view, url);

        // Finish is forwarded only when progress is exactly 100; a null callback list skips
        // forwarding.
        if (bridge.getPageCallbacks() != null && view.getProgress() == 100) {
            for (PageCallback callback : bridge.getPageCallbacks()) {
                callback.onPageFinished(view);
            }
        }
    }

    @Override
    public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // bridge.onPageStart runs before the callbacks, even when the callback list is null.
        bridge.onPageStart();
        if (bridge.getPageCallbacks() != null) {
            for (PageCallback callback : bridge.getPageCallbacks()) {
                callback.onPageStarted(view);
            }
        }
    }

    @Override
    public void onReceivedError(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, com.tencent.smtt.export.external.interfaces.WebResourceError error) {
        super.onReceivedError(view, request, error);

        if (bridge.getPageCallbacks() != null) {
            for (PageCallback callback : bridge.getPageCallbacks()) {
                callback.onResourceError(view, request, error);
            }
        }
    }

    @Override
    public void onReceivedHttpError(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        if (bridge.getPageCallbacks() != null) {
            for (PageCallback callback : bridge.getPageCallbacks()) {
                callback.onHttpError(view);
            }
        }
    }

    @Override
    public boolean onRenderProcessGone(com.tencent.smtt.sdk.WebView view, RenderProcessGoneDetail detail) {
        // Returning true after a reload tells the WebView the app handled the loss; on a real
        // crash the superclass decides.
        boolean didCrash = detail.didCrash();
        Sentry.addBreadcrumb("onRenderProcessGone crash: " + didCrash);
        // 渲染进程非崩溃退出时重新加载页面
        if (!didCrash) {
            view.reload();
            return true;
        }
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView view, WebResourceRequest request) {
        // A null result from the interceptor lets the WebView load the request itself.
        return bridge.getNetworkInterceptor().intercept(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();

        // True from handleUrl stops the WebView from loading the URL.
        return bridge.handleUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String urlString) {
        // The string overload is parsed into a Uri so both overloads go through the same handleUrl
        // rule.
        return bridge.handleUrl(Uri.parse(urlString));
    }

    @Override
    public void onReceivedError(com.tencent.smtt.sdk.WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (bridge.getPageCallbacks() != null) {
            for (PageCallback callback : bridge.getPageCallbacks()) {
                callback.onError(view, errorCode, description, failingUrl);
            }
        }
    }
}
