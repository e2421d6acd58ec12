package cc.dormerex.lib_webview;

import Y4.t_2;
import Y4.y_2;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton, created through the holder class on first getInstance.
 */
public class HttpClientManager {
    private y_2 defaultClient = null;
    private y_2 alternateClient = null;
    private Context appContext;

    /**
     * Both clients get a NetworkInterceptor and 30 second timeouts. The flag passed to h is the
     * only difference between them.
     */
    private y_2 buildClient(Boolean isAlternate) {
        y_2.a_2 builder = new y_2.a_2();
        builder.e(new NetworkInterceptor());
        builder.c(30L, TimeUnit.SECONDS);
        builder.M(30L, TimeUnit.SECONDS);
        builder.N(30L, TimeUnit.SECONDS);

        builder.h(isAlternate);
        return builder.b();
    }

    public static HttpClientManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Built lazily, one client per flag, and reused for every later fetch.
     */
    public y_2 getClient(Boolean isAlternate) {
        if (isAlternate) {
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

    /**
     * Always uses the default client.
     */
    public Y4.C_2 fetch(WebResourceRequest request) {
        return fetchWithClient(request, false);
    }

    public Y4.C_2 fetchWithClient(WebResourceRequest request, Boolean isAlternate) {
        Y4.A_2 newRequest;
        try {
            // Create an HTTP request
            String url = request.getUrl().toString();
            Map<String, String> headersMap = request.getRequestHeaders();

            // The request carries the original URL and every original header.
            Y4.A_2.a_2 builder = new Y4.A_2.a_2().c().k(url);

            // Apply passed headers
            t_2.a_2 headerBuilder = new t_2.a_2();

            for (Map.Entry<String, String> header : headersMap.entrySet()) {
                headerBuilder.a(header.getKey(), header.getValue());
            }

            // Fill in a default accept-encoding when the header is present but empty
            String acceptEncoding = headerBuilder.e("accept-encoding");
            if (acceptEncoding != null && acceptEncoding.isEmpty()) {
                headerBuilder.a("accept-encoding", "gzip, deflate, br");
            }

            // Apply headers
            builder.e(headerBuilder.d());

            // Build the request

            newRequest = builder.b();
            return getClient(isAlternate).x(newRequest).V();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setContext(Context context) {
        this.appContext = context;
    }

    private static abstract class InstanceHolder {
        public static HttpClientManager instance = new HttpClientManager();
    }
}
