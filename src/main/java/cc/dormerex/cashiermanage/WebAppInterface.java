/*
 * Lets the page in the host WebView use native features: the barcode scale, the camera, the album,
 * QR scanning, face liveness, payment and share plugins, push aliases and app updates. JavaScript
 * calls either the @JavascriptInterface methods directly or jsBridgeInvokeMethod with a JSON
 * envelope. That method first offers the call to LabelPrinterModule and otherwise switches to a
 * private handler here. Handlers reply later by loading a "javascript:callback(args)" URL into the
 * WebView. Before touching the WebView they move to the UI thread through webHost.runOnUiThread,
 * webView.post or an RxJava main-thread observer. The helpers are built once in the constructor
 * and share the same activity, and destroyJsBridge must be called when the host is torn down.
 */
package cc.dormerex.cashiermanage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.cashiermanage.global.App;
import cc.dormerex.cashiermanage.service.DahuaBarCodeScale;
import cc.dormerex.lib_app.app.DeviceInfo;
import cc.dormerex.lib_audio.AudioEngine;
import cc.dormerex.lib_audio.speak.Speak;
import cc.dormerex.lib_auth.card.CardCapture;
import cc.dormerex.lib_auth.face.FaceLiveness;
import cc.dormerex.lib_auth.face.FaceLivenessHelper;
import cc.dormerex.lib_auth.normal.NormalCapture;
import cc.dormerex.lib_douyin.dyapi.DouYinApiUtils;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMessageHandler;
import cc.dormerex.lib_webview.PluginOptions;
import cc.dormerex.lib_webview.PluginResult;
import cc.dormerex.lib_webview.WebViewBridge;
import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_wechat.WxApiManager;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.tencent.smtt.sdk.WebView;

import app.core.AppUpdater;
import app.core.ResultLauncher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import douyin.DouYinApiProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import image.BitmapUtils;

import io.sentry.Sentry;

import app.label.printer.LabelPrinterModule;

import permission.PermissionHelper;

import push.PushHelper;

import qrcapture.QrCapture;

import cc.dormerex.lib_webview.ToastUtils;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance belongs to one activity and one WebViewBridge, and every reply goes to the WebView
 * captured when it is built.
 */
public class WebAppInterface {

    /**
     * All helpers are built eagerly against the same activity, so every capture, scan and update
     * flow below can start without further setup. The PermissionHelper is created only to be
     * handed to AppUpdater.
     */
    public WebAppInterface(AppCompatActivity activity, WebViewBridge webHost) {
        this.activity = activity;
        this.webHost = webHost;
        this.webView = webHost.getWebView();
        // pickImageFromAlbum launches through this ResultLauncher and gets the picker result back
        // in its callback.
        activityLauncher = new ResultLauncher(activity);
        PermissionHelper permissionHelper = new PermissionHelper(activity);

        faceLiveness = FaceLivenessHelper.getFaceLiveness(activity);
        douyinApi = DouYinApiProvider.create(activity);
        normalCapture = new NormalCapture(activity);
        cardCapture = new CardCapture(activity);
        qrScanner = new QrCapture(activity);
        speechHelper = new AudioEngine(activity);
        updateManager = new AppUpdater(activity, permissionHelper);
        jsBridge = new LabelPrinterModule(activity);
    }

    /**
     * 查询打码秤是否已连接
     */
    private void queryBarcodeScaleConnected(final String resultCallBack) {
        // The connection state is read on whatever thread called this method, and only the reply
        // moves to the UI thread.
        boolean connected = DahuaBarCodeScale.getInstance().isConnected();
        runOnWebThread(() -> replyBarcodeScaleConnected(connected, resultCallBack));
    }

    private void checkWifiConnection(final String resultCallBack) {
        // isAvailable runs on the io scheduler and the single emitted Boolean is handled on the
        // main thread, so loadUrl below may be called directly. The emitter never signals
        // completion or error, so the reply depends entirely on that one onNext.
        Observable.create(new ObservableOnSubscribe<Boolean>(){
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                emitter.onNext(DahuaBarCodeScale.getInstance().isAvailable());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            // Builds {"status":true,"message":"connect success"} when the scale is available, and
            // otherwise {"status":false,"message":"network not connect"}.
            public void onConnectResult(Boolean connectSuccess) {
                JSONObject jsonObject = new JSONObject();
                if (connectSuccess)
                    try {
                        jsonObject.put("status", true);
                        jsonObject.put("message", "connect success");
                    } catch (JSONException e) {
                        Sentry.captureException(e);
                        e.printStackTrace();
                    }
                else
                    try {
                        jsonObject.put("status", false);
                        jsonObject.put("message", "network not connect");
                    } catch (JSONException e) {
                        Sentry.captureException(e);
                        e.printStackTrace();
                    }
                // No runOnWebThread is needed here because observeOn already delivered this call
                // on the main thread.
                webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, jsonObject.toString()));
            }
            @Override
            public void accept(Boolean connectSuccess) {
                onConnectResult(connectSuccess);
            }
        });
    }

    /**
     * js调用,清空打码秤上的商品信息
     */
    private void clearBarcodeScaleGoods(final String resultCallBack) {
        // clearData runs synchronously on the calling thread, and its boolean becomes
        // callback(true) or callback(false).
        boolean cleared = DahuaBarCodeScale.getInstance().clearData();
        runOnWebThread(() -> replyBarcodeGoodsCleared(cleared, resultCallBack));
    }

    /**
     * js调用,连接打码秤
     */
    private void connectBarcodeScale(JSONObject jsonObject, final String resultCallBack) {
        // If the params have no "ip" key, the page gets callback(false) at once and no connection
        // is attempted.
        String ip = "";
        try {
            ip = jsonObject.getString("ip");
        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
            webView.loadUrl(String.format("javascript:%s(false)", resultCallBack));
            return;
        }
        // The connect Observable runs on io. Any emitted Socket becomes callback(true) and any
        // error becomes callback(false). The socket and the throwable themselves never reach the
        // page.
        DahuaBarCodeScale.getInstance().connect(ip).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(socket -> replyConnectSuccess(resultCallBack, socket), throwable -> replyConnectFailure(resultCallBack, throwable));
    }

    /**
     * js调用,断开与打码秤的连接
     */
    private void disconnectBarcodeScale() {
        // Disconnecting sends no reply, so the page gets no callback for disConnectBarcodeScale.
        DahuaBarCodeScale.getInstance().closeConnect();
    }


    /**
     * Receives the results of LabelPrinterModule calls. buildCallbackScript returns null for a
     * callback name it rejects, and then the result is dropped with only a Sentry message, so the
     * page hears nothing. Otherwise the script goes to evaluateJavascript, which adds the
     * "javascript:" prefix.
     */
    private void dispatchBridgeCall(String callbackName, JsonElement payload) {
        String script = LabelPrinterModule.buildCallbackScript(callbackName, payload);
        if (script == null) {
            Sentry.captureMessage("忽略不合法的 WebView 回调名称");
            return;
        }
        runOnWebThread(() -> evaluateJavascript(script));
    }

    private final AppCompatActivity activity;

    /**
     * 交由 webHost 执行任务，异常时记录
     */
    private void runOnWebThread(Runnable runnable) {
        // An exception thrown out of webHost.runOnUiThread is printed and sent to Sentry, so it
        // does not propagate back into the JavaScript bridge caller.
        try {
            webHost.runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    /**
     * This is reached from the "exit" case of jsBridgeInvokeMethod and closes the activity hosting
     * the WebView.
     */
    private void finishActivity() { 
        activity.finish(); 
    }
    private final WebViewBridge webHost;
    private final WebView webView;
    private final ResultLauncher activityLauncher;
    private final FaceLiveness faceLiveness;
    private final DouYinApiUtils douyinApi;
    private final QrCapture qrScanner;
    private final AppUpdater updateManager;
    private final NormalCapture normalCapture;
    private final CardCapture cardCapture;
    private final AudioEngine speechHelper;
    /**
     * This LabelPrinterModule is checked before the switch in jsBridgeInvokeMethod. It is released
     * only through destroyJsBridge.
     */
    private final LabelPrinterModule jsBridge;
    /**
     * This is the sequence number handed to JPushInterface.setAlias. The first login uses 1, the
     * next 2, and so on for the life of this instance.
     */
    private int aliasSeq = 1;

    /**
     * JPush 别名
     *
     * @param alias 别名
     */
    @JavascriptInterface
    public void onUserLogin(String alias) {
        // The post-increment passes the current value and then advances it, so each alias request
        // carries a different sequence.
        JPushInterface.setAlias(activity, aliasSeq++, alias);
    }

    @JavascriptInterface
    public void getJPushID(final String resultCallBack) {
        // The registration ID is fetched on the calling thread and placed inside single quotes,
        // for example cb('abc'), before the call moves to the UI thread.
        final String registrationId = PushHelper.getRegistrationId(this.activity);
        runOnWebThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:" + resultCallBack + "('" + registrationId + "')");
            }
        });
    }

    @JavascriptInterface
    public void downloadAndInstallApp(JSONObject data) {
        // All four keys app_url, ver_name, log and ver_code are required, and ver_code is read as
        // a long. If any key is missing, the method returns after reporting to Sentry, with no
        // dialog and no callback.
        AppUpdater.UpdateInfo update = new AppUpdater.UpdateInfo();
        try {
            update.downloadUrl = data.getString("app_url");
            update.versionName = data.getString("ver_name");
            update.description = data.getString("log");
            update.versionCode = data.getLong("ver_code");
        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
            return;
        }
        // Every update started from the page is marked FORCED, whatever the payload says.
        update.updateType = AppUpdater.UpdateType.FORCED;      //强制升级
        this.updateManager.checkAndShowUpdate(update);
    }

    /**
     * js调用,打开支付宝支付
     *
     * @param jsonObject   javascript端传递的参数
     * @param resultCallBack 返回数据的回调函数名称
     */
    private void startAlipayPay(JSONObject jsonObject, final String resultCallBack) {
        // This handler answers the plugin call. onResponse forwards err when it is non-null and
        // ret otherwise, posted to the WebView as callback(result).
        PluginMessageHandler task = new PluginMessageHandler(this.webHost) {
            private void replyResult(final String resultCallBack, PluginResult ret) {
                webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, ret.toString()));
            }

            @Override
            public void onResponse(PluginCall call, PluginResult ret, PluginResult err) {
                webView.post(() -> replyResult(resultCallBack, err == null ? ret : err));
            }
        };


        PluginOptions args = new PluginOptions();

        // If orderInfo is missing, the error goes to Sentry but the Alipay plugin is still called,
        // with options that lack that key.
        try {
            args.put("orderInfo", jsonObject.getString("orderInfo"));
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
        task.callPluginMethod(resultCallBack, "Alipay", "pay", args);
    }

    /**
     * Turns HTML-style accept tokens into MIME types and keeps their order while dropping
     * duplicates. Tokens that start with "." are looked up as extensions and dropped when unknown,
     * and all other tokens are kept verbatim. For example [".png","image/png",".zzz"] becomes
     * ["image/png"] if .zzz has no mapping. Tokens are not trimmed, so " .png" is kept as-is
     * instead of being looked up.
     */
    private String[] toMimeTypes(String[] acceptTypes) {
        List<String> mimeTypes = new ArrayList<>();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        for (String acceptType : acceptTypes) {
            if (acceptType.startsWith(".")) {
                String t = mime.getMimeTypeFromExtension(acceptType.substring(1));
                if (t != null && !mimeTypes.contains(t)) {
                    mimeTypes.add(t);
                }
            } else if (!mimeTypes.contains(acceptType)) {
                mimeTypes.add(acceptType);
            }
        }
        return mimeTypes.toArray(new String[0]);
    }

    /**
     * js调用,打开支付宝授权
     *
     * @param jsonObject   javascript端传递的参数
     * @param resultCallBack 返回数据的回调函数名称
     */
    private void startAlipayAuth(JSONObject jsonObject, final String resultCallBack) {
        // This follows the same pattern as startAlipayPay but uses the "authInfo" key and the
        // plugin method "auth". A missing authInfo is reported, and the plugin is still called.
        PluginMessageHandler task = new PluginMessageHandler(this.webHost) {
            private void replyResult(final String resultCallBack, PluginResult jsonObject) {
                webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, jsonObject.toString()));
            }

            @Override
            public void onResponse(PluginCall call, PluginResult ret, PluginResult err) {
                webView.post(() -> replyResult(resultCallBack, err == null ? ret : err));
            }
        };


        PluginOptions args = new PluginOptions();

        try {
            args.put("authInfo", jsonObject.getString("authInfo"));
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
        task.callPluginMethod(resultCallBack, "Alipay", "auth", args);
    }

    /**
     * js调用获取手机当前版本信息
     *
     * @param resultCallBack 返回值
     */
    @JavascriptInterface
    public void getCurrentVersion(final String resultCallBack) {
        // The reply has the form {"versionCode":"...","versionName":"..."}, with both values as
        // the strings DeviceInfo returns.
        String versionCode;
        String versionName;
        DeviceInfo info = new DeviceInfo(activity);
        versionCode = info.getVersionCode();
        versionName = info.getVersionName();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("versionName", versionName);
        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
        runOnWebThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, jsonObject.toString()));
            }
        });
    }

    /**
     * js 调用 获取抖音登录凭证
     *
     * @param resultCallBack 返回参数
     */
    @JavascriptInterface
    public void getDouyinLoginCode(final String resultCallBack) {
        // On success the auth code is sent as callback('code') and the agree flag is ignored. On
        // failure, codes -2 and -1 only show a toast and other codes do nothing, so the page never
        // gets a callback after a failure.
        douyinApi.authorize(new DouYinApiUtils.AuthCallback() {
            private void replyWithValue(String resultCallBack, String value) {
                webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, value));
            }

            @Override
            public void onAuthSuccess(String code, boolean agree) {
                webView.post(() -> replyWithValue(resultCallBack, code));
            }

            @Override
            public void onAuthFailure(int errorCode, String errMsg) {
                if (errorCode == -2) {
                    ToastUtils.show(activity, "用户取消授权");
                } else if (errorCode == -1) {
                    ToastUtils.show(activity, "未知错误");
                }
            }
        });
    }

    /**
     * js调用 发送商品数据到打码秤
     *
     * @param jsonObject     需要发送的商品数据
     * @param resultCallBack 执行结果
     */
    private void sendGoodsToScale(JSONObject jsonObject, final String resultCallBack) {
        // If "data" is missing, json stays empty and is still passed to syncGoodsFromJson. Success
        // replies {"status":true,"syncFailList":[...]} and errors reply
        // {"status":false,"message":...}.
        String json = "";
        try {
            json = jsonObject.getString("data");
        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
        DahuaBarCodeScale.getInstance().syncGoodsFromJson(json).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(syncFailList -> replySendGoodsResult(resultCallBack, syncFailList), throwable -> replyWithErrorJson(resultCallBack, throwable));
    }

    /**
     * 释放 jsBridge
     */
    public void destroyJsBridge() {
        // This is not exposed to JavaScript, so the host must call it itself when the page or
        // activity is torn down.
        jsBridge.release();
    }


    @JavascriptInterface
    public void initPluginAfterLogin() {
        // This runs App.initLibraries, which differs from the "initPluginsWithPrivacy" case, which
        // runs App.initAll.
        App.initLibraries(activity);
    }

    /**
     * js调用,拉起微信小程序
     *
     * @param wxAppId        微信开放平台 APPID
     * @param userName       所拉起的小程序的原始ID
     * @param miniprogramType 小程序类型
     */
    @JavascriptInterface
    public void goToApplet(String wxAppId, String userName, int miniprogramType) {
        // The launch goes through the WxApiManager singleton with userName and miniprogramType,
        // passing null as the second argument. Failures go to Sentry and a toast on the UI thread,
        // and the page never receives a callback.
        try {
            WxApiManager.instance().launchApplet(userName, null, miniprogramType);
        } catch (Exception e) {
            Sentry.captureException(e);
            runOnWebThread(() -> showAppletLaunchError(e));
        }
    }

    private void showAppletLaunchError(Exception e) {
        ToastUtils.show(activity, "拉起小程序失败:" + e.toString());
    }

    /**
     * js调用,启动微信登录
     *
     * @param resultCallBack 返回数据的回调函数名称
     */
    @JavascriptInterface
    public void getWxLoginCode(final String resultCallBack) {
        // Only onLoginResult replies, passing authCode through as callback('code') whatever the
        // success flag is. onFail is empty, so a failed login leaves the page without a callback.
        WxApiManager.instance().login(new WxApiHelper.WxLoginCallback() {
            private void replyWithValue(String resultCallBack, String value) {
                webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, value));
            }

            @Override
            public void onLoginResult(String authCode, boolean success) {
                runOnWebThread(() -> replyWithValue(resultCallBack, authCode));
            }

            @Override
            public void onFail(String error) {
            }
        });
    }

    /**
     * js调用,分享图片到微信会话
     *
     * @param jsonObject 包含Base64字符串
     */
    public void shareImageToWeChatSession(JSONObject jsonObject) {
        // This is not annotated, so JavaScript reaches it only through the "shareImageToSession"
        // case. A missing "base64String" key or a decode failure lands in the catch and shows a
        // toast.
        try {
            String base64 = jsonObject.getString("base64String");
            WxApiManager.instance().shareBitmapToSession(BitmapUtils.fromBase64(base64));
        } catch (Exception e) {
            e.printStackTrace();
            Sentry.captureException(e);
            runOnWebThread(() -> showShareImageSessionError(e));
        }
    }

    private void showShareImageSessionError(Exception e) {
        ToastUtils.show(activity, "分享图片至微信会话失败:" + e.toString());
    }

    /**
     * js调用,分享图片到微信朋友圈
     *
     * @param jsonObject 包含Base64字符串
     */
    public void shareImageToWeChatTimeline(JSONObject jsonObject) {
        // This is the timeline counterpart of the method above, reached through the
        // "shareImageToTimeline" case. Unlike the session version, it reports to Sentry without
        // printing the stack trace.
        try {
            String base64 = jsonObject.getString("base64String");
            WxApiManager.instance().shareBitmapToTimeline(BitmapUtils.fromBase64(base64));
        } catch (Exception e) {
            Sentry.captureException(e);
            runOnWebThread(() -> showShareImageTimelineError(e));
        }
    }

    private void showShareImageTimelineError(Exception e) {
        ToastUtils.show(activity, "分享图片至微信朋友圈失败:" + e.toString());
    }

    /**
     * js调用,分享小程序消息
     *
     * @param appId     该小程序appid
     * @param title     小程序消息 title
     * @param desc      小程序消息 desc
     * @param iconUrl   小程序消息 iconUrl图标
     * @param appletUrl 网页链接
     */
    @JavascriptInterface
    public void shareToApplet(String appId, String title, String desc, String iconUrl, String appletUrl) {
        // appId, title, iconUrl and appletUrl are forwarded to WxApiManager.shareToApplet, with
        // null in the second position. Errors only show a toast.
        try {
            WxApiManager.instance().shareToApplet(appId, null, title, iconUrl, appletUrl);
        } catch (Exception e) {
            Sentry.captureException(e);
            runOnWebThread(() -> showShareAppletError(e));
        }
    }

    private void showShareAppletError(Exception e) {
        ToastUtils.show(activity, "分享小程序失败:" + e.toString());
    }

    /**
     * js调用,分享URL至微信会话
     *
     * @param title      分享消息的标题
     * @param desc       分享消息的内容描述
     * @param webUrl     分享消息的URL链接
     * @param imgBase64 base64位图片
     */
    @JavascriptInterface
    public void shareUrlToSession(String title, String desc, String webUrl, String imgBase64) {
        try {
            // The Base64 thumbnail is decoded, written through BitmapUtils.saveBitmapToFile under
            // the name "share.jpg", and its path is passed on. shareUrlToTimeline uses the same
            // file name.
            WxApiManager.instance().shareWebpageToSession(webUrl, title, desc, BitmapUtils.saveBitmapToFile(activity, BitmapUtils.fromBase64(imgBase64), "share.jpg").getPath());
        } catch (Exception e) {
            Sentry.captureException(e);
            runOnWebThread(() -> showShareUrlSessionError(e));
        }
    }

    private void showShareUrlSessionError(Exception e) {
        ToastUtils.show(activity, "分享URL至微信会话失败:" + e.toString());
    }

    /**
     * js调用,分享URL至微信朋友圈
     *
     * @param title      分享消息的标题
     * @param desc       分享消息的内容描述
     * @param webUrl     分享消息的URL链接
     * @param imgBase64 base64位图片
     */
    @JavascriptInterface
    public void shareUrlToTimeline(String title, String desc, String webUrl, String imgBase64) {
        try {
            // This matches shareUrlToSession but sends to the timeline, and it also saves the
            // thumbnail as "share.jpg".
            WxApiManager.instance().shareWebpageToTimeline(webUrl, title, desc, BitmapUtils.saveBitmapToFile(activity, BitmapUtils.fromBase64(imgBase64), "share.jpg").getPath());
        } catch (Exception e) {
            Sentry.captureException(e);
            runOnWebThread(() -> showShareUrlTimelineError(e));
        }
    }

    private void showShareUrlTimelineError(Exception e) {
        ToastUtils.show(activity, "分享URL至微信朋友圈失败:" + e.toString());
    }

    /**
     * 打开相册选择图片
     */
    private void pickImageFromAlbum(JSONObject jsonObject, final String resultCallBack) {
        try {
            String[] accepts = {};
            if (jsonObject.has("accept")) {
                String accept = jsonObject.getString("accept");
                if (accept == null || TextUtils.isEmpty(accept)) {
                    accept = "image/*";
                }
                accepts = accept.split(",");
            } else {
                String accept = "image/*";
                accepts = accept.split(",");
            }
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            String[] mimeTypes = toMimeTypes(accepts);
            // All accepted types are joined into one comma-separated type string on the external
            // images URI for the ACTION_PICK intent.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TextUtils.join(",", mimeTypes));
            // One result object is created per launch and filled by whichever branch runs in the
            // callback.
            final JSONObject result = new JSONObject();
            activityLauncher.launch(intent, new ResultLauncher.ResultCallback() {
                public void onResult(androidx.activity.result.ActivityResult activityResult) {
                    // On RESULT_OK the picked image is decoded in full and shrunk through
                    // BitmapUtils.compress with the fixed arguments shown. It is then
                    // Base64-encoded with a "data:image/jpg;base64," prefix and sent as
                    // {"value","width","height"}.
                    if (activityResult.getResultCode() == Activity.RESULT_OK) {
                        Bitmap bm = null, thumBitmap = null;
                        try {
                            Uri imageUri = activityResult.getData().getData();
                            bm = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
                            thumBitmap = BitmapUtils.compress(bm, 1920.0F, 500);
                            String base64 = BitmapUtils.toBase64(thumBitmap);
                            String data = "data:image/jpg;base64," + base64;
                            result.put("value", data);
                            result.put("width", thumBitmap.getWidth());
                            result.put("height", thumBitmap.getHeight());
                            // Both bitmaps are recycled only after their width and height have
                            // been copied into the result.
                            bm.recycle();
                            thumBitmap.recycle();
                            webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, result.toString()));
                        } catch (Exception e) {
                            Sentry.captureException(e);
                            // Decode or encode failures reply with an object literal whose error
                            // text goes through escapeJsString, because it sits inside single
                            // quotes.
                            webView.loadUrl(String.format("javascript:%s({error:'%s'})", resultCallBack, escapeJsString(e.getMessage())));
                        }

                    } else {
                        // A cancelled or failed pick replies {"error": ...} with the fixed
                        // no-image message, so the page always gets a callback once the picker
                        // returns.
                        try {
                            result.put("error", "未选择图片");
                        } catch (Exception e) {
                            Sentry.captureException(e);
                        }
                        webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, result.toString()));
                    }
                }
            });
        } catch (Exception e) {
            // A failure before the picker opens is only logged, and the page gets no callback in
            // that case.
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    /**
     * js调用 统一入口，分发 js bridge 方法
     *
     * @param method 要调用的方法
     * @param param  json参数
     * @throws JSONException
     */
    @JavascriptInterface
    public void jsBridgeInvokeMethod(String method, String param) throws JSONException {
        // The expected envelope is {"webPlatformCallbackName":"cb","params":{...}}. If it cannot
        // be parsed, the error is reported and dispatch still goes on with an empty callback name
        // and empty params.
        String resultCallBack = "";
        JSONObject request = new JSONObject();
        JSONObject commonParam = new JSONObject();
        try {
            request = new JSONObject(param);
            resultCallBack = request.getString("webPlatformCallbackName");
            commonParam = request.getJSONObject("params");
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }
        // This is a final copy of the callback name so the lambdas below can capture it.
        final String callbackName = resultCallBack;
        // This list is consulted only by the canIUse case, so it must be kept in step with the
        // switch cases and the label printer names. "canIUse" itself is not in it, so canIUse for
        // "canIUse" answers false.
        final String[] externalMethods = {"captureGoodsPhotos", "scanQrString", "downloadAndInstallApp", "getCurrentVersion", "saveImage", "openAlbumPicker", "goToMarket", "getDouyinLoginCode", "checkWifiConnect", "getLocalIpAddress", "connectBarcodeScale", "sendGoodsToBarcodeScale", "disConnectBarcodeScale", "checkBarcodeScaleConnect", "clearBarcodeScaleGoodsData", "getJPushID", "onUserLogin", "shareImageToSession", "shareImageToTimeline", "getLivenessImage","initPluginsWithPrivacy","initPluginAfterLogin","aliPay","aliAuth","getLabelPrinterState","bindLabelPrinter","connectLabelPrinter","disconnectLabelPrinter","removeLabelPrinter","startLabelPrint","getLabelPrintTask","cancelLabelPrint","exit"};
        // Methods that LabelPrinterModule supports always take precedence, even when the same name
        // also has a case in the switch below.
        if (jsBridge.isSupported(method)) {
            // The org.json params are re-parsed from their string form into a Gson JsonObject,
            // because that is what LabelPrinterModule.invoke takes.
            JsonObject params = JsonParser.parseString(commonParam.toString()).getAsJsonObject();
            jsBridge.invoke(method, params, (ret) -> dispatchBridgeCall(callbackName, ret));
        } else {
            switch (method) {
                case "scanQrString":
                    scanQrString(resultCallBack);
                    break;
                case "captureGoodsPhotos":
                    captureGoodsPhotos(resultCallBack);
                    break;
                case "openAlbumPicker":
                    pickImageFromAlbum(commonParam, resultCallBack);
                    break;
                case "checkWifiConnect":
                    checkWifiConnection(resultCallBack);
                    break;
                case "getLocalIpAddress":
                    replyLocalIpAddress(resultCallBack);
                    break;
                case "connectBarcodeScale":
                    connectBarcodeScale(commonParam, resultCallBack);
                    break;
                case "disConnectBarcodeScale":
                    disconnectBarcodeScale();
                    break;
                case "checkBarcodeScaleConnect":
                    queryBarcodeScaleConnected(resultCallBack);
                    break;
                case "clearBarcodeScaleGoodsData":
                    clearBarcodeScaleGoods(resultCallBack);
                    break;
                case "sendGoodsToBarcodeScale":
                    sendGoodsToScale(commonParam, resultCallBack);
                    break;
                case "getJPushID":
                    getJPushID(resultCallBack);
                    break;
                case "onUserLogin":
                    // A missing "alias" throws JSONException out of this method, which is why it
                    // declares throws JSONException.
                    onUserLogin(commonParam.getString("alias"));
                    break;
                case "shareImageToSession":
                    shareImageToWeChatSession(commonParam);
                    break;
                case "shareImageToTimeline":
                    shareImageToWeChatTimeline(commonParam);
                    break;
                case "getLivenessImage":
                    getLivenessImage(resultCallBack);
                    break;
                case "downloadAndInstallApp":
                    downloadAndInstallApp(commonParam);
                    break;
                case "getCurrentVersion":
                    getCurrentVersion(resultCallBack);
                    break;
                case "saveImage":
                    saveImage(commonParam, resultCallBack);
                    break;
                case "goToMarket":
                    goToMarket();
                    break;
                case "getDouyinLoginCode":
                    getDouyinLoginCode(resultCallBack);
                    break;
                case "initPluginsWithPrivacy":
                    initPlugins();
                    break;
                case "initPluginAfterLogin":
                    initPluginAfterLogin();
                    break;
                case "aliPay":
                    startAlipayPay(commonParam, resultCallBack);
                    break;
                case "aliAuth":
                    startAlipayAuth(commonParam, resultCallBack);
                    break;
                case "exit":
                    finishActivity();
                    break;
                // Answers whether a method name is usable. For {"method":"aliPay"} the label
                // printer module does not claim it, it is found in externalMethods, and the reply
                // is callback(true). For {"method":"foo"} the reply is callback(false).
                case "canIUse":
                    final String queriedMethod = commonParam.getString("method");
                    // This flag records whether the externalMethods loop already sent true, so
                    // that false is sent exactly once otherwise.
                    boolean reply = false;

                    if (jsBridge.isSupported(queriedMethod)) {
                        activity.runOnUiThread(() -> replyEmptyMethodSupported(callbackName));
                    } else {
                        for (String externalMethod : externalMethods) {
                            if (queriedMethod.equals(externalMethod)) {
                                activity.runOnUiThread(() -> replyMethodSupported(callbackName));
                                reply = true;
                                break;
                            }
                        }
                        if (!reply) {
                            activity.runOnUiThread(() -> replyMethodUnsupported(callbackName));
                        }
                    }
                    break;
                default:
                    // For an unknown method the page gets
                    // {"code":"NOT_SUPPORT","message":...,"success":false} instead of being left
                    // without a callback.
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "NOT_SUPPORT");
                    jsonObject.put("message", "方法不存在");
                    jsonObject.put("success", false);
                    activity.runOnUiThread(() -> replyWithJson(callbackName, jsonObject));
                    break;
            }
        }
    }

    /**
     * The whole JSONObject text is inserted as the callback argument, so the page receives an
     * object and not a string.
     */
    private void replyWithJson(String resultCallBack, JSONObject jsonObject) {
        webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, jsonObject.toString()));
    }

    /**
     * 通知JavaScript方法未找到
     *
     * @param resultCallBack JavaScript回调函数。
     */
    private void replyMethodUnsupported(String resultCallBack) {
        webView.loadUrl(String.format("javascript:%s(false)", resultCallBack));
    }

    /**
     * 通知JavaScript方法已找到
     *
     * @param resultCallBack JavaScript回调函数。
     */
    private void replyMethodSupported(String resultCallBack) {
        webView.loadUrl(String.format("javascript:%s(true)", resultCallBack));
    }

    /**
     * This is used when the label printer module claims the method. Its output is identical to
     * replyMethodSupported.
     */
    private void replyEmptyMethodSupported(String resultCallBack) {
        webView.loadUrl(String.format("javascript:%s(true)", resultCallBack));
    }

    private void initPlugins() {
        // This is reached through "initPluginsWithPrivacy". It calls App.initAll, while
        // initPluginAfterLogin calls App.initLibraries.
        App.initAll(activity);
    }

    /**
     * js调用,捕获商品图片(商品模式照相机)
     *
     * @param resultCallBack 返回数据的回调函数名称
     */
    private void captureGoodsPhotos(final String resultCallBack) {
        // Capture runs in "goods" mode. On success the page gets a single-quoted string holding
        // JSON text, for example cb('{"success": "true", "data": "..."}'), where "success" is the
        // string "true" and the page must parse it. onFail sends nothing.
        normalCapture.start("goods", new NormalCapture.Callback() {
            private void replyGoods(final String data, final String resultCallBack) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:%s('%s')", resultCallBack, String.format(Locale.getDefault(), "{" + "\"success\": \"true\", " + "\"data\": \"" + data + "\"" + "}")));
            }

            public void onSuccess(final String data) {
                runOnWebThread(()-> replyGoods(data, resultCallBack));
            }

            public void onFail(String error) {
            }
        });
    }

    /**
     * js调用,拍摄银行卡
     */
    @JavascriptInterface
    public void captureBankCard() {
        // The result goes to the fixed page function getBase64ImgFromAndroidBankcard as two
        // single-quoted strings, the image Base64 and the info text. Failures send nothing.
        cardCapture.start("EXTRA_TYPE_NORMAL", new CardCapture.CardCaptureCallback() {
            private void replyImages(String bitmapBase64, String info) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:%s('%s', '%s')", "getBase64ImgFromAndroidBankcard", bitmapBase64, info));
            }

            public void onSuccess(final String bitmapBase64, final String info) {
                webView.post(() -> replyImages(bitmapBase64, info));
            }

            public void onFail(String error) {
            }
        });
    }

    /**
     * js调用,拍摄身份证
     */
    @JavascriptInterface
    public void captureIdCard() {
        // This overload takes no arguments, uses the default start of CardCapture and always
        // answers the fixed function getBase64ImgFromAndroidIdcard.
        cardCapture.start(new CardCapture.CardCaptureCallback() {
            private void replyImages(String bitmapBase64, String info) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:%s('%s', '%s')", "getBase64ImgFromAndroidIdcard", bitmapBase64, info));
            }

            public void onSuccess(final String bitmapBase64, final String info) {
                webView.post(() -> replyImages(bitmapBase64, info));
            }

            public void onFail(String error) {
            }
        });
    }

    /**
     * js调用,拍摄身份证
     */
    @JavascriptInterface
    public void captureIdCard(final String resultCallBack) {
        // This overload lets the page name its own callback. Otherwise it behaves the same,
        // answering with two single-quoted arguments and sending nothing on failure.
        cardCapture.start(new CardCapture.CardCaptureCallback() {
            private void replyImages(String bitmapBase64, String info) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:%s('%s', '%s')", resultCallBack, bitmapBase64, info));
            }

            public void onSuccess(final String bitmapBase64, final String info) {
                webView.post(() -> replyImages(bitmapBase64, info));
            }

            public void onFail(String error) {
            }
        });
    }

    /**
     * js调用,获取活体认证图片(人脸模式)
     *
     * @param resultCallBack 返回数据的回调函数名称
     */
    @JavascriptInterface
    public void getLivenessImage(final String resultCallBack) {
        // The liveness list is set before every start with the fixed argument shown. Success sends
        // callback('data') and failure sends callback(''), so the page tells them apart by the
        // empty string.
        FaceLivenessHelper.setRandomLivenessList(1.0F);
        faceLiveness.start(new FaceLiveness.FaceLivenessCallback() {
            private void replyEmpty(String resultCallBack) {
                webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, ""));
            }

            private void replyWithValue(String resultCallBack, String value) {
                webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, value));
            }

            public void onFail() {
                webView.post(() -> replyEmpty(resultCallBack));
            }

            public void onSuccess(final String data) {
                webView.post(() -> replyWithValue(resultCallBack, data));
            }
        }, Boolean.FALSE);
    }

    /**
     * js调用,拍照
     *
     * @param actionName 拍照模式
     */
    @JavascriptInterface
    public void capturePhotos(String actionName) {
        // actionName is passed straight to NormalCapture as the capture mode. The photo goes to
        // the fixed page function getBase64ImgFromAndroidCharter, and failures send nothing.
        normalCapture.start(actionName, new NormalCapture.Callback() {
            private void replyPhoto(String data) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:getBase64ImgFromAndroidCharter('%s')", data));
            }

            public void onSuccess(final String data) {
                webView.post(()-> replyPhoto(data));
            }

            public void onFail(String error) {
            }
        });
    }

    /**
     * js调用,检查版本更新
     */
    @JavascriptInterface
    public void checkUpdate() {

    }

    /**
     * js调用,播报数字
     */
    @JavascriptInterface
    public void speak(String text) {
        // This uses the speaker that AudioEngine exposes, with SpeakType.NUMBER.
        speechHelper.speak.speak(text, Speak.SpeakType.NUMBER);
    }

    /**
     * js调用,语音合成播报
     */
    @JavascriptInterface
    public void synthesize(String text) {
        // This uses the same speaker as speak, but with SpeakType.BAIDU.
        speechHelper.speak.speak(text, Speak.SpeakType.BAIDU);
    }

    /**
     * js调用 扫码
     *
     * @param resultCallBack 返回值
     */
    @JavascriptInterface
    public void scanQrString(final String resultCallBack) {
        // The scanned text is passed through escapeJsString before it goes into single quotes, and
        // a failed scan replies with the empty string ''.
        qrScanner.scan(new QrCapture.Callback() {
            private void replyEmpty(String resultCallBack) {
                webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, ""));
            }

            private void replyWithValue(String resultCallBack, String value) {
                webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, escapeJsString(value)));
            }

            public void onSuccess(final String data) {
                webView.post(()-> replyWithValue(resultCallBack, data));
            }

            public void onFail(String errorMsg) {
                webView.post(()-> replyEmpty(resultCallBack));
            }
        });
    }

    /**
     * 转义后放入 JavaScript 单引号字符串，扫码内容不可信
     */
    private static String escapeJsString(String value) {
        // The backslash is replaced first, so the backslashes added for quotes and newlines are
        // not doubled again. For example it's becomes it\'s. String.valueOf turns null into the
        // text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void replyLocalIpAddress(String resultCallBack) {
        // The address lookup runs on io and the reply comes on the main thread. Success sends
        // callback('ip') and errors send the escaped throwable message in quotes.
        DahuaBarCodeScale.getInstance().getLocalIpAddress().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ip -> replyWithString(resultCallBack, ip), throwable -> replyWithErrorMessage(resultCallBack, throwable));
    }

    private void evaluateJavascript(String js) {
        // The page sees the same effect as the other replies because the script is also run by
        // loading a "javascript:" URL.
        webView.loadUrl("javascript:" + js);
    }

    /**
     * The throwable is not passed on, so the page only sees false.
     */
    private void replyConnectFailure(String resultCallBack, Throwable throwable) {
        webView.loadUrl(String.format("javascript:%s(false)", resultCallBack));
    }

    /**
     * The socket is not passed on, so the page only sees true.
     */
    private void replyConnectSuccess(String resultCallBack, Socket socket) {
        webView.loadUrl(String.format("javascript:%s(true)", resultCallBack));
    }

    private void replyBarcodeGoodsCleared(boolean clearSuccess, String resultCallBack) {
        if (clearSuccess)
            webView.loadUrl(String.format("javascript:%s(true)", resultCallBack));
        else
            webView.loadUrl(String.format("javascript:%s(false)", resultCallBack));
    }

    private void replyBarcodeScaleConnected(boolean connected, String resultCallBack) {
        if (connected)
            webView.loadUrl(String.format("javascript:%s(true)", resultCallBack));
        else
            webView.loadUrl(String.format("javascript:%s(false)", resultCallBack));
    }


    /**
     * A throwable with no message is sent as 'null', because escapeJsString applies
     * String.valueOf.
     */
    private void replyWithErrorMessage(String resultCallBack, Throwable throwable) {
        webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, escapeJsString(throwable.getMessage())));
    }

    private void replyWithString(String resultCallBack, String ip) {
        webView.loadUrl(String.format("javascript:%s('%s')", resultCallBack, ip));
    }

    /**
     * Android's JSONObject.put removes the key when the value is null, so a throwable without a
     * message yields just {"status":false}.
     */
    private void replyWithErrorJson(String resultCallBack, Throwable throwable) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", false);
            jsonObject.put("message", throwable.getMessage());
        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
        webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, jsonObject.toString()));
    }

    /**
     * status is always true on this path. syncFailList lists the goods that failed to sync, so an
     * empty list serialises as {"status":true,"syncFailList":[]}.
     */
    private void replySendGoodsResult(String resultCallBack, List<DahuaBarCodeScale.BarCodeScaleGoods> syncFailList) {
        SendGoodsToBarcodeScaleResult result = new SendGoodsToBarcodeScaleResult();
        result.status = true;
        result.syncFailList = syncFailList;
        webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, new Gson().toJson(result)));
    }

    /**
     * js调用,获取版本号
     */
    @JavascriptInterface
    public String appVersion() {
        // This is the only method here that returns a value synchronously to JavaScript instead of
        // replying through a callback.
        DeviceInfo info = new DeviceInfo(activity);
        return info.getVersionCode();
    }

    /**
     * js调用,跳转应用市场
     */
    @JavascriptInterface
    public void goToMarket() {
        String packageName = activity.getPackageName();
        String market = "market://details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(market));
        activity.startActivity(intent);
    }

    /**
     * 对图片进行保存到相册
     *
     * @param jsonObject     图片base64
     * @param resultCallBack 回调
     */
    @JavascriptInterface
    public void saveImage(JSONObject jsonObject, final String resultCallBack) {
        PluginMessageHandler task = new PluginMessageHandler(this.webHost) {
            private void replyResult(final String resultCallBack, JSONObject result) {
                webView.loadUrl(String.format("javascript:%s(%s)", resultCallBack, result.toString()));
            }

            @Override
            public void onResponse(PluginCall call, PluginResult ret, PluginResult err) {
                // The Album plugin answers a failed save as resolved, with status "fail" and its message.
                if (err == null && "fail".equals(ret.getData().optString("status"))) err = ret;
                // Success replies {"status":"success"}, and failure replies
                // {"status":"fail","message":...}, with the message taken from the error data.
                boolean success = err == null;
                JSONObject json = new JSONObject();
                try {
                    if (!success) {
                        json.put("status", "fail");
                        json.put("message", err.getData().get("message"));
                    } else {
                        json.put("status", "success");
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                    e.printStackTrace();
                }
                webView.post(()-> replyResult(resultCallBack, json));
            }
        };
        // A missing "base64" key is only reported, and the Album plugin's saveAlbum is still
        // called without it.
        PluginOptions args = new PluginOptions();
        try {
            args.put("base64", jsonObject.getString("base64"));
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
        task.callPluginMethod(resultCallBack, "Album", "saveAlbum", args);
    }

    @Keep
    private class SendGoodsToBarcodeScaleResult {
        public boolean status;
        /**
         * This starts as an empty list and is replaced by the list from syncGoodsFromJson in
         * replySendGoodsResult.
         */
        public List<DahuaBarCodeScale.BarCodeScaleGoods> syncFailList = new ArrayList<>();

    }
}
