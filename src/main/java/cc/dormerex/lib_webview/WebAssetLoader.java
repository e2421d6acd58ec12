/*
 * Static helpers for serving web content. They check and cache whether an app asset exists,
 * recognise static-file URLs by extension, detect requests that accept HTML, rewrite URLs to an
 * index page, and open an OkHttp response body as a stream, unzipping gzip. The existence cache is
 * shared static state, so after the first lookup of a path, later calls answer from it.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WebAssetLoader {
    /**
     * Tested against the last path segment only, ignoring case: "app.JS" matches, but "app.js.map"
     * does not.
     */
    private static java.util.regex.Pattern assetPattern = java.util.regex.Pattern.compile("^.*\\.(js|css|jpeg|jpg|gif|png|svg|ttf)$", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static HashMap assetExistsCache = new HashMap();

    public static boolean assetExists(Context context, String assetPath) {
        try {
            if (assetExistsCache.containsKey(assetPath)) {
                return Boolean.TRUE.equals(assetExistsCache.get(assetPath));
            }

            InputStream loader = context.getAssets().open(assetPath);
            loader.close();
            assetExistsCache.put(assetPath, Boolean.TRUE);
            return true;
        } catch (Exception e) {
            assetExistsCache.put(assetPath, Boolean.FALSE);
            return false;
        }
    }

    public static boolean isAssetPath(Uri path) {
        List<String> pathList = path.getPathSegments();
        if (pathList.isEmpty()) {
            return false;
        }

        String pathString = pathList.get(pathList.size() - 1);

        return assetPattern.matcher(pathString).matches();
    }

    public static boolean acceptsHtml(com.tencent.smtt.export.external.interfaces.WebResourceRequest request) {
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            if (header.getKey().equalsIgnoreCase("Accept") && header.getValue().toLowerCase().contains("text/html")) {
                return true;
            }
        }

        return false;
    }

    public static String rewriteToIndex(String url) {
        String res = url.replaceAll("(\\/easy\\/.+$)", "/easy/index.html");
        if (url.equals(res)) {
            return url + "/index.html";
        }
        return res;
    }

    public static InputStream openResponseStream(okhttp3.Response response) {
        // Only gzip is unwrapped; any other Content-Encoding is returned as raw bytes.
        String contentEncoding = response.header("Content-Encoding");
        okhttp3.ResponseBody body = response.body();

        if (body == null) {
            return null;
        }

        InputStream responseInputStream = body.byteStream();

        // Use the InputStream to create a GZipInputStream
        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
            try {
                // The GZIPInputStream constructor reads the gzip header, so it can throw; if
                // wrapping fails, the unwrapped stream is returned.
                responseInputStream = new java.util.zip.GZIPInputStream(responseInputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return responseInputStream;
    }
}
