/*
 * Creates a KeyboardHelper in load and forwards its show and hide events to web listeners. It
 * relays hide and toggle calls to the helper, and handleOnDestroy destroys it.
 */
package cc.dormerex.lib_app.keyboard;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * The soft keyboard for the web layer as "Keyboard": hide and toggle, and the KeyboardHelper's
 * keyboardDidShow/keyboardDidHide events with {keyboardHeight} in dp.
 */
@CapacitorPlugin(name = "Keyboard")
@Keep
public class KeyboardCapPlugin extends Plugin {

    private KeyboardHelper keyboardHelper;

    @Override
    public void load() {
        super.load();
        keyboardHelper = new KeyboardHelper(getActivity());
        // The event name the helper passes becomes the listener event name, with the height
        // wrapped in an object.
        keyboardHelper.setKeyboardListener((event, keyboardHeight) -> {
            JSObject ret = new JSObject();
            ret.put("keyboardHeight", keyboardHeight);
            notifyListeners(event, ret);
        });
    }

    @PluginMethod
    @Keep
    public void hide(PluginCall call) {
        // keyboardHelper is only set in load, so these methods rely on load having run first.
        keyboardHelper.hideKeyboard();
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void toggle(PluginCall call) {
        keyboardHelper.toggleKeyboard();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Releases the helper created in load, after the base class teardown.
        keyboardHelper.destroy();
    }
}
