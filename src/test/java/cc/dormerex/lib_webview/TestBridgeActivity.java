package cc.dormerex.lib_webview;

import android.os.Bundle;

import app.core.DomainUtils;

import java.util.Collections;
import java.util.List;

/**
 * Test host for plugin jobs while MainActivity does not build: a BridgeActivity that calls
 * setupBridge with the plugin classes a test sets in {@link #plugins} (as MainActivity lists them),
 * with MainActivity's config. Everything else is the real bridge. See {@link Page} for use.
 */
public class TestBridgeActivity extends BridgeActivity {
    public static final String START_URL = "https://shop-one.example/m";
    public static List<Class<?>> plugins = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBridge(plugins, new BridgeConfig.Builder(this)
                .setStartUrl(START_URL)
                .setWhitelist(DomainUtils.getWhitelistPatterns())
                .build());
    }
}
