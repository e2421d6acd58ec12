/*
 * Public entry point that captures one document photo and reports a path back through a Callback.
 * start asks for camera permission once per instance, then launch opens NormalCaptureActivity with
 * the type and reads its result. Success hands back the "BUSINESS_LICENSE" string; denial,
 * cancellation or missing result data all call onFail("fail").
 */
package cc.dormerex.lib_auth.normal;

import permission.PermissionHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import androidx.annotation.Keep;

import app.core.ResultLauncher;

/**
 * 对外暴露统一入口
 */
@Keep
public class NormalCapture {

    private static final String TAG = "BusinessCaptureHelper";

    private AppCompatActivity mActivity;

    private ResultLauncher activityLauncher;

    private PermissionHelper permissionLauncher;

    public interface Callback {
        void onSuccess(String cachedPath);
        void onFail(String reason);
    }

    /**
     * Set only after a grant in this instance, so later start calls skip the permission request.
     */
    private boolean isGranted = false;

    public NormalCapture(AppCompatActivity activity) {
        init(activity);
    }

    private void init(AppCompatActivity activity) {
        mActivity = activity;
        activityLauncher = new ResultLauncher(activity);
        permissionLauncher = new PermissionHelper(activity);
    }

    public final void start(final Callback callback) {
        // Default type when the caller gives none.
        start("shop_business_license", callback);
    }

    public final void start(final String type, final Callback callback) {
        if (isGranted) {
            launch(type, callback);
        } else {
            // The rationale names the document by its label, or falls back to "该" for types
            // without one.
            String name = "该";
            String label = LicenseLabels.getLabel(type);
            if (label != null) {
                name = label;
            }
            permissionLauncher.withRationale("相机", name)
                    .request(Manifest.permission.CAMERA, new PermissionHelper.Callback() {
                        @Override
                        public void onGranted() {
                            isGranted = true;
                            launch(type, callback);
                        }

                        @Override
                        public boolean onFail() {
                            callback.onFail("fail");
                            return false;
                        }
                    });
        }
    }

    private void launch(String type, Callback callback){
        Intent intent = new Intent(mActivity, NormalCaptureActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        // The callback is told once per launch: onSuccess only for RESULT_OK with data, onFail
        // otherwise.
        activityLauncher.launch(intent, result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data == null) {
                    callback.onFail("fail");
                } else {
                    // The path is null if the activity set no such extra; it is passed on as is.
                    String path = data.getStringExtra("BUSINESS_LICENSE");
                    callback.onSuccess(path);
                }
            } else {
                callback.onFail("fail");
            }
        });
    }

}
