/*
 * Wraps the WeChat OpenSDK IWXAPI for sharing, payment, login, mini-program launch and
 * customer-service chat. The constructor creates and registers the api in init. Every public
 * action then passes ensureRegistered, builds one SDK request, sends it with api.sendReq and posts
 * a toast through the main-thread handler. Thumbnail images are loaded synchronously from an https
 * URL or a local path, and files reach WeChat as FileProvider URIs with a read grant. Replies
 * arrive later through the public eventHandler, which hands auth replies to the stored
 * loginCallback and pay replies to payCallback, so login or pay must have run before its reply is
 * dispatched.
 */
package cc.dormerex.lib_wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import download.FileDownloader;
import image.BitmapUtils;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

public class WxApiHelper {

    /**
     * Bound to the main looper so postToast can be called from any thread, including threads
     * blocked in BitmapUtils or FileDownloader, and the Toast still appears on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final String appId;
    /**
     * Created in init and checked for null again by ensureRegistered before every action.
     */
    public IWXAPI api;
    /**
     * Built in init; it is the only code that turns replies into pay and login callbacks, so those
     * callbacks fire only if replies are passed to it.
     */
    public IWXAPIEventHandler eventHandler;
    private final Context context;
    /**
     * Caches a successful registerApp. Once true it stays true because ensureRegistered ORs it
     * with new attempts; while false, each later action retries registration.
     */
    private boolean registered = false;
    /**
     * Holds only the callback of the most recent pay call. A second pay before the first reply
     * replaces it, and the first caller is never notified.
     */
    private WxPayCallback payCallback;
    /**
     * Follows the same single-slot rule as payCallback; loginWithState sets it and it is read when
     * an auth reply arrives.
     */
    private WxLoginCallback loginCallback;

    /**
     * Calls init at once, so the api is created and registration attempted before any public
     * method can run.
     */
    public WxApiHelper(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        init();
    }

    /**
     * Loads the thumbnail source synchronously (an https fetch blocks the calling thread),
     * compresses it and sends a webpage message to the given scene. imageUrl must be non-null
     * because startsWith is called on it; a null bitmap ends the share with a toast and no
     * request.
     */
    public void shareWebpage(String url, String title, String description, String imageUrl, int scene) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start share url");
        final WXMediaMessage msg = new WXMediaMessage();
        Bitmap bitmap;
        if (imageUrl.startsWith("https:")) bitmap = BitmapUtils.fromUrl(imageUrl);
        else bitmap = BitmapUtils.fromPath(imageUrl);

        if (bitmap == null) {
            postToast("您分享的图片不存在，请稍后重试");
            return;
        }
        Bitmap resizeThumb = BitmapUtils.compressThumb(bitmap);
        msg.setThumbImage(resizeThumb);
        // The thumb is recycled straight after setThumbImage, so the message must keep its own
        // encoded copy; the source bitmap itself is not recycled here.
        resizeThumb.recycle();
        msg.title = title;
        msg.description = description;

        final WXWebpageObject webpageObject = new WXWebpageObject(url);
        msg.mediaObject = webpageObject;

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with its type and the current millis; for example, type "webpage" at
        // 1234 ms gives "webpage1234".
        req.transaction = makeTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        // The toast is posted whatever sendReq returns, so it appears even if WeChat does not
        // open.
        postToast("拉起微信中...");
    }

    public void shareWebpageToSession(String url, String title, String description, String imageUrl) {
        shareWebpage(url, title, description, imageUrl, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareWebpageToTimeline(String url, String title, String description, String imageUrl) {
        shareWebpage(url, title, description, imageUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    public void pay(@Nullable String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, @NonNull final WxPayCallback payCallback) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start wechat pay");

        // A null or empty partnerId is replaced with a fixed default; the other fields pass
        // through unchanged, and sign is expected to cover these exact values.
        if (partnerId == null || TextUtils.isEmpty(partnerId)) {
            partnerId = "YOUR_PARTNER_ID";
        }

        Log.i("wechatPay", "wechatPay开始执行");
        // Stored before sendReq so that eventHandler finds it when the COMMAND_PAY_BY_WX reply
        // arrives.
        this.payCallback = payCallback;
        final PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        // WeChat app payment uses this constant package value.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        api.sendReq(req);
        postToast("拉起微信中...");
    }

    /**
     * Passes userName, path and miniProgramType through unchanged; unlike the share methods, it
     * sets no transaction.
     */
    public void launchApplet(String userName, String path, int miniProgramType) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start go applet");
        final WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = miniProgramType;
        api.sendReq(req);
        postToast("拉起微信中...");
    }

    public void login(WxLoginCallback callback) {
        loginWithState(false, callback);
    }

    /**
     * The boolean travels as req.state, and WeChat echoes it in the auth reply, where onResp turns
     * it back into the state argument of onLoginResult; for example, true is sent as "true" and
     * arrives as true.
     */
    public void loginWithState(boolean loginWithState, @NonNull final WxLoginCallback callback) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start login");
        this.loginCallback = callback;
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(loginWithState);
        req.transaction = makeTransaction("login");
        api.sendReq(req);
        postToast("拉起微信中...");
    }

    public void openCustomerServiceChat(String corpId, String url) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start open customer service chat");

        // Sends the request only when the installed WeChat reports an API level at or above the
        // SDK constant; older versions get a toast and no request.
        if (api.getWXAppSupportAPI() >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            final WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = corpId;
            req.url = url;
            api.sendReq(req);
        } else {
            postToast("暂不支持客服会话，请升级微信后重试");
        }
    }

    /**
     * Downloads fileUrl synchronously under fileName, then shares it by FileProvider URI. A null
     * or empty fileUrl, or a failed download, each end with a toast and no request.
     */
    public void shareFile(String fileUrl, String fileName, int scene) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start share file");
        if (TextUtils.isEmpty(fileUrl)) {
            postToast("您分享的文件不存在，请稍后重试");
            return;
        }

        WXFileObject fileObject = new WXFileObject();
        final File file = FileDownloader.download(fileUrl, fileName);
        if (file == null) {
            postToast("您分享的文件保存失败，请稍后重试");
            return;
        }
        // getFileUri returns null if the downloaded file no longer exists, in which case a null
        // path is set.
        fileObject.setFilePath(getFileUri(context, file));
        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObject;
        // The title comes from the downloaded file, not from the fileName argument.
        msg.title = file.getName();

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransaction("file");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        postToast("拉起微信中...");
    }

    public void shareFileToSession(String fileUrl, String fileName) {
        shareFile(fileUrl, fileName, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareFileToTimeline(String fileUrl, String fileName) {
        shareFile(fileUrl, fileName, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Chooses how to carry the image from the bitmap's in-memory size, then adds a compressed
     * thumb and sends it to the scene. A null bitmap, including one shareImageUrl failed to load,
     * ends with a toast.
     */
    public void shareBitmap(Bitmap bitmap, int scene) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start share image");
        if (bitmap == null) {
            postToast("您分享的图片不存在，请稍后重试");
            return;
        }

        // This default object is replaced in every branch below.
        WXImageObject imgObj = new WXImageObject();
        // getByteCount is the uncompressed pixel size. A 300x300 ARGB_8888 bitmap is 360000 bytes,
        // or 351 KiB, so it is embedded directly. A 1080x1920 one is 8294400 bytes, or 8100 KiB,
        // so it goes to a file when file sharing is supported.
        if (bitmap.getByteCount() / 1024 < 450) {
            imgObj = new WXImageObject(bitmap);
        } else if (isFileSharingSupported()) {
            imgObj = new WXImageObject();
            String fileName = System.currentTimeMillis() + ".jpg";
            final File file = BitmapUtils.saveBitmapToFile(context, bitmap, fileName);
            if (file == null) {
                postToast("您分享的图片保存失败，请稍后重试");
                return;
            }
            imgObj.setImagePath(getFileUri(context, file));
        } else {
            imgObj = new WXImageObject(bitmap);
        }

        // 设置缩略图
        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumb is always built from the full input bitmap, whichever branch set the image
        // object.
        Bitmap resizeThumb = BitmapUtils.compressThumb(bitmap);
        msg.setThumbImage(resizeThumb);
        resizeThumb.recycle();

        // 构造一个Req
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        postToast("拉起微信中...");
    }

    /**
     * Loads from an https URL or a local path, as shareWebpage does, and leaves null handling to
     * shareBitmap.
     */
    public void shareImageUrl(String imageUrl, int scene) {
        if (!ensureRegistered()) return;
        Log.i("WxApiUtils", "start share image");
        final Bitmap bitmap;
        if (imageUrl.startsWith("https:")) bitmap = BitmapUtils.fromUrl(imageUrl);
        else bitmap = BitmapUtils.fromPath(imageUrl);
        shareBitmap(bitmap, scene);
    }

    public void shareBitmapToSession(Bitmap bitmap) {
        shareBitmap(bitmap, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareImageUrlToSession(String imageUrl) {
        shareImageUrl(imageUrl, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareBitmapToTimeline(Bitmap bitmap) {
        shareBitmap(bitmap, SendMessageToWX.Req.WXSceneTimeline);
    }

    public void shareImageUrlToTimeline(String imageUrl) {
        shareImageUrl(imageUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Fixes the mini-program type to the release build.
     */
    public void shareToApplet(String userName, String path, String title, String imageUrl, String webUrl) {
        shareMiniProgram(userName, path, title, imageUrl, webUrl, WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE);
    }

    /**
     * Has no scene parameter and always posts to a chat session. webUrl becomes the mini program's
     * webpageUrl, and the thumb uses compressMiniProgramThumb. A null imageUrl fails at
     * startsWith, and a missing image ends with a toast and no request.
     */
    public void shareMiniProgram(String userName, String path, String title, String imageUrl, String webUrl, int miniProgramType) {
        if (!ensureRegistered()) return;

        Log.i("WxApiUtils", "start share to applet");
        Log.i("WxApiUtils", String.format("params: %s, %s, %s, %s, %s", userName, path, title, imageUrl, webUrl));

        final WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webUrl;
        miniProgram.miniprogramType = miniProgramType;
        miniProgram.userName = userName;
        miniProgram.path = path;
        final WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;

        Bitmap bitmap;
        if (imageUrl.startsWith("https:")) bitmap = BitmapUtils.fromUrl(imageUrl);
        else bitmap = BitmapUtils.fromPath(imageUrl);

        if (bitmap == null) {
            postToast("您分享的图片不存在，请稍后重试");
            return;
        }
        Bitmap resizeThumb = BitmapUtils.compressMiniProgramThumb(bitmap);
        msg.setThumbImage(resizeThumb);
        resizeThumb.recycle();
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        postToast("拉起微信中...");
    }

    private String makeTransaction(@Nullable String type) {
        // A null type yields only the millis digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Checks three things in order: the api exists, WeChat is installed, and the app is
     * registered. It returns false after a toast at the first failed step. Every public action
     * calls this first, so false means no request is built.
     */
    private boolean ensureRegistered() {
        if (api == null) {
            Log.i("WxApiUtils", "not init wechat api");
            postToast("尚未完成初始化");
            return false;
        } else if (!api.isWXAppInstalled()) {
            Log.i("WxApiUtils", "not install wechat");
            postToast("您还没有安装微信，请安装合适版本的微信");
            return false;
        } else {
            // Short-circuits once registered. If init's registerApp returned false, the first call
            // here retries it, and a true result sticks for all later calls.
            registered = registered || api.registerApp(appId);
            if (!registered) {
                Log.i("WxApiUtils", "not register wechat");
                postToast("尚未完成初始化");
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean isFileSharingSupported() {
        // Compares the installed WeChat's reported API level with a fixed threshold. Callers run
        // after ensureRegistered, so api is non-null here.
        return api.getWXAppSupportAPI() >= 654314752;
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private void runOnMainThread(Runnable callback) {
        mainHandler.post(callback);
    }

    /**
     * Always goes through mainHandler, so even on the main thread the toast shows only after the
     * current main-thread work finishes.
     */
    private void postToast(String msg) {
        runOnMainThread(() -> showToast(msg));
    }

    /**
     * Builds a content URI under the authority package name plus ".fileprovider", which must be
     * declared as a FileProvider whose paths cover the file. It grants WeChat's package read
     * access and returns null for a null or missing file.
     */
    private String getFileUri(Context context, File file) {
        if (file == null || !file.exists()) return null;
        final String authority = this.context.getPackageName() + ".fileprovider";
        final Uri uri = FileProvider.getUriForFile(context, authority, file);
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    /**
     * Creates the api, routes SDK logging to Logcat, attempts registration and builds the reply
     * handler; the constructor runs it once.
     */
    private void init() {
        Log.i("WxApiUtils", "init wechat api");

        api = WXAPIFactory.createWXAPI(context, this.appId);
        api.setLogImpl(new ILog() {
            @Override
            public void v(String tag, String info) {
                Log.v("WxApiUtils", tag + ";" + info);
            }

            @Override
            public void d(String tag, String info) {
                Log.d("WxApiUtils", tag + ";" + info);
            }

            @Override
            public void w(String tag, String info) {
                // Warnings and errors go through SentryLogcatAdapter rather than Log, so they also
                // reach Sentry.
                SentryLogcatAdapter.w("WxApiUtils", tag + ";" + info);
            }

            @Override
            public void i(String tag, String info) {
                Log.i("WxApiUtils", tag + ";" + info);
            }

            @Override
            public void e(String tag, String info) {
                SentryLogcatAdapter.e("WxApiUtils", tag + ";" + info);
            }
        });
        // A false result here is not final; ensureRegistered retries registration before each
        // action.
        registered = api.registerApp(this.appId);
        eventHandler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                Log.i("WxApiUtils", String.format("onReq: %s", baseReq.getType()));
            }

            @Override
            public void onResp(BaseResp resp) {
                Log.i("WxApiUtils", String.format("onResp: %s, %s, %s", resp.getType(), resp.errCode, resp.errStr));
                int type = resp.getType();
                if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        SendAuth.Resp authResp = (SendAuth.Resp) resp;
                        // Equivalent to parsing the echoed state: "true" gives true, while null,
                        // "" or "false" give false.
                        boolean state = !(TextUtils.isEmpty(authResp.state) || !Boolean.parseBoolean(authResp.state));
                        loginCallback.onLoginResult(authResp.code, state);
                    } else {
                        // A failed auth, including a user cancel, reports only errStr, which may
                        // be null.
                        loginCallback.onFail(resp.errStr);
                    }
                } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    // The raw errCode is passed on: 0 is ERR_OK and -2 is a user cancel.
                    payCallback.onPayResult(resp.errCode);
                }
                // Any reply with a non-empty errStr also shows a toast, after the callback has
                // run.
                if (resp.errStr != null && !TextUtils.isEmpty(resp.errStr))
                    postToast("微信报错：" + resp.errStr);
            }
        };
    }

    /**
     * Receives the pay reply's errCode unchanged.
     */
    public interface WxPayCallback {
        void onPayResult(int errorCode);
    }

    /**
     * onLoginResult gets the auth code and the flag given to loginWithState; onFail gets the
     * reply's errStr.
     */
    public interface WxLoginCallback {
        void onLoginResult(String authCode, boolean state);
        void onFail(String errorMsg);
    }


}
