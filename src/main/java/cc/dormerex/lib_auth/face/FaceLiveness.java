/*
 * Runs a face liveness check and passes its image string to a callback. start requests camera
 * permission the first time. launchLiveness then checks that the face SDK is initialised, picks
 * the plain detection activity or, when a liveness action list is set, the multi-action activity,
 * clears the shared result holder and launches the activity. handleResult reads the holder when
 * the activity returns OK and passes the value, encrypted or not, to onSuccess; any other result
 * code goes to onFail.
 */
package cc.dormerex.lib_auth.face;

import app.core.ResultLauncher;

import permission.PermissionHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import androidx.annotation.Keep;

import cc.dormerex.lib_auth.face.view.FaceDetectExpActivity;
import cc.dormerex.lib_auth.face.view.FaceLivenessExpActivity;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.utils.Base64Utils;

import crypto.ImageEncryptor;

import holder.FaceResultHolder;

public class FaceLiveness {
    private final String tag;

    private AppCompatActivity activity;
    private ResultLauncher resultLauncher;
    private boolean started = false;
    private PermissionHelper permissionHelper;

    @Keep
    public interface FaceLivenessCallback {
         void onFail();
         void onSuccess(String value);
    }

    public FaceLiveness(AppCompatActivity activity) {
        this.tag = "FaceLiveness";

        this.init(activity);
    }

    private void init(AppCompatActivity activity){
        this.activity = activity;
        this.resultLauncher = new ResultLauncher(activity);
        this.permissionHelper = new PermissionHelper(activity);
    }

    /**
     * An empty or missing holder value still counts as success with an empty string, so callers
     * must treat an empty string as no image.
     */
    private static void handleResult(FaceLivenessCallback callback,Boolean needEncrypt, ActivityResult result){
        if (result.getResultCode() == Activity.RESULT_OK) {
            String value = FaceResultHolder.getInstance().getResult();

            if(value == null || "".equals(value)){
                callback.onSuccess("");

                return;
            }

            String output;
            try {
                if(needEncrypt){
                    // With encryption, the holder's Base64 text is decoded to bytes and replaced
                    // by the encryptor's output; without it, the Base64 text is passed through as
                    // is.
                    output = ImageEncryptor.encrypt(Base64Utils.decode(value, Base64.DEFAULT));
                }else{
                    output = value;
                }

                callback.onSuccess(output);
            } catch (Exception e) {
                e.printStackTrace();

                callback.onSuccess("");
            }
        } else {
            callback.onFail();
        }
    }

    private void launchLiveness(FaceLivenessCallback callback,Boolean needEncrypt){
        boolean isInitSuccess = FaceSDKManager.getInstance().getInitFlag();

        // An uninitialised SDK fails at once without opening any activity; initialisation happens
        // in FaceLivenessHelper.initLicense.
        if (!isInitSuccess) {
            callback.onFail();

            return;
        }

        // 普通检测版本Activity
        Class<?> activityClass = FaceDetectExpActivity.class;

        // 新交互版本Activity,多种活体动作
        if(FaceLivenessHelper.getLivenessList().size() > 0){
            // The list is static state built by FaceLivenessHelper; a non-empty list means
            // liveness actions are required.
            activityClass = FaceLivenessExpActivity.class;
        }

        Intent intent = new Intent(this.activity, activityClass);

        // Clearing the holder first stops a value from an earlier run being returned when the
        // activity stores nothing.
        FaceResultHolder.getInstance().setResult("");

        this.resultLauncher.launch(intent, (result) -> {
            FaceLiveness.handleResult(callback,needEncrypt,result);
        });
    }

    /**
     * Follows the permission-once pattern: started is set on the first grant and never cleared, so
     * later calls launch directly.
     */
    @Keep
    public void start(FaceLivenessCallback callback,Boolean needEncrypt) {
        if(this.started){
            this.launchLiveness(callback,needEncrypt);

            return;
        }

        String title = "相机",message = "人脸识别";
        this.permissionHelper.withRationale(title,message)
                .request(Manifest.permission.CAMERA,new PermissionHelper.Callback() {
                    @Override
                    public boolean onFail() {
                        // A refused permission fails the check; the helper still tells the user.
                        callback.onFail();
                        return false;
                    }

                    @Override
                    public void onGranted() {
                        started = true;

                        launchLiveness(callback,needEncrypt);
                    }
                });
    }

    @Keep
    public void start(FaceLivenessCallback callback) {
        // Without an explicit choice the result is encrypted.
        this.start(callback,true);
    }
}
