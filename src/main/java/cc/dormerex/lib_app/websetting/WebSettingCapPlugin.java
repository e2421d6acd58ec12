/*
 * Capacitor-style plugin that exposes WebView text zoom and a day/night setting to JavaScript,
 * delegating the work to WebSettingHelper. On load it aligns the WebView's text zoom with the
 * system text zoom. Each call does its WebView work on the main thread and then resolves or
 * rejects the call.
 */
package cc.dormerex.lib_app.websetting;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;
import settings.WebSettingHelper;
import textzoom.TextZoomUtils;

@CapacitorPlugin(name = "WebSetting")
@Keep
public class WebSettingCapPlugin extends Plugin {

    /**
     * Created in load, so the plugin methods assume load has already run.
     */
    private WebSettingHelper webSetting;

    @Override
    public void load() {
        super.load();
        webSetting = new WebSettingHelper(getActivity());
        initWebViewTextZoom();
    }

    private void initWebViewTextZoom() {
        bridge.executeOnMainThread(() -> {
            // Zoom is rewritten only when the two values differ: a WebView at 100 with the system
            // at 115 becomes 115.
            int webViewTextZoom = webSetting.getTextZoom(getBridge().getWebView());
            int systemTextZoom = TextZoomUtils.getSystemTextZoom(getActivity());
            if (webViewTextZoom != systemTextZoom) {
                webSetting.setTextZoom(getBridge().getWebView(), systemTextZoom);
            }
        });
    }

    @PluginMethod
    @Keep
    public void setTextZoom(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            // A missing value arrives as null and rejects the call; any integer is passed on
            // without a range check.
            Integer textZoom = call.getInt("value");
            if (textZoom == null) {
                call.reject("请传入正确的值");
                return;
            }
            webSetting.setTextZoom(getBridge().getWebView(), textZoom);
            call.resolve();
        });
    }

    @PluginMethod
    @Keep
    public void getTextZoom(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            JSObject ret = new JSObject();
            ret.put("value", webSetting.getTextZoom(getBridge().getWebView()));
            call.resolve(ret);
        });
    }

    @PluginMethod
    @Keep
    public void setDayOrNight(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            // Null means the value is absent; true or false is forwarded unchanged.
            Boolean value = call.getBoolean("value");
            if (value == null) {
                call.reject("请传入正确的参数");
                return;
            }
            webSetting.setDayOrNight(getBridge().getWebView(), value);
            call.resolve();
        });
    }

}
