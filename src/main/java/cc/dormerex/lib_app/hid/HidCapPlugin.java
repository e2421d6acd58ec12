/*
 * Reports input devices to the web layer as the Hid plugin, both on request and as they change.
 * load creates an InputDeviceMonitor that registers the listener below. getDeviceList reads the
 * current devices through that monitor, and handleOnDestroy unregisters it, so both depend on load
 * having run first. Every device, whether listed or sent in an event, is turned into the same
 * JSObject shape by getInputDeviceHashMap.
 */
package cc.dormerex.lib_app.hid;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import cc.dormerex.lib_webview.JSArray;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;

import androidx.annotation.Keep;

import java.util.ArrayList;

import org.json.JSONArray;

@CapacitorPlugin(name = "Hid")
@Keep
public class HidCapPlugin extends Plugin {

    static String ON_INPUT_DEVICE_ADDED = "onInputDeviceAdded";
    static String ON_INPUT_DEVICE_CHANGED = "onInputDeviceChanged";
    static String ON_INPUT_DEVICE_REMOVED = "onInputDeviceRemoved";
    private InputDeviceMonitor inputMonitor;

    /**
     * Forwards each system device event to JS under the matching event name, looking the device up
     * again by its id.
     */
    private final InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {

        @Override
        public void onInputDeviceAdded(int deviceId) {
            InputDevice device = InputDevice.getDevice(deviceId);
            notifyListeners(
                    ON_INPUT_DEVICE_ADDED,
                    getInputDeviceHashMap(deviceId, device),
                    false
            );
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            InputDevice device = InputDevice.getDevice(deviceId);
            notifyListeners(
                    ON_INPUT_DEVICE_CHANGED, getInputDeviceHashMap(deviceId, device), false);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // A removed device is not looked up, so the event carries only its id.
            notifyListeners(
                    ON_INPUT_DEVICE_REMOVED, getInputDeviceHashMap(deviceId, null), false);
        }
    };

    @PluginMethod
    @Keep
    public void getDeviceList(PluginCall call) {
        ArrayList<InputDevice> inputDevices = inputMonitor.getInputDevices();
        JSObject ret = new JSObject();
        JSONArray devices = new JSArray();
        for (InputDevice inputDevice : inputDevices) {
            // The monitor's list can hold null entries for ids whose device could not be found;
            // these are skipped.
            if (inputDevice != null) {
                devices.put(getInputDeviceHashMap(inputDevice.getId(), inputDevice));
            }
        }
        ret.put("devices", devices);
        call.resolve(ret);
    }

    /**
     * id is always set. The name, descriptor, source bitmask, keyboard type, vendor id and product
     * id are added only for a non-null device, so a null device with deviceId 5 yields just an
     * object with id 5.
     */
    public JSObject getInputDeviceHashMap(int deviceId, InputDevice device) {
        JSObject inputDevice = new JSObject();
        inputDevice.put("id", deviceId);
        if (device != null) {
            inputDevice.putString("name", device.getName());
            inputDevice.putString("descriptor", device.getDescriptor());
            inputDevice.put("sources", device.getSources());
            inputDevice.put("keyboardType", device.getKeyboardType());
            inputDevice.put("vendorId", device.getVendorId());
            inputDevice.put("productId", device.getProductId());
        }
        return inputDevice;
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        inputMonitor.unregister();
    }

    @Override
    public void load() {
        super.load();
        inputMonitor = new InputDeviceMonitor(getContext(), mInputDeviceListener);
    }
}
