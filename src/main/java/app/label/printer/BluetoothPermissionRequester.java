/*
 * Asks the user for the Bluetooth runtime permissions that a printer search needs, and reports one
 * overall grant or denial. request collects the permissions not yet held: scan and connect on
 * Android 12 (S) and later, fine location before that. requestFrom then walks that list through
 * PermissionHelper, asking for the next permission only after the current one is granted.
 */
package app.label.printer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

final class BluetoothPermissionRequester {

    interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    private final AppCompatActivity activity;
    private final PermissionHelper permissionDialog;

    BluetoothPermissionRequester(AppCompatActivity activity) {
        this.activity = activity;
        permissionDialog = new PermissionHelper(activity);
    }

    void request(final PermissionCallback callback) {
        final ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addIfNotGranted(permissions, Manifest.permission.BLUETOOTH_SCAN);
            addIfNotGranted(permissions, Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            addIfNotGranted(permissions, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // When every permission is already held, the list is empty, so requestFrom at index 0
        // calls onGranted at once and shows no dialog.
        requestFrom(permissions, 0, callback);
    }

    private void addIfNotGranted(List<String> permissions, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }
    }

    // asks for the permissions one after another, starting at index
    private void requestFrom(final List<String> permissions, final int index, final PermissionCallback callback) {
        if (index >= permissions.size()) {
            callback.onGranted();
            return;
        }
        permissionDialog
                .withRationale("蓝牙", "用于搜索并连接价签打印机")
                .request(permissions.get(index), new PermissionHelper.Callback() {
                    @Override
                    public void onGranted() {
                        requestFrom(permissions, index + 1, callback);
                    }

                    @Override
                    public boolean onFail() {
                        callback.onDenied();
                        return true;
                    }
                });
    }
}
