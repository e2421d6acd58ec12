/*
 * Sends messages to Logcat at info level under one constant tag, for filtering.
 */
package cc.dormerex.lib_webview;

import android.util.Log;

/** The bridge's log lines, under one tag. */
public class AppLogger {
    private static final String TAG = "WebViewBridge";

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
