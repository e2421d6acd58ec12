/*
 * Copies returnUrl and resultCode from an H5 pay result into a plugin result object; a null model
 * leaves both fields null, yet both keys are still put.
 */
package cc.dormerex.lib_alipay;

import com.alipay.sdk.util.H5PayResultModel;

import cc.dormerex.lib_webview.JSObject;

public class H5PayResultMapper {
    private String returnUrl;
    private String resultCode;

    public H5PayResultMapper(H5PayResultModel h5PayResult){
        if(h5PayResult == null){
            return;
        }
        this.returnUrl = h5PayResult.getReturnUrl();
        this.resultCode = h5PayResult.getResultCode();
    }

    public JSObject toPluginResult(){
        JSObject pluginResult = new JSObject();
        pluginResult.put("returnUrl", this.returnUrl);
        pluginResult.put("resultCode", this.resultCode);
        return pluginResult;
    }

}
