/*
 * Registers the given listener with the system InputManager on construction and keeps it
 * registered until unregister is called; getInputDevices lists the devices present at the moment
 * of the call.
 */
package cc.dormerex.lib_app.hid;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Monitor input device status, added remove change
 */
public class InputDeviceMonitor {
    private final InputManager inputManager;
    private final InputManager.InputDeviceListener deviceListener;

    public InputDeviceMonitor(
            Context context,
            InputManager.InputDeviceListener listener
    ) {
        this.deviceListener = listener;
        this.inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

        // A null handler makes the callbacks arrive on the looper of the constructing thread.
        inputManager.registerInputDeviceListener(deviceListener, null);
    }

    public void unregister() {
        inputManager.unregisterInputDeviceListener(deviceListener);
    }

    public ArrayList getInputDevices() {
        int inputDeviceIds[] = inputManager.getInputDeviceIds();
        ArrayList list = new ArrayList<InputDevice>();
        // InputDevice.getDevice returns null for an id with no device, so the list can contain
        // null entries that callers must check.
        Arrays.stream(inputDeviceIds).mapToObj(id -> InputDevice.getDevice(id)).forEach(list::add);
        return list;
    }
}
