/*
 * Picks resultStatus, result and memo out of an SDK pay result map and returns them under the same
 * keys as a plugin result object.
 */
package cc.dormerex.lib_alipay;

import android.text.TextUtils;

import cc.dormerex.lib_webview.JSObject;

import java.util.Map;

public class PayResultMapper {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResultMapper(Map<String, String> result){
        if(result == null){
            return;
        }
        // Other keys are ignored, and a key absent from the map, or a null map, leaves its field
        // null.
        for (String key : result.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                this.resultStatus = result.get(key);
            } else if (TextUtils.equals(key, "result")) {
                this.result = result.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                this.memo = result.get(key);
            }
        }
    }

    public JSObject toPluginResult(){
        JSObject pluginResult = new JSObject();
        pluginResult.put("resultStatus", this.resultStatus);
        pluginResult.put("memo", this.memo);
        pluginResult.put("result", this.result);
        return pluginResult;
    }

}
