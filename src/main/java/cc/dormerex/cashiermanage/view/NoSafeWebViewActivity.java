/*
 * Opens the page named by the intent's EXTRA_URL extra in a bridge web view whose whitelist is the
 * single pattern "*", and registers only the app-methods and common-override plugins for it.
 * onCreate sets a white status bar with dark icons and shows the up arrow. It closes the screen
 * with a toast when the URL is missing or empty, and only otherwise calls openWebView to build the
 * config and call setupBridge. onOptionsItemSelected handles the up arrow by finishing.
 */
package cc.dormerex.cashiermanage.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import cc.dormerex.cashiermanage.global.App;
import cc.dormerex.cashiermanage.lib.CommonOverrideCapPlugin;
import cc.dormerex.lib_app.app.AppMethodsCapPlugin;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.BridgeConfig;

import app.core.StatusBarHelper;

import java.util.Arrays;

/**
 * 不做域名校验的WebView
 */
public class NoSafeWebViewActivity extends BridgeActivity {

    private void openWebView() {
        BridgeConfig.Builder builder = new BridgeConfig.Builder(this)
                .setWhitelist(new String[]{"*"})
                .setStartUrl(getIntent().getStringExtra("EXTRA_URL"))
                .setShowLoading(false)
                .setShowErrorPage(false)
                .setAppTags(App.getAppTagList(getApplication()))
                .setNavigationMode("auto");

        builder.setNavigationMode("auto");
        BridgeConfig config = builder.build();
        // These two plugin classes are registered together with the built config, so a native
        // capability for this screen needs its class added to this list.
        setupBridge(Arrays.asList(AppMethodsCapPlugin.class, CommonOverrideCapPlugin.class), config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏
        StatusBarHelper.getInstance().setStatusBarColor(getWindow(), Color.WHITE);
        StatusBarHelper.getInstance().setLightStatusBar(getWindow(), true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null) {
            String url = getIntent().getStringExtra("EXTRA_URL");
            if (url == null || TextUtils.isEmpty(url)) {
                Toast.makeText(this, "请传入URL", Toast.LENGTH_SHORT).show();
                finish();
                // Returning here keeps openWebView from running on a finishing activity, where it
                // would build a bridge with no start URL.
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
