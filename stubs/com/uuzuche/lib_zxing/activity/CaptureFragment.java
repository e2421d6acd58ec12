/*
 * Stand-in for lib_zxing's CaptureFragment (com.uuzuche.lib_zxing, not served by a registry): shows the layout
 * given by CodeUtils.setFragmentArgs, opens the camera while shown (released when hidden) and decodes each
 * frame its preview callback hands over (NV21 at the preview size) with zxing core, reporting through
 * CodeUtils.AnalyzeCallback. A frame without a code waits for the next; no camera is a failed scan.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CaptureFragment extends Fragment {
    private CodeUtils.AnalyzeCallback analyzeCallback;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(requireArguments().getInt(CodeUtils.LAYOUT_ID), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            CodeUtils.camera = Camera.open();
        } catch (RuntimeException e) {
            CodeUtils.camera = null;
        }
        if (CodeUtils.camera == null) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        Camera.Size size = CodeUtils.camera.getParameters().getPreviewSize();
        CodeUtils.camera.setPreviewCallback((data, camera) -> onPreviewFrame(data, size.width, size.height, camera));
        try {
            // The preview needs a surface to run; an off-screen texture serves, the viewfinder is the layout.
            CodeUtils.camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        // Frames reach the callback but are never drawn, unlike lib_zxing, whose fragment previews
        // into a SurfaceView in its layout.
        CodeUtils.camera.startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (CodeUtils.camera != null) {
            CodeUtils.camera.setPreviewCallback(null);
            CodeUtils.camera.stopPreview();
            CodeUtils.camera.release();
            CodeUtils.camera = null;
        }
    }

    /** One preview frame from the camera, NV21 of width x height; after a code no more frames are taken. */
    private void onPreviewFrame(byte[] data, int width, int height, Camera camera) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        String text;
        try {
            // Decoding runs inside the preview callback, which Camera calls on the thread that
            // opened it, here the main one; lib_zxing decodes on a thread of its own.
            text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return;
        }
        camera.setPreviewCallback(null);
        Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        analyzeCallback.onAnalyzeSuccess(bitmap, text);
    }
}
