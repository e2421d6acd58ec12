/*
 * Runs the Auth plugin's capture calls end to end on a fresh MainActivity per call. openScreen
 * builds the capture activity the host started and raises its camera surface. shoot taps capture
 * and pushes one frame through the camera's ImageReader. returnToHost waits for the screen to
 * finish, then hands its result back so the plugin answers the page. Robolectric frames carry no
 * pixels, so the JpegFrame shadow serves the static frame bytes as the image's only plane. The
 * main looper is idled after each step so posted camera and result work runs. Face tests drive
 * FaceDetectExpActivity and FaceLiveness.handleResult directly.
 */
package cc.dormerex.lib_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.cashiermanage.R;
import cc.dormerex.lib_auth.card.CardCaptureActivity;
import cc.dormerex.lib_auth.core.Camera2SurfaceView;
import cc.dormerex.lib_auth.face.FaceLiveness;
import cc.dormerex.lib_auth.face.FaceLivenessHelper;
import cc.dormerex.lib_auth.face.config.DeviceType;
import cc.dormerex.lib_auth.face.view.FaceDetectExpActivity;
import cc.dormerex.lib_auth.normal.NormalCaptureActivity;
import cc.dormerex.lib_webview.Page;

/** The Auth plugin's jobs, as page calls through the bridge: photo, card and face capture. The camera is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthCapPluginTest.JpegFrame.class)
public class AuthCapPluginTest {
    /**
     * Static because the shadow class is static and Robolectric creates it; shoot sets it before
     * the frame is posted.
     */
    private static byte[] frame;
    private Application app;
    private MainActivity host;
    private Page page;
    /**
     * One slot that anonymous callbacks can write into and the test can read back.
     */
    private final String[] answer = new String[1];

    /** Robolectric's camera frames carry no pixels: a frame's one plane holds the JPEG the test hands over. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // The whole JPEG is the buffer, from position zero.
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

    /** A back camera on the device, as Robolectric's camera service plays it. */
    public static void addBackCamera(Context context) {
        // Added in setUp, so the camera service of every test lists a back camera with id "0".
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        addBackCamera(app);
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
    }

    /** The app's screen with its bridge; the page calls Plugins.Auth.method(options). */
    private String call(boolean cameraGranted, String method, String options) {
        // Granted before the host is built; with false nothing grants it, and the plugin has to
        // request it.
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A new host for every call, so each case of the denied test gets its own activity and
        // permission request.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(host.getBridge());
        String id = page.call("Auth", method, options);
        page.evaluated();
        return id;
    }

    /** The capture screen the host started, created and shown, its camera view's surface up. */
    public static <T extends Activity> T openScreen(Activity host, Class<T> type) {
        // peek leaves the started request in place; returnToHost takes it later to deliver the
        // result with the matching request code.
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(screen.findViewById(R.id.camera_surface_view))).getFakeSurfaceHolder();
        // The fake holder never calls back on its own; calling surfaceCreated on each callback
        // lets Camera2SurfaceView open the camera, and idle runs the steps it posts.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        idle();
        return screen;
    }

    /** Taps the capture button; the camera's still comes out as the given JPEG. */
    public static void shoot(Activity screen, byte[] jpeg) {
        // The tap comes first so a capture is waiting. The frame is then set, and lockCanvas
        // followed by unlockCanvasAndPost on the reader's surface produces one image, whose plane
        // the shadow fills with that frame.
        screen.findViewById(R.id.capture_button).performClick();
        idle();
        frame = jpeg;
        Camera2SurfaceView view = screen.findViewById(R.id.camera_surface_view);
        Surface surface = ReflectionHelpers.<ImageReader>getField(view.getCameraProxy(), "imageReader").getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
    }

    /** Waits for the screen to finish (its upload runs on the io scheduler) and hands its result to the host. */
    public static void returnToHost(Activity host, Activity screen) throws InterruptedException {
        // Polls up to 200 times 10 ms, about two seconds, idling the looper each time so work
        // posted back from the io thread runs.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(screen.isFinishing());
        // Gets the started request and sends the screen's result code and intent back with it, as
        // the system would.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    @Test
    public void normalCaptureShowsTheHintForItsTypeAndReturnsThePhoto() throws Exception {
        String id = call(true, "normalCapture", "{\"type\":\"shop_business_license\"}");
        NormalCaptureActivity screen = openScreen(host, NormalCaptureActivity.class);
        assertEquals("请将营业执照四角置于框内拍照放入框内\n           横版请横置手机拍照",
                ((TextView) screen.findViewById(R.id.hint_text)).getText().toString());
        // Only JPEG start and end markers around two bytes; the answer must be exactly these bytes
        // in unwrapped Base64.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        shoot(screen, jpeg);
        returnToHost(host, screen);
        assertEquals(b64(jpeg), page.answer(id).getJSONObject("data").getString("value"));
    }

    @Test
    public void captureWithTheCameraDeniedOpensNothingAndFails() throws Exception {
        // Each case holds the method, the feature word in the toast, and the page's error message.
        String[][] cases = {{"normalCapture", "银行卡正面", "拍照失败"}, {"cardCapture", "该", "拍照失败"}, {"faceCapture", "人脸识别", "人脸识别失败"}};
        for (String[] c : cases) {
            String id = call(false, c[0], "{\"type\":\"bank_card_front\"}");
            ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
            // Denying through the host's own callback is what the plugin sees as the user's
            // refusal.
            host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            page.evaluated();
            assertEquals("未授予相机权限，无法使用" + c[1] + "功能", ShadowToast.getTextOfLatestToast());
            // The permission request is the only activity started, and the next lookup is null, so
            // no capture screen opened.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host).getNextStartedActivity().getAction());
            assertNull(shadowOf(host).getNextStartedActivity());
            assertEquals(c[2], page.answer(id).getJSONObject("error").getString("message"));
        }
    }

    /** A tap before the camera is open fails: the screen says so and its button can be tapped again. */
    @Test
    public void aFailedCaptureLeavesTheButtonEnabled() {
        for (Class<? extends Activity> type : List.of(NormalCaptureActivity.class, CardCaptureActivity.class)) {
            // Built directly with no surface callback, so no camera is open when the button is
            // tapped.
            Activity screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra("EXTRA_TYPE", "goods")).setup().get();
            View button = screen.findViewById(R.id.capture_button);
            button.performClick();
            assertEquals("拍照失败", ShadowToast.getTextOfLatestToast());
            assertTrue(button.isEnabled());
        }
    }

    @Test
    public void cardCaptureTakesFrontThenBack() throws Exception {
        String id = call(true, "cardCapture", "{}");
        CardCaptureActivity screen = openScreen(host, CardCaptureActivity.class);
        assertEquals(app.getString(R.string.id_card_front_hint), ((TextView) screen.findViewById(R.id.front_hint)).getText().toString());
        byte[] front = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9};
        byte[] back = {(byte) 0xFF, (byte) 0xD8, 2, (byte) 0xFF, (byte) 0xD9};
        // After the first shot the front hint is hidden and the back hint shown; the second shot
        // completes the screen.
        shoot(screen, front);
        assertEquals(View.GONE, screen.findViewById(R.id.front_hint).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.back_hint).getVisibility());
        shoot(screen, back);
        returnToHost(host, screen);
        JSONObject data = page.answer(id).getJSONObject("data");
        assertEquals(b64(front), data.getString("front"));
        assertEquals(b64(back), data.getString("back"));
    }

    /** App.initLibraries' face set-up: the licence check refuses, so face capture fails before any screen opens. */
    @Test
    public void theFaceLicenceIsRefusedAndFaceCaptureFails() throws Exception {
        // The callback runs before initLicense returns here, so answer[0] is already set by the
        // assertion below.
        FaceLivenessHelper.initLicense(app, "YOUR_FACE_LICENSE_ID", "idl-license.face-android", new FaceLivenessHelper.InitCallback() {
            public void initSuccess() { answer[0] = "ok"; }
            public void initFailure(int code, String msg) { answer[0] = "refused"; }
        });
        FaceLivenessHelper.setFaceConfig(3);
        FaceLivenessHelper.setDeviceType(DeviceType.Mobile);
        assertEquals("refused", answer[0]);
        // With the licence refused, faceCapture rejects without starting any activity.
        String id = call(true, "faceCapture", "{\"encrypt\":true}");
        JSONObject answer = page.answer(id);
        assertFalse(answer.getBoolean("success"));
        assertEquals("人脸识别失败", answer.getJSONObject("error").getString("message"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** Behind the licence: the detection screen completes with two images, FaceLiveness reads back the best. */
    private String faceResult(FaceStatusNewEnum status, boolean encrypt) {
        FaceDetectExpActivity screen = Robolectric.buildActivity(FaceDetectExpActivity.class).setup().get();
        HashMap<String, ImageInfo> images = new HashMap<>();
        // Two images whose keys end in 0.8 and 0.95; the one ending in 0.95 is expected back.
        for (String key : new String[] {"image_0_0.8", "image_1_0.95"}) {
            ImageInfo info = new ImageInfo();
            info.setBase64(b64(key.getBytes()));
            images.put(key, info);
        }
        // The completion status decides the screen's result code, which handleResult then reads.
        screen.onDetectCompletion(status, "", images, new HashMap());
        assertTrue(screen.isFinishing());
        FaceLiveness.FaceLivenessCallback callback = new FaceLiveness.FaceLivenessCallback() {
            public void onFail() { answer[0] = "fail"; }
            public void onSuccess(String value) { answer[0] = value; }
        };
        // handleResult is private and static, so it is invoked by reflection with the screen's
        // result code and no intent.
        ReflectionHelpers.callStaticMethod(FaceLiveness.class, "handleResult", ClassParameter.from(FaceLiveness.FaceLivenessCallback.class, callback),
                ClassParameter.from(Boolean.class, encrypt), ClassParameter.from(ActivityResult.class, new ActivityResult(shadowOf(screen).getResultCode(), null)));
        return answer[0];
    }

    @Test
    public void faceDetectionReturnsTheBestImagePlainOrEncrypted() throws Exception {
        assertEquals(b64("image_1_0.95".getBytes()), faceResult(FaceStatusNewEnum.OK, false));
        FaceLivenessHelper.initLicense(app, "", "", new FaceLivenessHelper.InitCallback() {
            public void initSuccess() {}
            public void initFailure(int code, String msg) {}
        });
        // The sealed value is a 12-byte nonce followed by the ciphertext with a 128-bit tag, under
        // the Base64 key in the face_image_key resource.
        byte[] sealed = Base64.decode(faceResult(FaceStatusNewEnum.OK, true), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(app.getString(R.string.face_image_key), Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        assertEquals("image_1_0.95", new String(cipher.doFinal(sealed, 12, sealed.length - 12)));
        // A timed-out detection still calls back with an empty value, not with onFail.
        assertEquals("", faceResult(FaceStatusNewEnum.DetectRemindCodeTimeout, false));
    }
}
