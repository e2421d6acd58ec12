/*
 * Exposes screenshot detection to the web layer as the "ScreenShot" plugin. It first obtains the
 * storage-read permission that suits the OS level, then registers a callback on the shared
 * ScreenShotManager singleton and starts it. Each detected screenshot is decoded from its path,
 * compressed and Base64-encoded, then sent as a "screenShotChange" event with its sizes, date and
 * path. The JS methods and the lifecycle hooks share the isHasScreenShotListener flag: pausing
 * stops listening, and resuming restarts it when permission is already granted. load() hands the
 * manager its Activity, which the manager needs before it can start listening.
 */
package cc.dormerex.lib_app.screenshot;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Build;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import androidx.annotation.Keep;
import image.BitmapUtils;

@CapacitorPlugin(
    name = "ScreenShot",
    permissions = {
        @Permission(
        strings = { Manifest.permission.READ_MEDIA_IMAGES },
        alias = ScreenShotCapPlugin.STORAGE_IMAGES,
        description = "为了识别您刚刚截取的屏幕截图并询问是否需要将截图用于问题反馈，我们需要访问设备存储。",
        perm = "访问相册图片"
      ),
      @Permission(
        strings = { Manifest.permission.READ_EXTERNAL_STORAGE },
        alias = ScreenShotCapPlugin.STORAGE_EXTERNAL,
        description = "为了识别您刚刚截取的屏幕截图并询问是否需要将截图用于问题反馈，我们需要访问设备存储。",
        perm = "访问存储空间"
      )
    }
)
@Keep
public class ScreenShotCapPlugin extends Plugin {

    private static final String EVENT_SCREEN_SHOT_CHANGE = "screenShotChange";
    public static final String STORAGE_IMAGES = "STORAGE_IMAGES";
    public static final String STORAGE_EXTERNAL = "STORAGE_EXTERNAL";
    // Picks the permission alias declared above: READ_MEDIA_IMAGES on API 33 (TIRAMISU) and later,
    // READ_EXTERNAL_STORAGE on older releases.
    public static final String READ_STORAGE =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? STORAGE_IMAGES : STORAGE_EXTERNAL;
    // True once this plugin has set its callback and started the manager, so repeated start or
    // resume calls do not register the observers twice.
    private boolean isHasScreenShotListener = false;

    @PermissionCallback
    @Keep
    private void startListenScreenPermissionCallback(PluginCall call) {
        // Runs after the prompt that start() triggers, so the state is checked again because the
        // user may have denied it.
        if (getPermissionState(READ_STORAGE) == PermissionState.GRANTED) {
            startListenScreenShot();
            call.resolve();
        } else {
            call.reject("缺少读取相册图片权限");
        }
    }

    private void startListenScreenShot() {
        if (!isHasScreenShotListener) {
            // Replaces any callback already held by the singleton, so only the latest registration
            // receives screenshots.
            ScreenShotManager.getInstance().setListener(info -> {
                try {
                    Bitmap originBm = BitmapUtils.fromPath(info.getPath());
                    Bitmap bitmap = BitmapUtils.compress(originBm, 1920.0F, 1024);
                    String bitmapCompressBase64 = BitmapUtils.toBase64(bitmap);
                    JSObject ret = new JSObject();
                    ret.put("value", "data:image/jpg;base64," + bitmapCompressBase64);
                    // Width and height describe the compressed bitmap that was sent, while
                    // originWidth and originHeight are the media store values for the file.
                    ret.put("width", bitmap.getWidth());
                    ret.put("height", bitmap.getHeight());
                    ret.put("dateTaken", info.getDateTaken());
                    ret.put("originWidth", info.getWidth());
                    ret.put("originHeight", info.getHeight());
                    ret.put("path", info.getPath());
                    notifyListeners(EVENT_SCREEN_SHOT_CHANGE, ret, false);
                    // The pixels are already encoded into the event string, so the compressed
                    // bitmap can be released here.
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            ScreenShotManager.getInstance().startListening();
            isHasScreenShotListener = true;
        }
    }

    // Clearing the flag lets a later start or resume register the callback again.
    private void stopListenScreenShot() {
        if (isHasScreenShotListener) {
            ScreenShotManager.getInstance().stopListening();
            isHasScreenShotListener = false;
        }
    }

    @PluginMethod
    @Keep
    public void getPermissions(PluginCall call) {
        // If permission is already held, the call resolves at once with granted true. Otherwise
        // the prompt's result is reported later by the callback named here.
        if (getPermissionState(READ_STORAGE) != PermissionState.GRANTED) {
            requestPermissionForAlias(READ_STORAGE, call, "getPermissionsPermissionsCallback");
        } else {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
        }
    }

    @PermissionCallback
    @Keep
    public void getPermissionsPermissionsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // After the prompt, granted may be false if the user refused.
        ret.put("granted", getPermissionState(READ_STORAGE) == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @Override
    protected void handleOnPause() {
        // Listening ends whenever the host pauses, so screenshots taken while the app is in the
        // background are not reported.
        stopListenScreenShot();
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        // This never prompts, and it resumes listening whenever permission is held, even if
        // start() was not called earlier.
        if (getPermissionState(READ_STORAGE) == PermissionState.GRANTED) {
            startListenScreenShot();
        }
        super.handleOnResume();
    }

    @Override
    public void load() {
        // Gives the manager the Activity it needs to query and observe the media store. Screen
        // size is measured here only on the first init.
        ScreenShotManager.getInstance().init(getActivity());
    }
    @PluginMethod
    @Keep
    public void start(PluginCall call) {
        // When permission is missing, the call waits on the permission request and is answered in
        // startListenScreenPermissionCallback.
        if (getPermissionState(READ_STORAGE) != PermissionState.GRANTED) {
            requestPermissionForAlias(
                READ_STORAGE,
                call,
                "startListenScreenPermissionCallback"
            );
        } else {
            startListenScreenShot();
            call.resolve();
        }
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void stop(PluginCall call) {
        stopListenScreenShot();
    }
}
