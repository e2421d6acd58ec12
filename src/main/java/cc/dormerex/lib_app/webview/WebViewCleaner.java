/*
 * Package-level helpers that clear a Tencent SDK WebView's cache, form data or history by posting
 * the work to the view's message queue. Callers on any thread return before the clearing actually
 * happens.
 */
package cc.dormerex.lib_app.webview;

import com.tencent.smtt.sdk.WebView;

public abstract class WebViewCleaner {

    static void postClearCache(WebView webView) {
        webView.post(() -> clearCache(webView));
    }

    private static void clearCache(WebView webView) {
        webView.clearCache(true);
    }

    static void postClearFormData(WebView webView) {
        webView.post(() -> clearFormData(webView));
    }

    private static void clearFormData(WebView webView) {
        webView.clearFormData();
    }

    static void postClearHistory(WebView webView) {
        webView.post(() -> clearHistory(webView));
    }

    private static void clearHistory(WebView webView) {
        webView.clearHistory();
    }

}
