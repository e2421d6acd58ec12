/*
 * Stand-in for the lib_zxing scanner library (com.uuzuche.lib_zxing, not served by a registry): only the
 * members QrCaptureActivity calls. CaptureFragment opens the camera and decodes its frames with zxing core; the
 * torch switch goes to that camera.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;

public class CodeUtils {
    static final String LAYOUT_ID = "layout_id";
    /** The camera the shown CaptureFragment holds open; null while none is. */
    static Camera camera;

    /** The fragment shows this layout (the viewfinder) as its view. */
    public static void setFragmentArgs(CaptureFragment captureFragment, int layoutId) {
        Bundle bundle = new Bundle();
        bundle.putInt(LAYOUT_ID, layoutId);
        captureFragment.setArguments(bundle);
    }

    /** Switches the open camera's torch; with no camera open there is nothing to switch. */
    public static void isLightEnable(boolean isEnable) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(isEnable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }
}
