/*
 * Starts QrCaptureActivity through a ResultLauncher built in the constructor, so a QrCapture is
 * made before the activity starts, and maps the returned intent to onSuccess or onFail.
 */
package qrcapture;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ResultLauncher;
import cc.dormerex.lib_qrcode.view.QrCaptureActivity;

/**
 * 扫码入口：启动 QrCaptureActivity，把结果交给 Callback
 */
public class QrCapture {
    private final AppCompatActivity activity;
    private final ResultLauncher launcher;

    public interface Callback {
        void onSuccess(String value);

        void onFail(String errorMsg);
    }

    public QrCapture(AppCompatActivity activity) {
        this.activity = activity;
        launcher = new ResultLauncher(activity);
    }

    /**
     * result_type 1 gives the scanned or typed text; 2 (analysis failed) and back (RESULT_CANCELED) fail.
     */
    public void scan(Callback callback) {
        launcher.launch(new Intent(activity, QrCaptureActivity.class), result -> {
            Intent data = result.getData();
            // Any result other than RESULT_OK, or one with no data, counts as cancelled.
            if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                callback.onFail("取消扫码");
            } else if (data.getIntExtra("result_type", 0) == 1) {
                callback.onSuccess(data.getStringExtra("result_string"));
            } else {
                callback.onFail("解析二维码失败");
            }
        });
    }
}
