/*
 * Exposes a "QrCode" plugin whose scan method runs a QrCapture scan and resolves the call with the
 * scanned text under "value", or rejects it with the failure message. load builds the QrCapture
 * from the bridge's activity, so scan relies on load having run first.
 */
package cc.dormerex.lib_qrcode;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;
import qrcapture.QrCapture;

/**
 * 二维码扫描插件
 */
@CapacitorPlugin(name = "QrCode")
@Keep
public class QrCaptureCapPlugin extends Plugin {
    private QrCapture qrCapture;

    @Override
    public void load() {
        super.load();
        qrCapture = new QrCapture(getBridge().getActivity());
    }

    @PluginMethod
    @Keep
    public void scan(PluginCall call) {
        qrCapture.scan(new QrCapture.Callback() {
            @Override
            public void onSuccess(String value) {
                JSObject result = new JSObject();
                result.put("value", value);
                call.resolve(result);
            }

            @Override
            public void onFail(String errorMsg) {
                call.reject(errorMsg);
            }
        });
    }
}
