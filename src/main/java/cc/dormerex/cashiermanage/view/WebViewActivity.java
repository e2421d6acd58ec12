/*
 * Shows a bridged web view for a URL passed in the launching intent. onCreate closes the activity
 * with a toast when "EXTRA_URL" is missing or empty; otherwise initWebView builds a BridgeConfig
 * from fixed defaults plus optional intent extras, then passes it with a fixed plugin list to
 * setupBridge. The action bar's home button closes the activity.
 */
package cc.dormerex.cashiermanage.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import cc.dormerex.cashiermanage.global.App;
import cc.dormerex.lib_app.app.AppMethodsCapPlugin;
import cc.dormerex.lib_app.bright.BrightCapPlugin;
import cc.dormerex.lib_app.clipboard.ClipboardCapPlugin;
import cc.dormerex.lib_app.haptics.HapticsCapPlugin;
import cc.dormerex.lib_app.keyboard.KeyboardCapPlugin;
import cc.dormerex.lib_app.websetting.WebSettingCapPlugin;
import cc.dormerex.lib_app.webview.WebViewUtilsCapPlugin;
import cc.dormerex.lib_webview.BridgeConfig;
import cc.dormerex.lib_webview.BridgeActivity;

import java.util.Arrays;
import java.util.List;

public class WebViewActivity extends BridgeActivity {

    private void initWebView() {
        BridgeConfig.Builder builder = new BridgeConfig.Builder(this)
                .setWhitelist(new String[]{"*.dormerex.cc", "*.dormerex.me"})
                .setStartUrl(getIntent().getStringExtra("EXTRA_URL"))
                .setHtml5Mode(false)
                .setLoggingEnabled(false)
                .setWebDebugEnabled(App.isDebuggable(getApplication()))
                .setNavigationMode("auto");
        // Assigned only after the extras below have adjusted the builder.
        BridgeConfig config;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            final String ACTIONBAR_STYLE_KEY = "EXTRA_ACTIONBAR_STYLE";
            String actionbarStyle = bundle.getString(ACTIONBAR_STYLE_KEY);
            // The action bar can be absent, so both branches are guarded.
            if (this.getSupportActionBar() != null) {
                // Only the exact value "_custom" hides the bar; any other value, including a
                // missing one, shows the up arrow instead.
                if (actionbarStyle != null && actionbarStyle.equals("_custom")) {
                    this.getSupportActionBar().hide();
                } else {
                    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            final String NAVIGATION_MODE_KEY = "EXTRA_NAVIGATION_MODE";
            String mode = bundle.getString(NAVIGATION_MODE_KEY);
            // Only "custom" changes the mode; "auto" re-sets the builder's default, and any other
            // value, such as "manual", leaves it "auto".
            if(mode != null){
                if(!mode.equals("custom")){
                    if(mode.equals("auto")){
                        builder.setNavigationMode("auto");
                    }
                } else {
                    builder.setNavigationMode("custom");
                }
            }

        }
        // Building after the extras are read is what lets them override the defaults.
        config = builder.build();

        /* 填写静态插件配置 */
        List<Class<?>> pluginList = Arrays.asList(
                AppMethodsCapPlugin.class,
                BrightCapPlugin.class,
                ClipboardCapPlugin.class,
                HapticsCapPlugin.class,
                WebSettingCapPlugin.class,
                KeyboardCapPlugin.class,
                WebViewUtilsCapPlugin.class,
                cc.dormerex.cashiermanage.lib.CommonOverrideCapPlugin.class
        );
        /* 初始化配置生效 */
        setupBridge(pluginList, config);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.getIntent() != null){
            String url = this.getIntent().getStringExtra("EXTRA_URL");
            // The null check is redundant with TextUtils.isEmpty, which also treats null as empty.
            if(url == null || TextUtils.isEmpty(url)){
                Toast.makeText(this, "请传入URL", Toast.LENGTH_SHORT).show();
                finish();
                // Returning keeps initWebView from running on an activity that is already
                // finishing.
                return;
            }
        }
        initWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This id comes from the up arrow enabled in initWebView.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
