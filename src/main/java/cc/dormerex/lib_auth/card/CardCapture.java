/*
 * Runs a two-sided card capture. start asks for camera permission the first time, then launches
 * CardCaptureActivity with the requested type through a result launcher. handleResult turns the
 * activity's result into the callback's onSuccess with front and back strings, or into onFail.
 * After the first grant the started flag lets later starts skip the permission request and launch
 * directly.
 */
package cc.dormerex.lib_auth.card;

import app.core.ResultLauncher;

import permission.PermissionHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import androidx.annotation.Keep;

public class CardCapture {
    /**
     * Set once camera permission is granted and never cleared, so only the first start goes
     * through the permission helper.
     */
    private boolean started = false;
    private AppCompatActivity activity;
    private ResultLauncher captureLauncher;
    private PermissionHelper permissionHelper;

    public CardCapture(AppCompatActivity activity){
        init(activity);
    }

    private void init(AppCompatActivity activity){
        this.activity = activity;
        this.captureLauncher = new ResultLauncher(this.activity);
        this.permissionHelper = new PermissionHelper(this.activity);
    }

    /**
     * Any result other than RESULT_OK, including the canceled result from backing out of the
     * activity, becomes onFail; an OK result with no intent data also fails.
     */
    private static void handleResult(CardCaptureCallback callback, ActivityResult result){
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if(data == null){
                callback.onFail("fail");
                return;
            }

            // Keys match what CardCaptureActivity puts in its result bundle.
            String front = data.getStringExtra("ID_CARD_FRONT");
            String back = data.getStringExtra("ID_CARD_BACK");

            callback.onSuccess(front,back);
        } else {
            callback.onFail("fail");
        }
    }

    @Keep
    public interface CardCaptureCallback {
        void onFail(String msg);
        void onSuccess(String front,String back);
    }

    @Keep
    public void launch(String type,CardCaptureCallback callback){
        Intent intent = new Intent(this.activity,CardCaptureActivity.class);
        // The activity reads this extra in onCreate to choose its layout.
        intent.putExtra("EXTRA_TYPE",type);
        this.captureLauncher.launch(intent, (result) -> {
            CardCapture.handleResult(callback,result);
        });
    }

    @Keep
    public final void start(CardCaptureCallback callback){
        // The default type selects the ID-card layout in CardCaptureActivity.
        start("EXTRA_TYPE_ID",callback);
    }

    @Keep
    public final void start(String type,CardCaptureCallback callback){
        if(this.started){
            launch(type,callback);
            return;
        }

        String title = "相机",message = "该";
        this.permissionHelper.withRationale(title,message)
                .request(Manifest.permission.CAMERA,new PermissionHelper.Callback() {
                    @Override
                    public boolean onFail() {
                        // A refused permission fails the capture; the helper still tells the user.
                        callback.onFail("fail");
                        return false;
                    }

                    @Override
                    public void onGranted() {
                        // The grant is recorded before launching so a later start goes straight to
                        // launch.
                        started = true;

                        launch(type,callback);
                    }
                });
    }
}
