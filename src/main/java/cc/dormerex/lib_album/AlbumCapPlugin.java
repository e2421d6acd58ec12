/*
 * Exposes a JavaScript-callable "Album" plugin whose saveAlbum method saves an image into the
 * device gallery through ImageSaver; the image is given as base64 data or an image URL. On Android
 * 10 and later the save runs at once. On older versions it first needs the WRITE_STORAGE alias,
 * asks for it when missing, and resumes in saveAlbumPermissionCallback with the same call.
 */
package cc.dormerex.lib_album;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;

import androidx.annotation.Keep;

@CapacitorPlugin(
        name = "Album",
        permissions = {
                @Permission(
                        alias = AlbumCapPlugin.WRITE_STORAGE,
                        description = "为了保存图片到相册，我们需要访问设备存储。",
                        perm = "存储",
                        strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                )
        }
)
@Keep
public class AlbumCapPlugin extends Plugin {

    public static final String WRITE_STORAGE = "WRITE_STORAGE";

    private void saveImageFile(final PluginCall call) {
        String base64String = call.getString("base64");
        String imgUrl = call.getString("imgUrl");
        String name = call.getString("name");

        if (TextUtils.isEmpty(base64String) && TextUtils.isEmpty(imgUrl)) {
            call.reject("base64 or imgUrl error");
            return;
        }

        // When both inputs are given, base64 wins; imgUrl is used only when base64 is empty.
        String dataOrUrl = base64String;
        if (TextUtils.isEmpty(dataOrUrl)) {
            dataOrUrl = imgUrl;
        }
        // ImageSaver outcomes always resolve the call with status "success" or "fail" plus a
        // message, so the page must check status; reject is used only for missing input and denied
        // permission.
        ImageSaver.saveImage(getActivity(), dataOrUrl, name, new ImageSaver.SaveCallback() {
            @Override
            public void onSuccess() {
                JSObject res = new JSObject();
                res.put("status", "success");
                res.put("message", "");
                call.resolve(res);
            }

            @Override
            public void onFail(String message) {
                JSObject res = new JSObject();
                res.put("status", "fail");
                res.put("message", message);
                call.resolve(res);
            }

        });
    }

    @PluginMethod
    @Keep
    public void saveAlbum(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 不需要存储权限即可保存图片
            saveImageFile(call);
        } else {
            if (getPermissionState(WRITE_STORAGE) == PermissionState.GRANTED) {
                // 低于Android 10，需要检测存储权限
                saveImageFile(call);
            } else {
                // The last argument must equal the callback method's name, so renaming
                // saveAlbumPermissionCallback means changing this string too.
                requestPermissionForAlias(WRITE_STORAGE, call, "saveAlbumPermissionCallback");
            }
        }
    }

    @PermissionCallback
    @Keep
    private void saveAlbumPermissionCallback(PluginCall call) {
        // The state is read again because the user may have denied the request.
        if (getPermissionState(WRITE_STORAGE) == PermissionState.GRANTED) {
            saveImageFile(call);
        } else {
            call.reject("User denied permission");
        }
    }


}
