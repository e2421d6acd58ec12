package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.idl.face.platform.FaceStatusNewEnum;

import java.util.HashMap;

/**
 * Stand-in for the face SDK's detection screen (the SDK and its engine are not served): a base
 * activity showing only its background view mViewBg, hidden. No detection runs; subclasses receive
 * onDetectCompletion with the status and the face images by key.
 */
public class FaceDetectActivity extends Activity {
    protected View mViewBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewBg = new View(this);
        mViewBg.setVisibility(View.GONE);
        setContentView(mViewBg);
    }

    /**
     * Nothing here calls this; the SDK's screen calls it when detection ends.
     */
    public void onDetectCompletion(FaceStatusNewEnum status, String message, HashMap imageMap, HashMap actions) {
    }
}
