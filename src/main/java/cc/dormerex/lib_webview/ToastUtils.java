/*
 * Posts each toast to the main looper, since a Toast has to be made on a thread with a looper; a
 * fresh Handler per call keeps no state.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts from any thread (the page's calls arrive on the WebView's own thread). */
public class ToastUtils {

    public static void show(Context context, String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
