/*
 * request answers at once when the permission is already held; otherwise it stores the callback
 * and either launches the system request or first shows a rationale dialog. The launcher's result,
 * or a cancel in that dialog, goes through answer, which calls onGranted or onFail and shows a
 * toast when onFail leaves the denial unhandled. Only one request can be pending, because a new
 * one replaces the stored callback.
 */
package permission;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Asks for one runtime permission at a time. Like ResultLauncher, it registers with the host in the
 * constructor, so it must be built before the host activity is started.
 */
public class PermissionHelper {
    private final AppCompatActivity activity;
    private final ActivityResultLauncher<String> launcher;
    /**
     * Both start empty, so without withRationale the dialog and toast show only their fixed text.
     */
    private String title = "";
    private String message = "";
    private Callback callback;

    public PermissionHelper(AppCompatActivity activity) {
        this.activity = activity;
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // The callback is taken and cleared before answering, so each stored request gets at
            // most one answer.
            Callback cb = callback;
            callback = null;
            if (cb != null) {
                answer(cb, granted);
            }
        });
    }

    /** The permission's name and what it is used for, shown when the system asks for a rationale and on a denial. */
    public PermissionHelper withRationale(String title, String message) {
        this.title = title;
        this.message = message;
        return this;
    }

    public void request(String permission, Callback callback) {
        // When the permission is already granted, onGranted runs right away and nothing is stored
        // or launched.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
            return;
        }
        this.callback = callback;
        // True when the user has denied before without choosing not to be asked again; the dialog
        // explains the use before asking.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(activity)
                    .setTitle(title + "权限")
                    .setMessage("用于" + message)
                    .setPositiveButton("确定", (d, w) -> launcher.launch(permission))
                    .setNegativeButton("取消", (d, w) -> answer(callback, false))
                    .setCancelable(false)
                    .show();
        } else {
            launcher.launch(permission);
        }
    }

    private void answer(Callback cb, boolean granted) {
        if (granted) {
            cb.onGranted();
        } else if (!cb.onFail()) {
            // onFail returning false leaves the denial to this helper: it tells the user what is missing.
            Toast.makeText(activity, "未授予" + title + "权限，无法使用" + message + "功能", Toast.LENGTH_SHORT).show();
        }
    }

    public interface Callback {
        void onGranted();

        /** @return true when the caller has handled the denial itself */
        boolean onFail();
    }
}
