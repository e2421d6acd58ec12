/*
 * Parses the auth fields once, in the constructor, and adds them to the pay plugin output whenever
 * toPluginResult is called.
 */
package cc.dormerex.lib_alipay;

import android.text.TextUtils;

import cc.dormerex.lib_webview.JSObject;

import java.util.Map;

/**
 * Turns an auth result into plugin output: the three keys PayResultMapper copies, and result_code, auth_code
 * and alipay_open_id read from the "result" string (key=value pairs joined by &). Absent keys stay null.
 */
public class AuthResultMapper {
    private final PayResultMapper payResult;
    private String resultCode;
    private String authCode;
    private String alipayOpenId;

    // With removeQuotes, the quotes around a value ("...") are dropped.
    public AuthResultMapper(Map<String, String> result, boolean removeQuotes){
        this.payResult = new PayResultMapper(result);
        // A null map or an empty "result" leaves the three fields null; the pay part is still
        // built from the same map.
        if(result == null || TextUtils.isEmpty(result.get("result"))){
            return;
        }
        // E.g. result_code=200&auth_code="abc" with removeQuotes gives resultCode 200 and authCode
        // abc.
        for (String pair : result.get("result").split("&")) {
            // Splits at the first '=' only, so values may themselves contain '='. Pairs with no
            // '=' are skipped.
            int split = pair.indexOf('=');
            if (split < 0) {
                continue;
            }
            String key = pair.substring(0, split);
            String value = pair.substring(split + 1);
            // The length check keeps a lone quote character from counting as both an opening and a
            // closing quote.
            if (removeQuotes && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (TextUtils.equals(key, "result_code")) {
                this.resultCode = value;
            } else if (TextUtils.equals(key, "auth_code")) {
                this.authCode = value;
            } else if (TextUtils.equals(key, "alipay_open_id")) {
                this.alipayOpenId = value;
            }
        }
    }

    public JSObject toPluginResult(){
        // Starts from the pay output and adds the auth keys, whose values are null when they were
        // absent.
        JSObject pluginResult = payResult.toPluginResult();
        pluginResult.put("resultCode", this.resultCode);
        pluginResult.put("authCode", this.authCode);
        pluginResult.put("alipayOpenId", this.alipayOpenId);
        return pluginResult;
    }

}
