package cc.dormerex.lib_qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.lib_qrcode.view.QrCaptureActivity;
import cc.dormerex.lib_webview.Page;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Page calls QrCode.scan through the real bridge; the scan screen it starts gets a camera frame or a tap. */
@RunWith(RobolectricTestRunner.class)
public class QrCaptureCapPluginTest {
    private static final int W = 240, H = 240;
    private MainActivity host;
    private Page page;
    private String callId;
    private Intent started;
    private QrCaptureActivity scan;

    @Before
    public void setUp() {
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(host.getBridge());
        callId = page.call("QrCode", "scan", "{}");
        page.evaluated();
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(QrCaptureActivity.class.getName(), started.getComponent().getClassName());
        scan = Robolectric.buildActivity(QrCaptureActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 camera frame: white, with the QR code of text (if any) in its luminance plane. */
    private static byte[] frame(String text) throws Exception {
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        BitMatrix code = text == null ? new BitMatrix(W, H) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, W, H);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (code.get(x, y)) nv21[y * W + x] = 0;
            }
        }
        return nv21;
    }

    private void cameraFrame(String text) throws Exception {
        CaptureFragment fragment = (CaptureFragment) scan.getSupportFragmentManager().findFragmentById(R.id.fl_capture_container);
        fragment.onPreviewFrame(frame(text), W, H);
    }

    /** The scan screen's result, handed back to the host as the system does; the page's answer. */
    private JSONObject answer() {
        assertTrue(scan.isFinishing());
        ShadowActivity shadow = shadowOf(scan);
        shadowOf(host).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        return page.answer(callId);
    }

    @Test
    public void frameWithQrCodeResolvesItsText() throws Exception {
        cameraFrame("hello-123");
        JSONObject answer = answer();
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("hello-123", answer.getJSONObject("data").getString("value"));
    }

    @Test
    public void frameWithoutCodeRejects() throws Exception {
        cameraFrame(null);
        assertEquals(2, shadowOf(scan).getResultIntent().getIntExtra("result_type", 0));
        JSONObject answer = answer();
        assertFalse(answer.getBoolean("success"));
        assertEquals("解析二维码失败", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void manualInputConfirmsWithTypeOneAndCancelKeepsScanning() throws Exception {
        scan.findViewById(R.id.tv_manual_input).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scan.isFinishing());

        scan.findViewById(R.id.tv_manual_input).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("ABC");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(scan).getResultIntent().getIntExtra("result_type", 0));
        assertEquals("ABC", answer().getJSONObject("data").getString("value"));
    }

    @Test
    public void backRejects() throws Exception {
        scan.findViewById(R.id.iv_back).performClick();
        JSONObject answer = answer();
        assertFalse(answer.getBoolean("success"));
        assertEquals("取消扫码", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void torchToggles() {
        CheckedTextView light = scan.findViewById(R.id.ctv_light);
        light.performClick();
        assertTrue(light.isChecked());
        light.performClick();
        assertFalse(light.isChecked());
    }
}
