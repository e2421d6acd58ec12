package cc.dormerex.lib_qrcode;

import cc.dormerex.lib_webview.BridgeCall;
import cc.dormerex.lib_webview.BridgeMethod;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.ResultObject;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import keep.Preserve;
import qrcapture.QrCapture;

/**
 * 二维码扫描插件
 */
@CapacitorPlugin(name = "QrCode")
@Preserve
public class QrCaptureCapPlugin extends Plugin {
    private QrCapture qrCapture;

    @Override
    public void load() {
        super.load();
        // Created in load() with the bridge activity, so scan() only works after the plugin has
        // loaded.
        qrCapture = new QrCapture(getBridge().getActivity());
    }

    @BridgeMethod
    @Preserve
    public void scan(BridgeCall call) {
        // Resolves with {value} on success. Any failure rejects the call with the scanner's
        // message.
        qrCapture.scan(new QrCapture.Callback() {
            @Override
            public void onSuccess(String value) {
                ResultObject result = new ResultObject();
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
