package cc.dormerex.lib_auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import camera.CameraProxy;
import cc.dormerex.lib_auth.core.Camera2SurfaceView;
import cc.dormerex.lib_auth.normal.NormalCapture;
import cc.dormerex.lib_auth.normal.NormalCaptureActivity;
import res.Ids;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthCapPluginTest.JpegFrame.class)
public class AuthCapPluginTest {
    /** The JPEG bytes of the next frame the camera delivers (Robolectric's images have no planes). */
    static byte[] frame;

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A back camera on the device. */
    private static void addCamera() {
        Context app = RuntimeEnvironment.getApplication();
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /** Shows the screen's camera view (its surface appears), taps the capture button and lets the camera deliver the JPEG. */
    private static void takePicture(Activity screen, byte[] jpeg) throws Exception {
        Camera2SurfaceView view = screen.findViewById(Ids.cameraView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        idle();
        screen.findViewById(Ids.captureButton).performClick();
        idle();
        frame = jpeg;
        ImageReader reader = ReflectionHelpers.getField(view.getCameraProxy(), "imageReader");
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
    }

    @Test
    public void normalCapture() throws Exception {
        addCamera();
        shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).create();
        NormalCapture capture = new NormalCapture(host.get());
        host.start().resume();
        String[] got = new String[1];
        capture.start("shop_business_license", new NormalCapture.Callback2() {
            public void onSuccess(String v) { got[0] = v; }
            public void onFail(String r) { got[0] = "fail " + r; }
        });
        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(NormalCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        NormalCaptureActivity screen = Robolectric.buildActivity(NormalCaptureActivity.class, started.intent).setup().get();
        assertTrue(((TextView) screen.findViewById(Ids.hintText)).getText().toString().startsWith("请将营业执照四角"));
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 7, 7, (byte) 0xFF, (byte) 0xD9};
        takePicture(screen, jpeg);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) { Thread.sleep(10); idle(); }
        assertTrue(screen.isFinishing());
        shadowOf(host.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals(Base64.encodeToString(jpeg, Base64.NO_WRAP), got[0]);
    }
}
