/*
 * loadBitmap returns a cached bitmap at once. Otherwise, on the main thread, it adds a transparent
 * WebView to the activity and loads the source, as a URL when it starts with http and as HTML
 * otherwise. When the page finishes, it draws the page at full height and screen width, removes
 * and destroys the view, caches the bitmap and emits it once. The cache lives as long as this
 * object and is keyed by the exact source string.
 */
package screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * Draws HTML (or the page at a URL) in an unseen WebView into a bitmap once it has loaded. Each
 * bitmap is kept by its source, so a later share of the same source takes it from the cache.
 */
public class WebViewScreenshot {

    private final Activity activity;
    private final Map<String, Bitmap> cache = new HashMap<>();

    private WebViewScreenshot(Activity activity) {
        this.activity = activity;
    }

    public static WebViewScreenshot create(Activity activity) {
        return new WebViewScreenshot(activity);
    }

    public boolean hasCache(String source) {
        return cache.containsKey(source);
    }

    public Observable<Bitmap> loadBitmap(String source) {
        Bitmap cached = cache.get(source);
        if (cached != null) return Observable.just(cached);
        // Subscribed on the main thread, because a WebView must be created and used there.
        return Observable.<Bitmap>create(emitter -> {
            final int width = activity.getResources().getDisplayMetrics().widthPixels;
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // Alpha 0 keeps the view attached and laid out but invisible.
            webView.setAlpha(0f);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (emitter.isDisposed()) return;
                    // An exact width with an unspecified height makes the view report its full
                    // content height, which is then held to at least 1 px.
                    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int height = Math.max(1, view.getMeasuredHeight());
                    view.layout(0, 0, width, height);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                    ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                    cache.put(source, bitmap);
                    emitter.onNext(bitmap);
                    emitter.onComplete();
                }
            });
            activity.addContentView(webView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (source.startsWith("http")) webView.loadUrl(source);
            else webView.loadDataWithBaseURL(null, source, "text/html", "utf-8", null);
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}
