/*
 * Provides one shared HttpClientManager with two OkHttp clients, built lazily, one following
 * redirects and one not. It replays a WebView resource request through one of them as a GET that
 * carries the request's headers. fetch uses the non-redirecting client; fetchWithClient lets the
 * caller choose. Any failure returns null instead of throwing, so callers must check the result.
 */
package cc.dormerex.lib_webview;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClientManager {
    private OkHttpClient defaultClient = null;
    private OkHttpClient alternateClient = null;
    private Context appContext;

    /**
     * Both clients get a NetworkInterceptor and 30 second timeouts. The flag passed to
     * followRedirects is the only difference between them.
     */
    private OkHttpClient buildClient(Boolean followRedirects) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addNetworkInterceptor(new NetworkInterceptor());
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);

        builder.followRedirects(followRedirects);
        return builder.build();
    }

    public static HttpClientManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Each client is built on first use and then reused. True selects alternateClient and false
     * selects defaultClient; a null flag would throw on unboxing.
     */
    public OkHttpClient getClient(Boolean followRedirects) {
        if (followRedirects) {
            if (alternateClient == null) {
                alternateClient = buildClient(true);
            }

            return alternateClient;
        }

        if (defaultClient == null) {
            defaultClient = buildClient(false);
        }

        return defaultClient;
    }

    public okhttp3.Response fetch(WebResourceRequest request) {
        return fetchWithClient(request, false);
    }

    public okhttp3.Response fetchWithClient(WebResourceRequest request, Boolean followRedirects) {
        okhttp3.Request newRequest;
        try {
            // Create an HTTP request
            String url = request.getUrl().toString();
            Map<String, String> headersMap = request.getRequestHeaders();

            // Always a GET; the original request's method and body are not carried over.
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().get().url(url);

            // Apply passed headers
            Headers.Builder headerBuilder = new Headers.Builder();

            // OkHttp's Headers.Builder.add throws on illegal header names or values; the catch
            // below then turns that into a null result.
            for (Map.Entry<String, String> header : headersMap.entrySet()) {
                headerBuilder.add(header.getKey(), header.getValue());
            }

            // Fill in a default accept-encoding when the header is present but empty
            String acceptEncoding = headerBuilder.get("accept-encoding");
            if (acceptEncoding != null && acceptEncoding.isEmpty()) {
                headerBuilder.add("accept-encoding", "gzip, deflate, br");
            }

            // Apply headers
            builder.headers(headerBuilder.build());

            // Build the request

            newRequest = builder.build();
            // execute is synchronous, so the calling thread blocks until a response arrives or a
            // 30-second timeout expires. The caller owns the returned Response and must close it.
            return getClient(followRedirects).newCall(newRequest).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setContext(Context context) {
        // Set from BridgeActivity.onCreate with the application context.
        this.appContext = context;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates exactly one instance even under concurrent first calls.
     */
    private static abstract class InstanceHolder {
        public static HttpClientManager instance = new HttpClientManager();
    }
}
