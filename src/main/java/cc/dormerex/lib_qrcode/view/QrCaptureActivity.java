/*
 * Shows a zxing CaptureFragment with a custom camera layout and returns what it reads to the
 * calling activity. Each outcome is a result bundle under RESULT_OK. A decoded code, or text typed
 * into the manual input dialog, gives result_type 1 with the text. A failed analysis gives
 * result_type 2 with an empty string. The back button finishes without a result, and the light
 * toggle switches the torch.
 */
package cc.dormerex.lib_qrcode.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_qrcode.R;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * 二维码扫描Activity
 */
public class QrCaptureActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_capture);
        setupCaptureView();
    }

    /**
     * 初始化配置 CaptureFragment
     */
    private void setupCaptureView() {
        CaptureFragment captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.qr_capture_camera);

        captureFragment.setAnalyzeCallback(scanListener);

        // 替换我们的扫描控件
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_capture_container, captureFragment).commit();


        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.tv_manual_input).setOnClickListener(this::showManualInputDialog);
        findViewById(R.id.ctv_light).setOnClickListener(QrCaptureActivity::onTorchToggle);

    }

    CodeUtils.AnalyzeCallback scanListener = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap bmp, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            resultIntent.putExtras(bundle);
            QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
            QrCaptureActivity.this.finish();

        }

        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            // Failure also returns RESULT_OK, so callers must check for result_type 2 rather than
            // the result code.
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            resultIntent.putExtras(bundle);
            QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
            QrCaptureActivity.this.finish();
        }
    };

    private void onBackClick(View view) {
        // No result is set, so the caller gets RESULT_CANCELED.
        finish();
    }

    private void onManualInputConfirmed(EditText etManualInput, DialogInterface dialog, int which) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("result_type", 1);
        // Whatever is typed, including an empty string, is returned as type 1, the same as a
        // decoded code.
        bundle.putString("result_string", etManualInput.getText().toString());
        resultIntent.putExtras(bundle);
        QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
        QrCaptureActivity.this.finish();
    }

    private void showManualInputDialog(View view) {
        EditText etManualInput = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("手动输入条码内容")
                .setView(etManualInput)
                .setPositiveButton("确定", (dialog, which) -> {
                    onManualInputConfirmed(etManualInput, dialog, which);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void onTorchToggle(View view) {
        CheckedTextView checkedTextView = (CheckedTextView) view;
        // The check state is flipped first and the new state is then passed on, so the torch
        // follows the checkmark.
        checkedTextView.setChecked(!checkedTextView.isChecked());
        CodeUtils.isLightEnable(checkedTextView.isChecked());
    }
}
