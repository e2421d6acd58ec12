/*
 * Exposes three capture actions to web-page JavaScript through the plugin bridge: a general photo,
 * a two-sided card photo and a face liveness check. load creates one helper per action on the
 * bridge's activity. Each plugin method builds a callback that turns the helper's failure into a
 * call rejection and its success into a resolved object, then hands that callback and the call's
 * options to the helper. Because the helpers are created in load, the plugin methods rely on load
 * having run before any call arrives.
 */
package cc.dormerex.lib_auth;

import cc.dormerex.lib_auth.card.CardCapture;
import cc.dormerex.lib_auth.face.FaceLiveness;
import cc.dormerex.lib_auth.face.FaceLivenessHelper;
import cc.dormerex.lib_auth.normal.NormalCapture;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

@CapacitorPlugin(name = "Auth")
@Keep
public class AuthCapPlugin extends Plugin {
    /**
     * Created once in load and reused for every call from JavaScript.
     */
    private FaceLiveness mFaceLiveliness;
    private NormalCapture mNormalCapture;
    private CardCapture mCardCapture;

    @Keep
    @PluginMethod
    public void normalCapture(PluginCall call){
        // Falls back to a license-type value when the call gives no type; the string is passed
        // unchanged to the capture helper.
        String type = call.getString("type","shop_business_license");

        NormalCapture.Callback callback = new NormalCapture.Callback() {
            @Override
            public void onFail(String msg) {

                // The helper's message is dropped, so JavaScript sees the same fixed rejection
                // text for every failure here.
                call.reject("拍照失败");
            }

            @Override
            public void onSuccess(String base64) {
                JSObject modelResult = new JSObject();
                // Result shape for JavaScript is {value: the base64 string from the helper}.
                modelResult.put("value", base64);

                call.resolve(modelResult);
            }
        };

        mNormalCapture.start(type,callback);
    }

    @Keep
    @PluginMethod
    public void cardCapture(PluginCall call){
        // This default makes CardCaptureActivity choose its ID-card layout.
        String type = call.getString("type","EXTRA_TYPE_ID");

        CardCapture.CardCaptureCallback callback = new CardCapture.CardCaptureCallback() {
            @Override
            public void onFail(String msg) {
                call.reject("拍照失败");
            }

            @Override
            public void onSuccess(String front,String back) {
                JSObject modelResult = new JSObject();
                // Both sides come back under separate keys; either may be null if the capture
                // activity's result lacked that extra.
                modelResult.put("front",front);
                modelResult.put("back",back);
                call.resolve(modelResult);
            }
        };

        mCardCapture.start(type,callback);
    }

    @Keep
    @PluginMethod
    public void faceCapture(PluginCall call){

        // A missing or null encrypt option counts as false, so only an explicit true asks for
        // encryption.
        boolean isEncrypt = Boolean.TRUE.equals(call.getBoolean("encrypt"));

        FaceLiveness.FaceLivenessCallback callback = new FaceLiveness.FaceLivenessCallback() {
            @Override
            public void onFail() {
                call.reject("人脸识别失败");
            }

            @Override
            public void onSuccess(String value) {
                // A null from the helper is turned into an empty string, so the resolved value is
                // never null.
                String result = value == null ? "" : value;

                JSObject modelResult = new JSObject();
                modelResult.put("value", result);

                call.resolve(modelResult);
            }
        };

        mFaceLiveliness.start(callback,isEncrypt);
    }

    @Override
    public void load() {
        super.load();

        // Built here because the bridge and its activity are available once load runs; each helper
        // is bound to this one activity.
        mNormalCapture = new NormalCapture(getBridge().getActivity());
        mCardCapture = new CardCapture(getBridge().getActivity());
        mFaceLiveliness = FaceLivenessHelper.getFaceLiveness(getBridge().getActivity());
    }
}
