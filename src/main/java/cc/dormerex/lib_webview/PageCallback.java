/*
 * Bundles empty hooks for page events, so none has to be written. WebViewBridge keeps instances in
 * its page-callback list, where BridgeBuilder.withPageCallback adds at most one, and hands that
 * list out through getPageCallbacks.
 */
package cc.dormerex.lib_webview;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

/** Page events the bridge's WebView client hands on (BridgeWebViewClient). Override what you need. */
public class PageCallback {
    public void onPageStarted(WebView view) {
    }

    public void onPageFinished(WebView view) {
    }

    public void onError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public void onResourceError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    public void onHttpError(WebView view) {
    }
}
