/*
 * Sends page requests for the offline bundle to the network first and to files packaged in assets
 * second. It also serves as an OkHttp interceptor that only watches responses. On the WebView side
 * it asks HttpClientManager, then falls back to WebAssetLoader's checks and asset stream. A null
 * answer at any point hands the request back to the WebView's own loading. The bridge supplies the
 * config (html5 mode) and the activity whose assets are read.
 */
package cc.dormerex.lib_webview;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Two sides of one job. As the OkHttp network interceptor of HttpClientManager it logs each fetch
 * that fails. As the bridge's request interceptor it takes the WebView's GET requests under the
 * offline bundle's path (/easy/): they are fetched through HttpClientManager, and when the network
 * fails they are served from the bundle in assets (easy/...; in html5 mode, the default, page navigations
 * get easy/index.html; with it off, each is served from its own path).
 * Other requests, and redirects, are left to the WebView (null).
 */
public class NetworkInterceptor implements Interceptor {
    /**
     * The no-argument constructor, used on the OkHttp side, leaves this null; only the
     * WebView-side intercept reads it.
     */
    private final WebViewBridge bridge;

    public NetworkInterceptor() {
        this(null);
    }

    public NetworkInterceptor(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The response is returned unchanged whatever its status; a non-2xx code is only logged.
        Response response = chain.proceed(chain.request());
        if (!response.isSuccessful()) {
            AppLogger.info("HTTP " + response.code() + " " + chain.request().url());
        }
        return response;
    }

    public WebResourceResponse intercept(WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        // The offset of the first "/easy" in the path; for /app/easy/js/main.js it is 4.
        int easy = path == null ? -1 : path.indexOf("/easy");
        if (easy < 0 || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        Response response = HttpClientManager.getInstance().fetch(request);
        if (response != null) {
            // A redirect answers null so the WebView follows it itself; any other response, error
            // codes included, is handed to the page as it came.
            return response.isRedirect() ? null : toWebResponse(response);
        }
        boolean html = WebAssetLoader.acceptsHtml(request);
        String asset = (html && bridge.getConfig().isHtml5Mode() ? WebAssetLoader.rewriteToIndex(path) : path).substring(easy + 1);
        if ((html || WebAssetLoader.isAssetPath(url)) && WebAssetLoader.assetExists(bridge.getActivity(), asset)) {
            try {
                String extension = MimeTypeMap.getFileExtensionFromUrl(asset);
                // Pages are always typed text/html; other files get whatever type MimeTypeMap
                // knows for their extension, which may be null for an unknown one.
                String mimeType = html ? "text/html" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return new WebResourceResponse(mimeType, "UTF-8", bridge.getActivity().getAssets().open(asset));
            } catch (IOException e) {
                AppLogger.info("Bundle asset unreadable: " + asset);
            }
        }
        return null;
    }

    private static WebResourceResponse toWebResponse(Response response) {
        ResponseBody body = response.body();
        MediaType type = body == null ? null : body.contentType();
        Map<String, String> headers = new HashMap<>();
        for (String name : response.headers().names()) {
            headers.put(name, response.header(name));
        }
        String reason = response.message().isEmpty() ? "OK" : response.message();
        return new WebResourceResponse(type == null ? "text/plain" : type.type() + "/" + type.subtype(),
                type == null || type.charset() == null ? null : type.charset().name(),
                response.code(), reason, headers, WebAssetLoader.openResponseStream(response));
    }
}
