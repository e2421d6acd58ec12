/*
 * setUp issues QrCode.scan once and checks that the host started QrCaptureActivity for a result.
 * It then builds that screen and idles the looper so its camera opens. Tests feed synthetic
 * preview frames or tap its controls. answer() hands the finished screen's result back to the host
 * through receiveResult and reads the page's answer for the one callId.
 */
package cc.dormerex.lib_qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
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
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Page calls QrCode.scan through the real bridge; the scan screen it starts gets frames from its camera or a tap. */
@RunWith(RobolectricTestRunner.class)
public class QrCaptureCapPluginTest {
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

    /** The camera the scan screen holds open (the stand-in keeps it for the torch). */
    private static Camera camera() {
        // Read straight from the static field in CodeUtils, since the scan screen exposes no
        // camera of its own.
        return ReflectionHelpers.getStaticField(CodeUtils.class, "camera");
    }

    /** The camera's preview callback gets an NV21 frame of its preview size: white, with the QR code of text (if any). */
    private static void cameraFrame(String text) throws Exception {
        // The frame matches the preview size the camera reports, so the decoder reads w by h luma.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 holds w*h luma bytes and then w*h/2 chroma bytes; a 640 by 480 preview needs
        // 460800. All 0xFF makes the luma white, and only the luma carries the code.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // Without text, an empty matrix gives a blank frame of the same size. With text, the
        // writer scales the code to fill w by h.
        BitMatrix code = text == null ? new BitMatrix(w, h) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Dark modules set the luma to 0.
                if (code.get(x, y)) nv21[y * w + x] = 0;
            }
        }
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    /** The scan screen's result, handed back to the host as the system does; the page's answer. */
    private JSONObject answer() {
        // Fails if the screen is still scanning, before any result is delivered.
        assertTrue(scan.isFinishing());
        ShadowActivity shadow = shadowOf(scan);
        // Sends the result back with the very intent the host started, so it matches the pending
        // request.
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
    public void frameWithoutCodeKeepsScanningUntilAFrameWithCode() throws Exception {
        // A blank frame leaves the screen open, waiting for the next preview callback.
        cameraFrame(null);
        assertFalse(scan.isFinishing());
        cameraFrame("later-456");
        assertEquals("later-456", answer().getJSONObject("data").getString("value"));
    }

    @Test
    public void manualInputConfirmsWithTypeOneAndCancelKeepsScanning() throws Exception {
        scan.findViewById(R.id.tv_manual_input).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scan.isFinishing());

        scan.findViewById(R.id.tv_manual_input).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The EditText is the first child of the dialog's custom view.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("ABC");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Manual entry marks the result with result_type 1.
        assertEquals(1, shadowOf(scan).getResultIntent().getIntExtra("result_type", 0));
        assertEquals("ABC", answer().getJSONObject("data").getString("value"));
    }

    @Test
    public void backRejects() throws Exception {
        // Going back finishes the screen with a result that the plugin turns into a rejection.
        scan.findViewById(R.id.iv_back).performClick();
        JSONObject answer = answer();
        assertFalse(answer.getBoolean("success"));
        assertEquals("取消扫码", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void torchTogglesTheCameraFlash() {
        CheckedTextView light = scan.findViewById(R.id.ctv_light);
        light.performClick();
        assertTrue(light.isChecked());
        // Each tap switches the camera's flash mode between TORCH and OFF.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        light.performClick();
        assertFalse(light.isChecked());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }
}
