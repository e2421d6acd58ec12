/*
 * Exposes app-level methods to web code: exiting, device and version info, screen and bar sizes,
 * and the active state. load creates the DeviceInfo that most getters read. It also registers
 * listeners that forward app state changes and restored results as plugin events, and installs a
 * back-press callback. handleOnDestroy clears DeviceInfo and the listeners, after which the
 * getters that need it reject. Exit paths unset the app listeners before finishing the activity.
 */
package cc.dormerex.lib_app.app;

import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

@CapacitorPlugin(name = "App")
@Keep

public class AppMethodsCapPlugin extends Plugin {

    /**
     * Event names passed to notifyListeners for state changes, restored results and back presses.
     */
    private static final String EVENT_STATE_CHANGE = "appStateChange";
    private static final String EVENT_RESTORED_RESULT = "appRestoredResult";
    private static final String EVENT_BACK_BUTTON = "backButton";

    /**
     * Set in load and cleared in handleOnDestroy; every getter that uses it rejects while it is
     * null.
     */
    private DeviceInfo deviceInfo;

    /**
     * Detaches both app listeners installed in load so they stop forwarding events.
     */
    private void unsetAppListeners() {
        getBridge().getApp().setAppRestoredListener(null);
        getBridge().getApp().setStatusChangeListener(null);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void exitApp(PluginCall call) {
        // The call is neither resolved nor rejected; the activity simply finishes.
        unsetAppListeners();
        getActivity().finish();
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void exitAppWithDialog(PluginCall call) {
        // Runs on the main thread because the dialog must be shown there. The exit button calls
        // exitApp, the cancel button only closes the dialog, and the call is not resolved either
        // way.
        getBridge().executeOnMainThread(() -> {
            new AlertDialog.Builder(getBridge().getActivity())
                    .setMessage("确定要退出吗？")
                    .setPositiveButton("退出", (dialog, which) -> this.exitApp(call))
                    .setNegativeButton("取消", null)
                    .create().show();
        });
    }

    @PluginMethod()
    @Keep
    public void getDeviceID(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("deviceID", AppIdentity.getId());
        call.resolve(ret);
    }

    @PluginMethod()
    @Keep
    public void getInfo(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get App Info");
            return;
        }
        JSObject ret = this.deviceInfo.getDeviceInfo();
        // getVersionCode returns an empty string when package info cannot be read, and that is
        // treated as a failure here.
        if (TextUtils.isEmpty(ret.getString("versionCode"))) {
            call.reject("Unable to get App Info");
            return;
        }

        // The id from AppIdentity is added on top of the fields DeviceInfo supplies.
        ret.put("deviceID", AppIdentity.getId());
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getNavigationBarHeight(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get navigation bar height");
            return;
        }

        JSObject ret = new JSObject();
        int navigationBarHeight = this.deviceInfo.getNavigationBarHeight();
        ret.put("navigationBarHeight", navigationBarHeight);
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getScreenDimensions(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get screen dimensions");
            return;
        }

        // Gathers all five measurements in one result; webViewAvailableHeight is screen height
        // minus both bar heights, as DeviceInfo computes it.
        JSObject ret = new JSObject();
        int statusBarHeight = this.deviceInfo.getStatusBarHeight();
        ret.put("statusBarHeight", statusBarHeight);
        int navigationBarHeight = this.deviceInfo.getNavigationBarHeight();
        ret.put("navigationBarHeight", navigationBarHeight);
        int screenWidth = this.deviceInfo.getScreenWidth();
        ret.put("screenWidth", screenWidth);
        int screenHeight = this.deviceInfo.getScreenHeight();
        ret.put("screenHeight", screenHeight);
        int webViewAvailableHeight = this.deviceInfo.getWebViewAvailableHeight();
        ret.put("webViewAvailableHeight", webViewAvailableHeight);
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getScreenHeight(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get screen height");
            return;
        }

        JSObject ret = new JSObject();
        int screenHeight = this.deviceInfo.getScreenHeight();
        ret.put("screenHeight", screenHeight);
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getScreenWidth(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get screen width");
            return;
        }

        JSObject ret = new JSObject();
        int screenWidth = this.deviceInfo.getScreenWidth();
        ret.put("screenWidth", screenWidth);
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getSdkVersion(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get sdk version");
            return;
        }
        JSObject ret = new JSObject();
        int sdkVersion = this.deviceInfo.getSdkVersionCode();
        ret.put("sdkVersion", sdkVersion);
        call.resolve(ret);
    }


    @PluginMethod
    @Keep
    public void getState(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads the bridge's app state instead of deviceInfo, so this method has no reject path.
        ret.put("isActive", bridge.getApp().isActive());
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getStatusBarHeight(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get status bar height");
            return;
        }
        JSObject ret = new JSObject();

        int statusBarHeight = this.deviceInfo.getStatusBarHeight();
        ret.put("statusBarHeight", statusBarHeight);
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getVersion(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get version");
            return;
        }

        JSObject ret = new JSObject();
        String versionName = this.deviceInfo.getVersionName();
        ret.put("version", versionName);
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getVersionCode(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get version code");
            return;
        }

        JSObject ret = new JSObject();
        String versionCode = this.deviceInfo.getVersionCode();
        ret.put("versionCode", versionCode);
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getWebViewAvailableHeight(PluginCall call) {
        if (this.deviceInfo == null) {
            call.reject("Unable to get webView available height");
            return;
        }
        JSObject ret = new JSObject();
        int webViewAvailableHeight = this.deviceInfo.getWebViewAvailableHeight();
        ret.put("webViewAvailableHeight", webViewAvailableHeight);
        call.resolve(ret);
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared before the listeners are removed, so getter calls that arrive after destroy
        // reject.
        this.deviceInfo = null;
        this.unsetAppListeners();
        super.handleOnDestroy();
    }

    @Override
    public void load() {
        super.load();
        // Built from the plugin context after super.load; every deviceInfo-based getter depends on
        // this.
        this.deviceInfo = new DeviceInfo(getContext());

        // Forwards each active or inactive change as an appStateChange event carrying isActive.
        getBridge().getApp().setStatusChangeListener((isActive) -> {
            JSObject ret = new JSObject();
            ret.put("isActive", isActive);
            notifyListeners(EVENT_STATE_CHANGE, ret, false);
        });

        getBridge().getApp().setAppRestoredListener((restoredResult) -> {
            notifyListeners(EVENT_RESTORED_RESULT, restoredResult.getWrappedResult(), true);
        });

        // Created enabled, so it handles the back presses dispatched to it from the moment it is
        // added.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In "auto" mode the WebView history is walked back first, and the activity
                // finishes only when there is nothing left to go back to.
                if (getBridge().getBackButtonBehavior().equals("auto")) {
                    if (bridge.getWebView().canGoBack()) {
                        bridge.getWebView().goBack();
                    } else {
                        unsetAppListeners();
                        getActivity().finish();
                    }
                } else {
                    // With no backButton listener, a press only navigates back when possible;
                    // otherwise it is consumed and the activity stays open.
                    if (!hasListeners(EVENT_BACK_BUTTON)) {
                        if (bridge.getWebView().canGoBack()) {
                            bridge.getWebView().goBack();
                        }
                        return;
                    }
                    // With listeners present, native code does not navigate; web code receives
                    // canGoBack plus a "backbutton" event on document and decides for itself.
                    JSObject ret = new JSObject();
                    ret.put("canGoBack", bridge.getWebView().canGoBack());
                    notifyListeners(EVENT_BACK_BUTTON, ret, true);
                    bridge.triggerJSEvent("backbutton", "document");
                }
            }
        };

        // Registered with the activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), backPressedCallback);
    }





}
