/*
 * Shows the page named by EXTRA_URL in a bridge web view whose allowed domains come from
 * DomainUtils.getWhitelistPatterns(), and registers a large set of native plugins with it.
 * onCreate sets a white status bar with dark icons and rejects a missing or empty URL before
 * openWebView runs. openWebView then reads optional extras that choose the action bar style and
 * the navigation mode, builds the config, and passes it with the plugin list to setupBridge. The
 * up arrow finishes the activity.
 */
package cc.dormerex.cashiermanage.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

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
import cc.dormerex.lib_app.keyboard.KeyboardCapPlugin;
import cc.dormerex.lib_app.screenshot.ScreenShotCapPlugin;
import cc.dormerex.lib_app.sqlite.CapacitorSQLitePlugin;
import cc.dormerex.lib_app.websetting.WebSettingCapPlugin;
import cc.dormerex.lib_app.webview.WebViewUtilsCapPlugin;
import cc.dormerex.lib_app.wifi.WifiCapPlugin;
import cc.dormerex.lib_audio.AudioCapPlugin;
import cc.dormerex.lib_qrcode.QrCaptureCapPlugin;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.BridgeConfig;
import cc.dormerex.lib_wechat.WxCapPlugin;

import app.core.StatusBarHelper;
import app.core.DomainUtils;

import java.util.Arrays;

public class SafeWebViewActivity extends BridgeActivity {

    private void openWebView() {
        BridgeConfig.Builder builder = new BridgeConfig.Builder(this)
                .setWhitelist(DomainUtils.getWhitelistPatterns())
                .setStartUrl(getIntent().getStringExtra("EXTRA_URL"))
                .setShowLoading(false)
                .setShowErrorPage(false)
                .setAppTags(App.getAppTagList(getApplication()))
                .setNavigationMode("auto");

        // Extras are read here to adjust both the action bar and the builder; with no extras the
        // action bar is left untouched and navigation stays "auto".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String actionBarStyle = bundle.getString("EXTRA_ACTIONBAR_STYLE");
            if (getSupportActionBar() != null) {
                // Only the exact value "_custom" hides the action bar and leaves navigation chrome
                // to the page; any other value, or none, shows the up arrow that
                // onOptionsItemSelected handles.
                if (actionBarStyle != null && actionBarStyle.equals("_custom")) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            String navigationMode = bundle.getString("EXTRA_NAVIGATION_MODE");
            if (navigationMode != null) {
                // Only "auto" and "custom" reach the builder, and the match is case-sensitive: for
                // example "CUSTOM" or "none" falls to default and keeps the "auto" set above.
                switch (navigationMode){
                    case "auto":
                        builder.setNavigationMode("auto");
                        break;
                    case "custom":
                        builder.setNavigationMode("custom");
                        break;
                    default:
                        //ignore
                }
            }
        }

        BridgeConfig config = builder.build();
        // Each listed class is registered with the bridge along with the config, so a capability
        // left out of this list is not set up by this call.
        setupBridge(Arrays.asList(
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
                SafeWebViewOverrideCapPlugin.class
        ), config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏
        StatusBarHelper.getInstance().setStatusBarColor(getWindow(), Color.WHITE);
        StatusBarHelper.getInstance().setLightStatusBar(getWindow(), true);


        if (getIntent() != null) {
            String url = getIntent().getStringExtra("EXTRA_URL");
            if (url == null || TextUtils.isEmpty(url)) {
                Toast.makeText(this, "请传入URL", Toast.LENGTH_SHORT).show();
                finish();
                // Finishing and returning here keeps openWebView, which reads EXTRA_URL again,
                // from building a bridge without a start page.
                return;
            }
        }
        openWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
