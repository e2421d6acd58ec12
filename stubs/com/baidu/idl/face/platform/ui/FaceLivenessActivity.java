package com.baidu.idl.face.platform.ui;

import com.baidu.idl.face.platform.FaceStatusNewEnum;

import java.util.HashMap;

/**
 * Stand-in for the face SDK's action-liveness screen (the SDK and its engine are not served): the same
 * base screen as FaceDetectActivity; subclasses receive onLivenessCompletion.
 */
public class FaceLivenessActivity extends FaceDetectActivity {
    /**
     * Never called here, unlike in the SDK.
     */
    public void onLivenessCompletion(FaceStatusNewEnum status, String message, HashMap imageMap, HashMap actions, int liveType) {
    }
}
