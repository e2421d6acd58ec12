/*
 * Exercises the JavaScript bridge MainActivity registers as "Assistant", calling
 * jsBridgeInvokeMethod as the page does. setUp builds a MainActivity with an offline page and
 * takes the interface object from the WebView shadow. invoke sends a method with callback name cb,
 * answer drains the main looper until a new javascript: URL appears, and reply completes the
 * activity the bridge started for a result. Tests cover capability queries, album picking, a
 * barcode scale over a local socket, speech, camera and QR screens, Alipay, WeChat and Douyin,
 * push, crash reporting and the plugin start routes. tearDown resets the scale singleton and the
 * canned Alipay answer so they do not leak between tests.
 */
package cc.dormerex.cashiermanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.widget.TextView;

import cc.dormerex.cashiermanage.global.App;
import cc.dormerex.cashiermanage.service.DahuaBarCodeScale;
import cc.dormerex.cashiermanage.wxapi.WXEntryActivity;
import cc.dormerex.lib_app.app.AppIdentity;
import cc.dormerex.lib_auth.AuthCapPluginTest;
import cc.dormerex.lib_auth.card.CardCaptureActivity;
import cc.dormerex.lib_auth.normal.NormalCaptureActivity;
import cc.dormerex.lib_douyin.dyapi.DouYinEntryActivity;
import cc.dormerex.lib_qrcode.view.QrCaptureActivity;
import cc.dormerex.lib_utils.download.DownloadClient;
import cc.dormerex.lib_utils.download.DownloadService;
import cc.dormerex.lib_webview.Page;
import cc.dormerex.lib_wechat.WxCapPluginTest;

import com.alipay.sdk.app.AuthTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.umeng.commonsdk.UMConfigure;

import image.BitmapUtils;

import io.sentry.Sentry;

import push.PushHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The page's calls on MainActivity's "Assistant", each answer read from the javascript: URL the WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private MainActivity host;
    private ShadowWebView web;
    private WebAppInterface assistant;
    /**
     * The last answer returned, compared by reference so that two equal answers in a row both
     * count as new as long as each load passes a different String object.
     */
    private String seen;

    @Before
    public void setUp() {
        // Set before the activity is built, because setup() already loads baseUrl into the
        // WebView.
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf((android.webkit.WebView) host.getBridge().getWebView().getView());
        // The object the page reaches as window.Assistant; tests call its methods directly.
        assistant = (WebAppInterface) web.getJavascriptInterface("Assistant");
    }

    @After
    public void tearDown() {
        // The scale is a process-wide singleton, so an open connection would otherwise carry into
        // other tests in the same JVM.
        DahuaBarCodeScale.getInstance().closeConnect();
        // Clears the canned Alipay result set by the aliAuth test so other tests see the default.
        AuthTask.answer(null);
    }

    /** What the page's jsBridgeInvokeMethod(method, {webPlatformCallbackName: "cb", params}) sends. */
    private void invoke(String method, String params) throws Exception {
        // params is spliced in raw, so it must already be valid JSON, e.g. "{}".
        assistant.jsBridgeInvokeMethod(method, "{\"webPlatformCallbackName\":\"cb\",\"params\":" + params + "}");
    }

    /** The next javascript: URL the WebView loads (some answers come from worker threads). */
    private String answer() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, enough for answers posted from worker
        // threads.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = web.getLastLoadedUrl();
            // Skips the answer already consumed and ignores loads that are not javascript: URLs,
            // such as the page itself.
            if (url != seen && url != null && url.startsWith("javascript:")) return seen = url;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /**
     * For methods that answer without a screen; where a screen must be answered first, use invoke,
     * then reply, then answer.
     */
    private String call(String method, String params) throws Exception {
        invoke(method, params);
        return answer();
    }

    /** The activity Assistant started for a result, answered with the given result. */
    private Intent reply(int resultCode, Intent data) {
        // Takes the next activity started for a result, so each invoke that opens a screen needs
        // exactly one reply; if nothing was started this is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Delivers the result with the request code the bridge used, so the bridge's pending
        // callback receives it.
        shadowOf(host).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    @Test
    public void canIUseAndAnUnknownMethod() throws Exception {
        // canIUse answers true for label printing and QR scanning and false for speak; routing
        // speak through jsBridgeInvokeMethod yields the NOT_SUPPORT error object.
        assertEquals("javascript:cb(true)", call("canIUse", "{\"method\":\"startLabelPrint\"}"));
        assertEquals("javascript:cb(true)", call("canIUse", "{\"method\":\"scanQrString\"}"));
        assertEquals("javascript:cb(false)", call("canIUse", "{\"method\":\"speak\"}"));
        assertEquals("javascript:cb({\"code\":\"NOT_SUPPORT\",\"message\":\"方法不存在\",\"success\":false})", call("speak", "{}"));
    }

    @Test
    public void versionsComeFromThePackage() throws Exception {
        // Both values come back as strings, the code included, while appVersion() gives the code
        // alone.
        assertEquals("javascript:cb({\"versionCode\":\"1\",\"versionName\":\"1.0.0\"})", call("getCurrentVersion", "{}"));
        assertEquals("1", assistant.appVersion());
    }

    @Test
    public void albumPickerSendsThePickedImageCompressedOrAnError() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 64x48 PNG is registered at the content URI, so the bridge decodes and
        // recompresses actual pixels.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(host.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        invoke("openAlbumPicker", "{\"accept\":\".png,image/jpeg\"}");
        Intent pick = reply(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/png,image/jpeg", pick.getType());
        // Strips the cb( ... ) wrapper to read the JSON argument: a JPEG data URL whatever the
        // source format, with width and height matching the decoded image.
        JSONObject image = new JSONObject(answer().replaceAll("^javascript:cb\\((.*)\\)$", "$1"));
        String value = image.getString("value");
        assertTrue(value.startsWith("data:image/jpg;base64,"));
        Bitmap sent = BitmapUtils.fromBase64(value);
        assertEquals(sent.getWidth(), image.getInt("width"));
        assertEquals(sent.getHeight(), image.getInt("height"));

        invoke("openAlbumPicker", "{}");
        // A cancelled picker answers an error object instead of leaving the callback pending.
        assertEquals("image/*", reply(Activity.RESULT_CANCELED, null).getType());
        assertEquals("javascript:cb({\"error\":\"未选择图片\"})", answer());
    }

    @Test
    public void goToMarketOpensTheStoreAndExitFinishes() throws Exception {
        invoke("goToMarket", "{}");
        Intent market = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store URI carries the app's package id.
        assertEquals("market://details?id=cc.dormerex.cashiermanage", market.getDataString());
        invoke("exit", "{}");
        // exit finishes the activity at once, with no looper draining needed.
        assertTrue(host.isFinishing());
    }

    @Test
    public void labelPrinterMethodsGoToThePrinterModule() throws Exception {
        // the printer module answers only a callback name of its own form
        assistant.jsBridgeInvokeMethod("getLabelPrinterCapabilities", "{\"webPlatformCallbackName\":\"callback7\",\"params\":{}}");
        String answer = answer();
        // The printer module wraps the callback as window["callback7"](...) and lists the printer
        // types it supports.
        assertTrue(answer, answer.startsWith("javascript:window[\"callback7\"]({\"success\":true,"));
        assertTrue(answer, answer.contains("\"supportedPrinterTypes\":[\"JC\",\"HPRT_ESC\"]"));
    }

    /** The scale is played by a socket on 127.0.0.1:4001, the port the code uses. */
    @Test
    public void barcodeScaleConnectSendGoodsClearAndDisconnect() throws Exception {
        // Collects every byte the app writes to the fake scale; read only after the device thread
        // ends.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 4001));
        Thread device = new Thread(() -> {
            // try-with-resources closes both sockets once the read loop hits end of stream, which
            // happens when the app disconnects.
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                // answers the first goods item, then ends its replies: the second item fails
                s.getOutputStream().write("1\n".getBytes(StandardCharsets.US_ASCII));
                // Only the output half is closed, so the app can still write and the loop below
                // keeps collecting.
                s.shutdownOutput();
                InputStream in = s.getInputStream();
                for (int b; (b = in.read()) >= 0; ) received.write(b);
            } catch (Exception ignored) {
            }
        });
        device.start();
        assertEquals("javascript:cb(true)", call("connectBarcodeScale", "{\"ip\":\"127.0.0.1\"}"));
        assertEquals("javascript:cb(false)", call("connectBarcodeScale", "{}")); // no ip: one answer only
        // A fixed wait instead of answer(), which would time out waiting for a URL that must never
        // come.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:cb(false)", web.getLastLoadedUrl());
        // The first connection is still live: the call without an ip did not drop it.
        assertEquals("javascript:cb(true)", call("checkBarcodeScaleConnect", "{}"));
        // goodsList travels as a JSON string inside the data param, so JSONObject.put escapes it
        // below.
        String goods = "{\"goodsList\":[{\"pluCode\":\"1\",\"code\":\"20001\",\"price\":12.5,\"unit\":\"4\",\"goodsName\":\"苹果\"},"
                + "{\"pluCode\":\"2\",\"code\":\"20002\",\"price\":3,\"unit\":\"4\",\"goodsName\":\"香蕉\"}]}";
        // Only the second item is listed as failed, its price echoed as the double 3.0, and status
        // stays true although one item failed.
        assertEquals("javascript:cb({\"status\":true,\"syncFailList\":[{\"pluCode\":\"2\",\"code\":\"20002\",\"price\":3.0,"
                + "\"unit\":\"4\",\"goodsName\":\"香蕉\"}]})", call("sendGoodsToBarcodeScale", new JSONObject().put("data", goods).toString()));
        assertEquals("javascript:cb(true)", call("clearBarcodeScaleGoodsData", "{}"));
        // Disconnecting gives no answer the test waits for; the checks after it show the link is
        // gone and that clearing then fails.
        invoke("disConnectBarcodeScale", "{}");
        assertEquals("javascript:cb(false)", call("checkBarcodeScaleConnect", "{}"));
        assertEquals("javascript:cb(false)", call("clearBarcodeScaleGoodsData", "{}"));
        // Waits for the device thread to finish reading before its bytes are compared.
        device.join(5000);
        // the goods commands and the clear command carry the blanked literals; the PLU table 0001..0071 follows
        StringBuilder plu = new StringBuilder();
        // The expected tail is 71 four-digit codes, 0001 through 0071, 284 characters in all.
        for (int i = 1; i <= 71; i++) plu.append(String.format("%04d", i));
        assertEquals(plu.toString(), received.toString("US-ASCII"));
    }

    @Test
    public void barcodeScaleNotListeningAndTheNetworkChecks() throws Exception {
        // Nothing listens on 4001 here, so the connect fails and a later send answers status
        // false.
        assertEquals("javascript:cb(false)", call("connectBarcodeScale", "{\"ip\":\"127.0.0.1\"}"));
        assertTrue(call("sendGoodsToBarcodeScale", "{\"data\":\"{\\\"goodsList\\\":[]}\"}").startsWith("javascript:cb({\"status\":false,"));
        String ip = call("getLocalIpAddress", "{}");
        // The address must be a quoted dotted IPv4 that is not loopback.
        assertTrue(ip, ip.matches("javascript:cb\\('\\d+\\.\\d+\\.\\d+\\.\\d+'\\)") && !ip.contains("'127."));
        // App.onCreate hands the scale its context (behind the signature check)
        DahuaBarCodeScale.getInstance().setContext(host);
        assertEquals("javascript:cb({\"status\":true,\"message\":\"connect success\"})", call("checkWifiConnect", "{}"));
        // With no active network, the wifi check answers a failure message.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("javascript:cb({\"status\":false,\"message\":\"network not connect\"})", call("checkWifiConnect", "{}"));
    }

    @Test
    public void speakAndSynthesizeReachTheSpeechEngine() {
        assistant.speak("12.5");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up: the waiting text is spoken
        assertEquals("12.5", tts.getLastSpokenText());
        // Once the engine is up, synthesize speaks at once, without another onInit.
        assistant.synthesize("收款成功");
        assertEquals("收款成功", tts.getLastSpokenText());
    }

    @Test
    public void goodsPhotoCaptureAnswersItsPhotoAndFaceCaptureFailsWithoutItsLicence() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        invoke("captureGoodsPhotos", "{}");
        // The screen's BUSINESS_LICENSE extra comes back as data inside a single-quoted string,
        // with success as the string "true".
        Intent screen = reply(Activity.RESULT_OK, new Intent().putExtra("BUSINESS_LICENSE", "AAEC"));
        assertEquals(NormalCaptureActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("goods", screen.getStringExtra("EXTRA_TYPE"));
        assertEquals("javascript:cb('{\"success\": \"true\", \"data\": \"AAEC\"}')", answer());
        // In this setup getLivenessImage answers an empty quoted string.
        assertEquals("javascript:cb('')", call("getLivenessImage", "{}"));
    }

    @Test
    public void scanQrStringAnswersTheScannedTextOrNothing() throws Exception {
        invoke("scanQrString", "{}");
        // Quotes and newlines are escaped so the text survives inside the single-quoted argument:
        // it's, newline, 1 becomes it\'s\n1.
        Intent screen = reply(Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_string", "it's\n1"));
        assertEquals(QrCaptureActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("javascript:cb('it\\'s\\n1')", answer());
        invoke("scanQrString", "{}");
        // A cancelled scan still answers, with an empty string, so the page's callback always
        // runs.
        reply(Activity.RESULT_CANCELED, null);
        assertEquals("javascript:cb('')", answer());
    }

    @Test
    public void aliPayAnswersTheAlipayPluginsResult() throws Exception {
        // With no canned answer the Alipay plugin reports the result shown here; a call without
        // orderInfo gets a message object instead.
        assertEquals("javascript:cb({\"resultStatus\":\"6001\",\"memo\":\"用户中途取消\",\"result\":\"\"})",
                call("aliPay", "{\"orderInfo\":\"app_id=1&biz_content=%7B%7D\"}"));
        assertEquals("javascript:cb({\"message\":\"请传入orderInfo\"})", call("aliPay", "{}"));
    }

    @Test
    public void saveImageStoresTheImageThroughTheAlbumPlugin() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // The data URL prefix is included, as the page sends it.
        String base64 = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Each save inserts a new MediaStore row, numbered 1 then 2 by the shadow resolver, so a
        // stream is registered for the row each call will write.
        shadowOf(host.getContentResolver()).registerOutputStream(Uri.withAppendedPath(images, "1"), new ByteArrayOutputStream());
        assertEquals("javascript:cb({\"status\":\"success\"})", call("saveImage", new JSONObject().put("base64", base64).toString()));
        // This stream fails on close, and the exception's message reaches the page as message.
        shadowOf(host.getContentResolver()).registerOutputStream(Uri.withAppendedPath(images, "2"), new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("disk full");
            }
        });
        assertEquals("javascript:cb({\"status\":\"fail\",\"message\":\"disk full\"})", call("saveImage", new JSONObject().put("base64", base64).toString()));
    }

    @Test
    public void wxLoginCodeComesBackThroughWXEntryActivity() throws Exception {
        // Makes WeChat appear installed so the login request is sent; the response then comes back
        // through WXEntryActivity to the callback named in the call.
        WxCapPluginTest.installWeChat(host);
        assistant.getWxLoginCode("cb");
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "wx-code-1";
        WxCapPluginTest.answer(WXEntryActivity.class, auth);
        assertEquals("javascript:cb('wx-code-1')", answer());
    }

    @Test
    public void douyinLoginCodeComesBackThroughTheEntryActivity() throws Exception {
        invoke("getDouyinLoginCode", "{}");
        // Created with the extras the Douyin SDK delivers: error_code 0 with an auth_code answers
        // the pending call with that code.
        Robolectric.buildActivity(DouYinEntryActivity.class, new Intent().putExtra("type", 2).putExtra("error_code", 0)
                .putExtra("auth_code", "dy-code-1").putExtra("state", "false")).create();
        assertEquals("javascript:cb('dy-code-1')", answer());
        invoke("getDouyinLoginCode", "{}");
        // error_code -2 answers with a toast, which appears only after the looper is drained.
        Robolectric.buildActivity(DouYinEntryActivity.class, new Intent().putExtra("type", 2).putExtra("error_code", -2)).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户取消授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSetsThePushAliasAndJPushIdIsTheDevicesRegistrationId() throws Exception {
        // The direct method and the routed call both store the alias in the jpush preferences, the
        // later one replacing the earlier.
        assistant.onUserLogin("shop-7");
        assertEquals("shop-7", host.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        invoke("onUserLogin", "{\"alias\":\"shop-8\"}");
        assertEquals("shop-8", host.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        String id = PushHelper.getRegistrationId(host);
        assertTrue(id.length() > 0);
        // getJPushID answers the same registration id PushHelper reports.
        assertEquals("javascript:cb('" + id + "')", call("getJPushID", "{}"));
    }

    /** A forced update without app_url: the route reports the missing key to Sentry and starts no update. */
    @Test
    public void downloadAndInstallAppWithoutAppUrlIsReported() throws Exception {
        List<Throwable> reported = new ArrayList<>();
        // Sentry is pointed at a closed local port, and beforeSend records each event's throwable
        // and returns null, so no event is sent.
        Sentry.init(o -> {
            o.setDsn("http://key@127.0.0.1:9/1");
            o.setBeforeSend((event, hint) -> {
                reported.add(event.getThrowable());
                return null;
            });
        });
        try {
            // The payload lacks app_url, so the org.json lookup throws and its message is what
            // gets reported.
            invoke("downloadAndInstallApp", "{\"ver_name\":\"1.2.0\",\"log\":\"修复\",\"ver_code\":120}");
        } finally {
            // Closed in finally so a failing invoke does not leave Sentry set up for other tests.
            Sentry.close();
        }
        assertEquals("No value for app_url", reported.get(0).getMessage());
        // No permission request was made, so no update was started.
        assertNull(shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void aliAuthAnswersTheAlipayPluginsAuthCodes() throws Exception {
        // The canned result holds auth_code in quotes; the bridge answers its bare value as
        // authCode.
        AuthTask.answer(Collections.singletonMap("result", "auth_code=\"A1\""));
        String answer = call("aliAuth", "{\"authInfo\":\"apiname=com.alipay.account.auth\"}");
        assertEquals("A1", new JSONObject(answer.replaceAll("^javascript:cb\\((.*)\\)$", "$1")).getString("authCode"));
        assertEquals("javascript:cb({\"message\":\"请传入authInfo\"})", call("aliAuth", "{}"));
    }

    /** The screen the Assistant opened shows its hint, takes a frame per shot and hands its result back. */
    private String capture(Class<? extends Activity> type, String hint, byte[]... frames) throws Exception {
        // The hint view differs by screen: hint_text on the normal capture screen, front_hint on
        // the card screen.
        Activity screen = AuthCapPluginTest.openScreen(host, type);
        TextView hintView = screen.findViewById(type == NormalCaptureActivity.class ? R.id.hint_text : R.id.front_hint);
        assertEquals(hint, hintView.getText().toString());
        for (byte[] frame : frames) AuthCapPluginTest.shoot(screen, frame);
        // The screen's result is handed back to host before the answer is polled.
        AuthCapPluginTest.returnToHost(host, screen);
        return answer();
    }

    /** Each capture answers the page's fixed image function, or the callback captureIdCard is given. */
    @Test
    @Config(shadows = AuthCapPluginTest.JpegFrame.class)
    public void cardAndPhotoCapturesAnswerThePagesImageFunctions() throws Exception {
        // A back camera and the CAMERA grant must both exist before any capture screen opens.
        AuthCapPluginTest.addBackCamera(host);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Two distinct frames, so the answers show the front image first and the back second.
        byte[] front = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9}, back = {(byte) 0xFF, (byte) 0xD8, 2, (byte) 0xFF, (byte) 0xD9};
        assistant.captureBankCard();
        assertEquals("javascript:getBase64ImgFromAndroidBankcard('/9gB/9k=', '/9gC/9k=')",
                capture(CardCaptureActivity.class, host.getString(R.string.card_front_hint), front, back));
        String idCard = "javascript:getBase64ImgFromAndroidIdcard('/9gB/9k=', '/9gC/9k=')";
        assistant.captureIdCard();
        assertEquals(idCard, capture(CardCaptureActivity.class, host.getString(R.string.id_card_front_hint), front, back));
        // With a callback name, the same images go to cb instead of the fixed function.
        assistant.captureIdCard("cb");
        assertEquals(idCard.replace("getBase64ImgFromAndroidIdcard", "cb"), capture(CardCaptureActivity.class, host.getString(R.string.id_card_front_hint), front, back));
        // cashier_img shows its own hint, takes a single frame and answers the Charter function.
        assistant.capturePhotos("cashier_img");
        assertEquals("javascript:getBase64ImgFromAndroidCharter('/9gB/9k=')", capture(NormalCaptureActivity.class, "请拍摄收银台照片", front));
    }

    private SendMessageToWX.Req sentToWeChat() {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // WeChat requests leave as started activities, so their extras are read back into a
        // request object.
        req.fromBundle(shadowOf(host.getApplication()).getNextStartedActivity().getExtras());
        return req;
    }

    /** WeChat played by the test: the shares reach it as requests, the applet launch as its SDK provider's query. */
    @Test
    public void weChatSharesAndTheAppletLaunchReachWeChat() throws Exception {
        WxCapPluginTest.installWeChat(host);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // A URL share goes to a chat session, with the second argument as the description.
        assistant.shareUrlToSession("Shop", "Goods", "https://shop-one.example/p/1", image);
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://shop-one.example/p/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Goods", req.message.description);

        // The timeline share carries the image bytes; the decoded width of 60 matches the source
        // image.
        invoke("shareImageToTimeline", new JSONObject().put("base64String", image).toString());
        req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        byte[] sent = ((WXImageObject) req.message.mediaObject).imageData;
        assertEquals(60, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());

        // The applet icon is passed as a file path, so the image is written to a file first.
        String icon = BitmapUtils.saveBitmapToFile(host, BitmapUtils.fromBase64(image), "icon.jpg").getPath();
        assistant.shareToApplet("gh_shop", "Shop", "Goods", icon, "https://shop-one.example/m");
        WXMiniProgramObject applet = new WXMiniProgramObject();
        applet.unserialize(shadowOf(host.getApplication()).getNextStartedActivity().getExtras());
        assertEquals("gh_shop@app", applet.userName); // as the SDK names an applet to a recent WeChat
        assertEquals("https://shop-one.example/m", applet.webpageUrl);

        String[][] launched = new String[1][];
        // The applet launch is a query on WeChat's SDK provider, not an activity start, so a
        // cursor captures its selection arguments.
        shadowOf(host.getApplication().getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"),
                new BaseCursor() {
                    @Override
                    public void setQuery(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                        launched[0] = args;
                    }
                });
        assistant.goToApplet("wx-shop", "gh_shop", 2);
        // The arguments are blank, the applet user name, null, the type 2, then blank; the app id
        // wx-shop is not among them.
        assertEquals("[, gh_shop, null, 2, ]", Arrays.toString(launched[0]));
    }

    /** After login the libraries start (the download service binds); consent starts analytics (the device id). */
    @Test
    public void initRoutesBindTheDownloadServiceAndGiveTheDeviceId() throws Exception {
        // App's start-once flags and what they set, as earlier tests in this JVM may have left them
        ReflectionHelpers.setStaticField(App.class, "coreInitialized", false);
        App.servicesInitialized = false;
        AppIdentity.setIdProvider(null);
        // Dropping the client's service forces a fresh bind, which the next two lines answer with
        // a real DownloadService binder.
        ReflectionHelpers.setField(DownloadClient.getInstance(), "service", null);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(host, DownloadService.class), service.onBind(null));
        // A Page on the host's bridge calls plugins by name and parses their answers.
        Page page = new Page(host.getBridge());
        invoke("initPluginAfterLogin", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // The URL points at a closed local port; only the request queued in DownloadManager is
        // checked, using the id from the answer.
        String download = page.call("Download", "download", "{\"url\":\"http://127.0.0.1:9/p.txt\",\"fileName\":\"p.txt\"}");
        long id = page.answer(download).getJSONObject("data").getLong("id");
        assertEquals("http://127.0.0.1:9/p.txt", shadowOf(shadowOf(service.getSystemService(DownloadManager.class)).getRequest(id)).getUri().toString());
        invoke("initPluginsWithPrivacy", "{}");
        JSONObject device = page.answer(page.call("App", "getDeviceID", "{}")).getJSONObject("data");
        // After the privacy route, the App plugin's device id equals Umeng's UMID string.
        assertEquals(UMConfigure.getUMIDString(host), device.getString("deviceID"));
    }
}
