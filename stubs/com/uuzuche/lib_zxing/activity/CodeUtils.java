/*
 * Stand-in for the lib_zxing scanner library (com.uuzuche.lib_zxing, not served by a registry): only the
 * members QrCaptureActivity calls. Decoding is done by zxing core in CaptureFragment; the camera and its torch
 * are the device and are not rebuilt here.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;

public class CodeUtils {
    static final String LAYOUT_ID = "layout_id";

    /** The fragment shows this layout (the viewfinder) as its view. */
    public static void setFragmentArgs(CaptureFragment captureFragment, int layoutId) {
        Bundle bundle = new Bundle();
        bundle.putInt(LAYOUT_ID, layoutId);
        captureFragment.setArguments(bundle);
    }

    /** The torch belongs to the camera device, which this stand-in has not: nothing to switch. */
    public static void isLightEnable(boolean isEnable) {
    }

    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }
}
