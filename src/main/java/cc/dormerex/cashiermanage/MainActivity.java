/*
 * Hosts the cashier web app in a bridge WebView. onCreate picks the web kernel, sets the window
 * colors, lays a splash image over the screen for 1.5 s and builds the bridge with a fixed plugin
 * list. The start URL comes from the saved server address, if one exists. The static baseUrl,
 * homeUrl and loginUrl are shared state: resolveBaseUrl may replace baseUrl, and refreshUrls must
 * follow every change so the derived URLs match. Intents become page URLs, either same-origin
 * absolute URLs or paths appended to baseUrl, and are loaded on onNewIntent. A volume-key sequence
 * opens a dialog that saves a new server address and closes the activity.
 */
package cc.dormerex.cashiermanage;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.cashiermanage.global.App;
import cc.dormerex.cashiermanage.lib.SafeWebViewOverrideCapPlugin;
import cc.dormerex.lib_album.AlbumCapPlugin;
import cc.dormerex.lib_alipay.AliPayCapPlugin;
import cc.dormerex.lib_app.app.AppMethodsCapPlugin;
import cc.dormerex.lib_app.bright.BrightCapPlugin;
import cc.dormerex.lib_app.clipboard.ClipboardCapPlugin;
import cc.dormerex.lib_app.contact.ContactsCapPlugins;
import cc.dormerex.lib_app.download.DownloadCapPlugin;
import cc.dormerex.lib_app.haptics.HapticsCapPlugin;
import cc.dormerex.lib_app.hid.HidCapPlugin;
import cc.dormerex.lib_app.keyboard.KeyboardCapPlugin;
import cc.dormerex.lib_app.screenshot.ScreenShotCapPlugin;
import cc.dormerex.lib_app.sqlite.CapacitorSQLitePlugin;
import cc.dormerex.lib_app.websetting.WebSettingCapPlugin;
import cc.dormerex.lib_app.webview.WebViewUtilsCapPlugin;
import cc.dormerex.lib_app.wifi.WifiCapPlugin;
import cc.dormerex.lib_audio.AudioCapPlugin;
import cc.dormerex.lib_auth.AuthCapPlugin;
import cc.dormerex.lib_qrcode.QrCaptureCapPlugin;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.BridgeConfig;
import cc.dormerex.lib_wechat.WxCapPlugin;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import app.core.DomainUtils;
import app.core.KernelPrefs;
import app.core.KernelType;
import app.core.KeySequenceMatcher;
import app.core.StatusBarHelper;

import env.AppEnv;

import io.sentry.IScope;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BridgeActivity {
    /**
     * Default server root. resolveBaseUrl replaces it with any saved address, and every derived
     * URL and origin check is built from it.
     */
    public static String baseUrl = "https://ls.cashier.example/m";
    public static String homePath = "/#/boss/homeCenter/home";
    public static String loginPath = "/login";
    /**
     * Stays empty until refreshUrls runs. initWindow calls refreshUrls before initCapacitor, so
     * homeUrl is filled by the time resolveBaseUrl reads it.
     */
    public static String homeUrl = "";
    public static String loginUrl = "";

    /**
     * Created with the activity, so it posts to the thread that built the activity. onDestroy
     * clears its queue so a pending splash removal cannot run after destruction.
     */
    private final Handler handler = new Handler();
    private ImageView splashImage;

    // 按键序列：上上下下上下上下返回，触发服务器地址切换对话框
    private final KeySequenceMatcher.Matcher serverDialogKeys;
    {
        // Nine key codes, in order. onKeyDown passes every key to the matcher, and the matcher is
        // given showServerDialog as the callback for this sequence.
        List<Integer> keys = Arrays.asList(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,KeyEvent.KEYCODE_BACK);
        serverDialogKeys = KeySequenceMatcher.create(new ArrayList<>(keys), this::showServerDialog);
    }


    /**
     * Built on the first back press at a root page and reused for later presses.
     */
    private AlertDialog exitDialog;

    /**
     * Editing starts from the current baseUrl. Each button stores an address through KernelPrefs
     * and finishes the activity, so the address takes effect only when a later onCreate reads it
     * in resolveBaseUrl.
     */
    private void showServerDialog() {
        final EditText editText = new EditText(this);
        editText.setText(baseUrl);

        new AlertDialog.Builder(this)
                .setTitle("更改服务器地址")
                .setView(editText)
                .setNeutralButton("确认", (dialog, which) -> {
                    KernelPrefs.setServerUrl(MainActivity.this, editText.getText().toString());
                    finish();
                })
                .setPositiveButton("正式服", (dialog, which) -> {
                    // The two preset buttons store fixed addresses and ignore the edited text.
                    KernelPrefs.setServerUrl(MainActivity.this, "https://ls.cashier.example/m");
                    finish();
                })
                .setNegativeButton("测试服", (dialog, which) -> {
                    KernelPrefs.setServerUrl(MainActivity.this, "https://cashiertest.cashier-test.example/m");
                    finish();
                }).create().show();
    }

    /**
     * Object exposed to page scripts. It is created in addJsInterface and released in onDestroy.
     */
    private WebAppInterface webAppInterface;

    private void initWindow() {
        // Must run before initCapacitor, which reads homeUrl as the default start page.
        refreshUrls();
        // 设置白色状态栏
        StatusBarHelper.getInstance().setStatusBarColor(getWindow(), android.graphics.Color.WHITE);
        StatusBarHelper.getInstance().setLightStatusBar(getWindow(), true);
    }

    private void addJsInterface() {
        // onStart runs on every return to the foreground. The flag keeps the object from being
        // registered more than once per activity instance under the script name "Assistant".
        if (interfaceAdded)
            return;
        interfaceAdded = true;
        webAppInterface = new WebAppInterface(this, getBridge());
        getBridge().getWebView().addJavascriptInterface(webAppInterface, "Assistant");
    }

    // 初始化Capacitor插件注册列表
    private void initCapacitor() {
        // Gives the saved server's home page if an address is saved, otherwise the default home
        // page. As a side effect it may replace baseUrl.
        final String initialUrl = resolveBaseUrl();
        // Only whitelist patterns from DomainUtils are allowed, and bridge logging and web
        // debugging are both off.
        final BridgeConfig bridgeConfig = new BridgeConfig.Builder(this)
                .setStartUrl(initialUrl)
                .setWhitelist(DomainUtils.getWhitelistPatterns())
                .setAppTags(App.getAppTagList(getApplication()))
                .setLoggingEnabled(false)
                .setWebDebugEnabled(false)
                .build();

        // setupBridge creates the WebView, so getBridge().getWebView() is usable only after this
        // call.
        setupBridge(
                Arrays.asList(
                        CapacitorSQLitePlugin.class,
                        AliPayCapPlugin.class,
                        AppMethodsCapPlugin.class,
                        AlbumCapPlugin.class,
                        BrightCapPlugin.class,
                        ClipboardCapPlugin.class,
                        ContactsCapPlugins.class,
                        HapticsCapPlugin.class,
                        KeyboardCapPlugin.class,
                        ScreenShotCapPlugin.class,
                        WebSettingCapPlugin.class,
                        WebViewUtilsCapPlugin.class,
                        DownloadCapPlugin.class,
                        WifiCapPlugin.class,
                        AudioCapPlugin.class,
                        QrCaptureCapPlugin.class,
                        WxCapPlugin.class,
                        AuthCapPlugin.class,
                        HidCapPlugin.class,
                        SafeWebViewOverrideCapPlugin.class
                ),
                bridgeConfig);
    }

    /**
     * 加载 intent 中携带的 URL
     */
    private void loadIntentUrl(Intent intent) {
        String loadUrl = getTargetUrl(intent);
        String currentUrl = this.getBridge().getWebView().getUrl();
        // 判断是否需要加载新的URL
        if (loadUrl == null || loadUrl.isEmpty() || currentUrl.startsWith(loadUrl)) {
            return;
        }

        // Also skips a target that differs from the current URL only in letter case.
        if (!loadUrl.equalsIgnoreCase(this.getBridge().getWebView().getUrl())) {
            if (this.getBridge() != null) {
                this.getBridge().getWebView().loadUrl(loadUrl);
            }
        }
    }

    /**
     * 从 intent 中取出要打开的 URL
     *
     * @return url，没有则为 null
     */
    private String getTargetUrl(Intent intent) {
        if (intent == null) {
            return null;
        }
        String url = null;
        // 获取跳转url
        String extraKeyUrl = intent.getStringExtra("EXTRA_KEY_TO_URL");
        if (extraKeyUrl != null && !extraKeyUrl.isEmpty()) {
            if (extraKeyUrl.startsWith("http")) {
                if (!isSameOriginAsBase(extraKeyUrl)) {
                    // Returning here also skips the order-extras branch below, so an off-origin
                    // URL yields no page even when order extras are present.
                    return null;
                }
                url = extraKeyUrl;
            } else {
                url = baseUrl + extraKeyUrl;
            }
        }
        // 拼接订单参数
        String urlStr = intent.getStringExtra("EXTRA_KEY_URL");
        // Reached when there is no EXTRA_KEY_TO_URL. Example:
        // baseUrl + "/#/boss/wscCenter/OrderManage?shopId=1&orderId=2&orderType=3".
        if (url == null && urlStr != null) {
            // A missing shop, order or type extra is concatenated as the text "null".
            String[] params = {intent.getStringExtra("EXTRA_KEY_SHOP_ID"),
                    intent.getStringExtra("EXTRA_KEY_ORDER_ID"),
                    intent.getStringExtra("EXTRA_KEY_ORDER_TYPE")};
            url = baseUrl + urlStr + "?shopId=" + params[0] + "&orderId=" + params[1] + "&orderType=" + params[2];
        }
        return url;
    }

    /**
     * Compares scheme and host ignoring case, and the port exactly. Uri.getPort gives -1 when no
     * port is written, so an explicit ":443" does not match a URL that has no port.
     */
    private static boolean isSameOriginAsBase(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    public void onBackPressed() {
        // When the web app has a backButton listener on the App plugin, the press goes to
        // BridgeActivity's handling; otherwise the native navigation below runs.
        if (bridge.getPlugin("App").getInstance().hasListeners("backButton")) {
            super.onBackPressed();
        } else {
            handleBackNavigation();
        }
    }

    private void handleBackNavigation() {
        WebView webView = this.getBridge().getWebView();
        String url = webView != null ? webView.getUrl() : null;
        // Root pages ask before exiting instead of stepping back. These are the home page and the
        // login-init and shop-list pages on the production and test hosts. A null WebView also
        // shows the dialog.
        if (webView == null
                || url.startsWith(homeUrl)
                || url.startsWith("https://passport.cashier.example/#/mobileInit")
                || url.startsWith("https://passporttest.cashier-test.example/#/mobileInit")
                || url.startsWith("https://centertest.cashier-test.example/#/shopList")
                || url.startsWith("https://center.cashier.example/#/shopList")
        ) {
            if (exitDialog == null) {
                exitDialog = new AlertDialog.Builder(this)
                        .setMessage("确定要退出吗？")
                        .setPositiveButton("退出", (dialog, which) -> finish())
                        .setNegativeButton("取消", null)
                        .create();
            }
            exitDialog.show();
        } else {
            // An order page carrying an orderId query loads the plain order list instead of going
            // back. For example, baseUrl + "/#/boss/wscCenter/OrderManage?orderId=5" loads baseUrl
            // + "/#/boss/wscCenter/OrderManage".
            if (url.startsWith(baseUrl + "/#/boss/wscCenter/OrderManage?orderId")) {
                webView.loadUrl(baseUrl + "/#/boss/wscCenter/OrderManage");
            } else {
                webView.goBack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 非X5内核时强制使用系统内核
        if (KernelPrefs.getKernel(MainActivity.this) != KernelType.TBS) {
            QbSdk.forceSysWebView();
            KernelPrefs.setKernel(MainActivity.this, KernelType.WEBKIT);
        }

        super.onCreate(savedInstanceState);
        // 初始化window
        initWindow();
        // 加载splash
        showSplashOverlay();
        // 初始化Capacitor
        initCapacitor();

        // 设置事件上报基础参数
        Sentry.configureScope(scope -> configureSentryScope(scope));

        // Receives baseUrl after resolveBaseUrl may have replaced it.
        AppEnv.setBaseUrl(baseUrl);
        AppEnv.setAppTags(App.getAppTagList(getApplication()));
    }

    private boolean interfaceAdded = false;

    /**
     * Loads the page an intent carries: the launch intent, which BridgeActivity hands here once
     * setupBridge has made the WebView, and a push tapped while the app is open (singleTask).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadIntentUrl(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        addJsInterface();
    }


    @Override
    public void onDestroy() {
        if (webAppInterface != null) {
            webAppInterface.destroyJsBridge();
            webAppInterface = null;
        }

        // A null token removes every pending callback, including the delayed splash removal.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When consumeKey returns true, the key does not reach the default handling.
        if (serverDialogKeys.consumeKey(keyCode, event)) return true;

        return super.onKeyDown(keyCode, event);
    }

    private void showSplashOverlay() {
        // 创建splash
        splashImage = new ImageView(this);
        splashImage.setImageResource(R.drawable.splash);
        // FIT_XY stretches the image to fill the screen, whatever its aspect ratio.
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // setForceDarkAllowed only exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 禁止强制暗黑模式
            splashImage.setForceDarkAllowed(false);
        }
        // 将splash加入到控件中
        WindowManager.LayoutParams layoutParameters = new WindowManager.LayoutParams();
        layoutParameters.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParameters.height = WindowManager.LayoutParams.MATCH_PARENT;
        addContentView(splashImage, layoutParameters);
        // 延时1500ms移除splash
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashImage != null) {
                    ((ViewGroup) splashImage.getParent()).removeView(splashImage);
                }
            }
        }, 1500);
    }

    private void configureSentryScope(IScope scope) {
        // Records the kernel that actually loaded, which can differ from the saved preference.
        scope.setTag("kernel", QbSdk.isX5Core() ? "TBS" : "WEBKIT");
        scope.setExtra("user-agent", this.getBridge().getWebView().getSettings().getUserAgentString());
    }

    /**
     * Must be called after every change to baseUrl, or homeUrl and loginUrl keep pointing at the
     * old server.
     */
    private static void refreshUrls() {
        homeUrl = baseUrl + homePath;
        loginUrl = baseUrl + loginPath;
    }

    /**
     * 读取已保存的服务器地址，有则更新 baseUrl 并刷新 homeUrl、loginUrl。
     *
     * @return 首页 URL
     */
    private String resolveBaseUrl() {
        // Defaults to the homeUrl already built by initWindow. A null or empty saved value keeps
        // that default and leaves baseUrl unchanged.
        String resolved = homeUrl;
        final String saved = KernelPrefs.getServerUrl(this);
        if (!TextUtils.isEmpty(saved)) {
            baseUrl = saved;         // ★ 更新类字段
            refreshUrls();           // ★ 同步刷新 homeUrl / loginUrl
            resolved = homeUrl;
        }
        return resolved;
    }
}
