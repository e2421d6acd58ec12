/*
 * Hosts a WebViewBridge in an AppCompatActivity. A subclass calls setupBridge with plugins and a
 * config, which builds the bridge with a page callback and starts a white-screen detector. The
 * callback tracks whether the current page fully loaded, shows the error view for host-lookup
 * failures when no bundled easy/index.html exists, and adds Sentry breadcrumbs for errors.
 * Lifecycle events go to the bridge once it exists; until setupBridge runs, bridge is null and the
 * handlers skip the bridge calls. A process-level observer switches the WebView to software layers
 * when the app leaves the foreground, and onResume switches it back to hardware after a delay.
 */
package cc.dormerex.lib_webview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.tencent.smtt.sdk.WebViewClient;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import cc.dormerex.lib_webview.ToastUtils;

import util.NetworkUtils;

public abstract class BridgeActivity extends AppCompatActivity {
    /**
     * Created with the activity itself; onCreate restores saved state into this builder, which
     * must happen before setupBridge calls build.
     */
    private final WebViewBridge.BridgeBuilder bridgeBuilder = new WebViewBridge.BridgeBuilder(this);
    protected WebViewBridge bridge;
    private FrameLayout errorView;
    private TextView errorText;
    private BridgeConfig config;
    private WhiteScreenDetector whiteScreenDetector = null;
    /**
     * Counts onStart calls not yet matched by onStop. It is incremented whether or not the bridge
     * exists, and decremented only once it does. It never goes below zero.
     */
    private int startCount = 0;
    private List plugins = new ArrayList<>();
    private String errorMessage = "";
    /**
     * True only after onPageFinished sees progress 100, and reset on every page start; it blocks
     * the error view and allows the white-screen check in onResume.
     */
    private boolean pageLoaded = false;
    /**
     * Set once in onCreate; when true, errors never show the error view.
     */
    private boolean assetExists = false;
    /**
     * Read by refreshLayer, which runs after a delay, so a refresh that arrives after onPause does
     * nothing.
     */
    private boolean paused = false;

    /**
     * Uses errorView, errorText and config inside the callbacks, so views must be bound and config
     * set before any page event arrives.
     */
    private void initWebView() {
        AppLogger.info("Starting BridgeActivity");

        bridge = bridgeBuilder.withPlugins(plugins).withPageCallback(new PageCallback() {
            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView view) {
                super.onPageFinished(view);
                if (view.getProgress() >= 100) {
                    pageLoaded = true;
                    // While the error view covers the page, the white-screen recheck is skipped.
                    if (errorView.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    if (whiteScreenDetector != null) {
                        whiteScreenDetector.recheck();
                    }
                }
            }

            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView newView) {
                super.onPageStarted(newView);

                // Cleared for each navigation, so an error or load state from the previous page
                // doesn't carry over to the new one.
                pageLoaded = false;
                errorMessage = "";
                errorText.setText("");
            }

            @Override
            public void onError(com.tencent.smtt.sdk.WebView view, int errorCode, String description, String failingUrl) {
                super.onError(view, errorCode, description, failingUrl);

                errorMessage = "错误代码：" + errorCode;
                // The error view appears only when the bundled easy/index.html is absent and the
                // page has not loaded, only for code -2, and only where the config shows error pages
                // (BridgeConfig.Builder.setShowErrorPage). Any other error is just logged.
                if (!assetExists && !pageLoaded) {
                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP && config.isShowErrorPage()) {
                        errorText.setText(errorMessage);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

                // Breadcrumbs are added for every error, whether or not the error view was shown.
                Sentry.addBreadcrumb("errorUrl：" + failingUrl);
                Sentry.addBreadcrumb("errorCode：" + errorCode);
                Sentry.addBreadcrumb("errorDescription：" + description);
            }

            @Override
            public void onResourceError(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request, com.tencent.smtt.export.external.interfaces.WebResourceError error) {
                super.onResourceError(view, request, error);

                // Same rule as onError, but any failing subresource also counts. A host-lookup
                // failure on one image before the page finishes will show the error view.
                errorMessage = "错误代码：" + error.getErrorCode();
                if (!assetExists && !pageLoaded) {
                    if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP && config.isShowErrorPage()) {
                        errorText.setText(errorMessage);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

                Sentry.addBreadcrumb("errorUrl：" + request.getUrl());
                Sentry.addBreadcrumb("errorCode：" + error.getErrorCode());
                Sentry.addBreadcrumb("errorDescription：" + error.getDescription());
            }

            @Override
            public void onHttpError(com.tencent.smtt.sdk.WebView view) {
                // HTTP errors only leave breadcrumbs; they never show the error view or touch
                // errorMessage.
                Sentry.addBreadcrumb("errorUrl：" + view.getUrl());
                Sentry.addBreadcrumb("errorDescription：http error");
                super.onHttpError(view);
            }
        }).withConfig(config).build();

        // One sampler is shared by every report from this detector, so ratios accumulate across
        // rechecks instead of starting over.
        WhitePixelSampler sampler = new WhitePixelSampler(2);
        whiteScreenDetector = new WhiteScreenDetector(bridge, (ratio) -> onWhiteRatio(sampler, ratio));
        // The override ignored intents while bridge was null, so the launching intent is passed to
        // the bridge here, once it exists.
        onNewIntent(getIntent());
    }

    private void bindViews() {
        errorView = findViewById(ViewIds.ERROR_VIEW);
        errorText = findViewById(ViewIds.ERROR_TEXT);
        findViewById(ViewIds.RETRY_BUTTON).setOnClickListener((view) -> onRetryClick(view));
    }

    /**
     * With no network, a toast is shown and the error view stays up. Otherwise the view is hidden
     * and cache, history and form data are cleared before the reload.
     */
    private void onRetryClick(View view) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, "网络已断开，请检查连接");
            return;
        }

        errorView.setVisibility(View.GONE);
        com.tencent.smtt.sdk.WebView webView = getBridge().getWebView();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.reload();
    }

    /**
     * Each ratio is added to the sampler. A ratio at or below WHITE ends here. Above it, a full
     * sampler with only white samples sends one Sentry message per call; any other state asks for
     * another check. So a page that stays white is rechecked until the sampler fills. A null ratio
     * would throw when it is unboxed for the comparison.
     */
    private void onWhiteRatio(WhitePixelSampler sampler, Float ratio) {
        sampler.addSample(ratio);
        AppLogger.info("白屏率：" + ratio);

        Sentry.addBreadcrumb("白屏率：" + ratio + "，错误消息：" + errorMessage);
        if (ratio > WhitePixelSampler.WHITE) {
            if (sampler.isFull() && sampler.isAllWhite()) {
                Sentry.captureMessage("White WebView.");
            } else {
                whiteScreenDetector.recheck();
            }
        }
    }

    // 切换 webView layerType 并重绘
    private void refreshLayer(com.tencent.smtt.sdk.WebView webView) {
        // Make sure the bridge hasn't been destroyed
        if (bridge == null) return;

        // The refresh is posted 200 ms after onResume, so by the time it runs the activity may
        // have paused, finished or been destroyed; each guard drops it.
        if (paused) {
            return;
        }

        if (bridge.getActivity().isFinishing()) {
            return;
        }

        if (bridge.getActivity().isDestroyed()) {
            return;
        }

        // Undoes the software layer that lifecycleObserver.onStop sets when the app goes to the
        // background.
        if (webView.getLayerType() != View.LAYER_TYPE_HARDWARE) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.postInvalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (bridge == null) {
            return;
        }

        bridge.onConfigChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored into the builder before setupBridge can build the bridge from it.
        bridgeBuilder.restoreState(savedInstanceState);

        setContentView(LayoutIds.ACTIVITY_MAIN);
        bindViews();

        HttpClientManager.getInstance().setContext(getApplicationContext());
        // WebAssetLoader caches the lookup, so later activities reuse the first answer for this
        // path.
        assetExists = cc.dormerex.lib_webview.WebAssetLoader.assetExists(getApplicationContext(), "easy/index.html");

        // Set up the lifecycle listener
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        AppLogger.info("App onCreate");
    }

    @Override
    public void onDestroy() {
        AppLogger.info("App destroyed");
        super.onDestroy();
        // Removed here so the process-wide lifecycle no longer holds a reference to this destroyed
        // activity through the observer.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
        if (whiteScreenDetector != null) {
            // The detector is stopped before the bridge is destroyed.
            whiteScreenDetector.stop();
        }

        if (bridge != null) {
            bridge.onDestroy();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (bridge == null) {
            return;
        }

        bridge.onDetached();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (bridge != null && intent != null) {
            bridge.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        // Set before anything else, so a pending refreshLayer sees it right away.
        paused = true;

        AppLogger.info("App paused");
        super.onPause();

        if (bridge == null) {
            return;
        }

        bridge.onPause();
        com.tencent.smtt.sdk.WebView webView = this.bridge.getWebView();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onRestart() {
        AppLogger.info("App restarted");
        super.onRestart();

        if (bridge == null) {
            return;
        }

        bridge.onRestart();
    }

    @Override
    public void onResume() {
        paused = false;

        AppLogger.info("App resumed");
        super.onResume();

        if(bridge == null){
            return;
        }

        com.tencent.smtt.sdk.WebView webView = this.bridge.getWebView();

        if (webView != null) {
            // The layer reset goes through the bridge's postDelayed, 200 ms after this resume.
            webView.onResume();
            // 重置 webView layerType
            this.bridge.postDelayed(() -> refreshLayer(webView), 200L);
        }

        // An exception from the white-screen check is only printed. Only a loaded page with no
        // error view is checked; the bridge below is resumed either way.
        try {
            if (pageLoaded && errorView.getVisibility() != View.VISIBLE) {
                AppLogger.info("App start check white");
                if (whiteScreenDetector != null) {
                    whiteScreenDetector.recheck();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loading is turned on at every resume; onStop turns it off only when startCount falls to
        // zero.
        this.bridge.getLoader().setLoading(true);
        this.bridge.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (bridge == null) {
            return;
        }

        bridge.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.info("App started" + Build.VERSION.RELEASE);
        startCount++;

        if (bridge == null) {
            return;
        }

        bridge.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        AppLogger.info("App stopped");
        if (bridge == null) {
            return;
        }

        // Example: onStart sets the count to 1, and onStop brings it to 0, so loading is switched
        // off. A second onStop stays at 0 because of Math.max.
        startCount = Math.max(0, startCount - 1);
        if (startCount == 0) {
            bridge.getLoader().setLoading(false);
        }

        bridge.onStop();
    }

    /**
     * Built when the activity is constructed. Because it is added to ProcessLifecycleOwner, onStop
     * fires when the whole app goes to the background, not when this activity alone stops.
     */
    private DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onStart(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStart(owner);
        }

        @Override
        public void onStop(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStop(owner);

            // Make sure the bridge hasn't been destroyed
            if (bridge == null || bridge.getWebView() == null) {
                return;
            }

            if (bridge.getWebView().getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                bridge.getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    };

    /**
     * Get the Bridge associated with this activity.
     */
    public WebViewBridge getBridge() {
        return bridge;
    }

    /**
     * Must be called after onCreate has bound the views, because the page callbacks write to
     * errorView and errorText. It replaces the plugin list and config, then builds the bridge.
     */
    protected void setupBridge(List plugins, BridgeConfig config) {
        this.plugins = plugins;
        this.config = config;
        initWebView();
    }
}
