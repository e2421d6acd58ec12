/*
 * Measures how white the WebView looks, a fixed delay after the last recheck call. recheck cancels
 * any pending check and posts a new one on the main looper, and stop only cancels it. check draws
 * the view at one eighth size into a bitmap, counts the pixels whose colour is white when alpha is
 * ignored, and passes the percentage to the listener.
 */
package cc.dormerex.lib_webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.function.Consumer;

/**
 * Checks, a while after each recheck, how much of the WebView is white: it draws the view scaled down
 * and hands the share of white pixels, in percent, to the listener. A later recheck replaces a
 * pending one.
 */
public class WhiteScreenDetector {
    private static final long DELAY_MILLIS = 2000L;
    private static final int SCALE = 8;
    private final WebViewBridge bridge;
    private final Consumer<Float> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks finds the one posted earlier.
     */
    private final Runnable check = this::check;

    public WhiteScreenDetector(WebViewBridge bridge, Consumer<Float> listener) {
        this.bridge = bridge;
        this.listener = listener;
    }

    public void recheck() {
        handler.removeCallbacks(check);
        handler.postDelayed(check, DELAY_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(check);
    }

    private void check() {
        View view = bridge.getWebView().getView();
        // A 1080 by 1920 view gives a 135 by 240 bitmap of 32400 pixels; a view narrower or
        // shorter than 8 px gives no check at all.
        int width = view.getWidth() / SCALE;
        int height = view.getHeight() / SCALE;
        if (width == 0 || height == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        int white = 0;
        for (int pixel : pixels) {
            // Forcing alpha to opaque makes the test depend only on the RGB channels.
            if ((pixel | 0xFF000000) == Color.WHITE) {
                white++;
            }
        }
        listener.accept(white * 100f / pixels.length);
    }
}
