/*
 * Turns JSON text from the page into PluginCall objects and turns each answer back into a script
 * call. The bridge does the dispatching and the evaluation. Every call it builds carries this
 * handler, so answers come back to onResponse on whatever thread resolved or rejected. eval then
 * moves the script onto the main thread.
 */
package cc.dormerex.lib_webview;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's way into the plugins: the bridge adds one to its WebView as the JS interface
 * "androidBridge", and the page script (WebViewBridge.PAGE_SCRIPT) posts each call to it.
 * <pre>
 * page -> native: androidBridge.postMessage('{"callbackId":"1","pluginId":"App","methodName":"getInfo","options":{}}')
 * native -> page: window.Plugins.fromNative({"callbackId":"1","pluginId":"App","methodName":"getInfo",
 *                 "success":true,"data":{...}})   or   "success":false,"error":{"message":"..."}
 * </pre>
 * Native code may call plugins too (callPluginMethod) and override onResponse to take the answers itself.
 */
public class PluginMessageHandler {
    public static final String JS_INTERFACE = "androidBridge";
    private final WebViewBridge bridge;

    public PluginMessageHandler(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSObject msg = new JSObject(message);
            JSONObject options = msg.optJSONObject("options");
            callPluginMethod(msg.getString("callbackId"), msg.getString("pluginId"), msg.getString("methodName"),
                    new JSObject(options == null ? "{}" : options.toString()));
        } catch (JSONException e) {
            AppLogger.info("Unreadable page message: " + message);
        }
    }

    public void callPluginMethod(String callbackId, String pluginId, String methodName, JSObject options) {
        bridge.callPluginMethod(new PluginCall(this, pluginId, callbackId, methodName, options));
    }

    /** Exactly one of the two results is set. By default the answer goes to the page. */
    public void onResponse(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        JSObject answer = new JSObject();
        answer.put("callbackId", call.getCallbackId());
        answer.put("pluginId", call.getPluginId());
        answer.put("methodName", call.getMethodName());
        answer.put("success", errorResult == null);
        if (errorResult == null) {
            answer.put("data", successResult.getData());
        } else {
            answer.put("error", errorResult.getData());
        }
        // The answer's text is a JSON object literal, which is also valid JavaScript, so it goes
        // into the call with no further quoting.
        bridge.eval("window.Plugins.fromNative(" + answer + ")");
    }
}
