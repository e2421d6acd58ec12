package cc.dormerex.lib_wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.cashiermanage.wxapi.WXEntryActivity;
import cc.dormerex.cashiermanage.wxapi.WXPayEntryActivity;
import cc.dormerex.lib_webview.Page;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import image.BitmapUtils;

/** The "WeChat" plugin through the real bridge, with the real WeChat OpenSDK; WeChat itself is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class WxCapPluginTest {
    private MainActivity activity;
    private Page page;

    @Before
    public void setUp() {
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge());
    }

    /** WeChat on the device, signed as the SDK checks, new enough for every request; then App's start (App.initAnalytics). */
    public static void installWeChat(Activity activity) throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 671090490); // its API level
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayScreen");
        shadowOf(activity.getPackageManager()).installPackage(info);
        WxApiManager.init(activity.getApplication(), "");
    }

    /** The request the SDK sent to WeChat. */
    private Bundle sentToWeChat() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat's answer, as WeChat starts the app's entry activity with it. */
    public static void answer(Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_content", "weixin://")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("weixin://", 0, "com.tencent.mm"));
        assertTrue(Robolectric.buildActivity(entry, intent).create().get().isFinishing());
    }

    @Test
    public void loginWithoutWeChatSaysItIsNotInstalled() {
        WxApiManager.init(activity.getApplication(), "");
        String id = page.call("WeChat", "login", "{}");
        assertNull(page.answer(id));
        assertEquals("您还没有安装微信，请安装合适版本的微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginAnsweredThroughWXEntryActivityResolvesTheCodeOrRejects() throws Exception {
        installWeChat(activity);
        String login = page.call("WeChat", "login", "{}");
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, sentToWeChat().getInt("_wxapi_command_type"));
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "wx-code-1";
        answer(WXEntryActivity.class, auth);
        assertEquals("wx-code-1", page.answer(login).getJSONObject("data").getString("value"));

        String cancelled = page.call("WeChat", "login", "{}");
        sentToWeChat();
        auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        auth.errStr = "cancelled";
        answer(WXEntryActivity.class, auth);
        JSONObject rejected = page.answer(cancelled);
        assertFalse(rejected.getBoolean("success"));
        assertEquals("cancelled", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void urlSharesGoToTheirScene() throws Exception {
        installWeChat(activity);
        File thumb = BitmapUtils.saveBitmapToFile(activity, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), "thumb.jpg");
        String options = new JSONObject().put("url", "https://shop-one.example/p/1").put("title", "Shop")
                .put("description", "Goods").put("imageUrl", thumb.getPath()).toString();
        for (String method : new String[] {"shareUrlToTimeline", "shareUrlToSession"}) {
            assertTrue(page.answer(page.call("WeChat", method, options)).getBoolean("success"));
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.fromBundle(sentToWeChat());
            assertEquals(method.endsWith("Timeline") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals("https://shop-one.example/p/1", ((com.tencent.mm.opensdk.modelmsg.WXWebpageObject) req.message.mediaObject).webpageUrl);
        }
    }

    @Test
    public void htmlBecomesAPngDataUrlAndItsImageIsShared() throws Exception {
        installWeChat(activity);
        String html = "<h1>Receipt 42</h1>";
        String id = page.call("WeChat", "getImageFromHtml", new JSONObject().put("html", html).toString());
        page.evaluated();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        String base64 = page.answer(id).getJSONObject("data").getString("base64");
        assertTrue(base64, base64.startsWith("data:image/png;base64,iVBORw0KGgo"));

        page.answer(page.call("WeChat", "shareImageToSession", new JSONObject().put("imageUrl", html).toString()));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        File photo = BitmapUtils.saveBitmapToFile(activity, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), "photo.jpg");
        page.answer(page.call("WeChat", "shareImageToTimeline", new JSONObject().put("imageUrl", photo.getPath()).toString()));
        req.fromBundle(sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
    }

    /** WeChat's provider, for the requests the SDK makes as a query: keeps the last one. */
    public static class WeChatProvider extends ContentProvider {
        static Uri uri;
        static String[] args;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { uri = u; args = a; return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void customerServiceChatIsAskedOfWeChat() throws Exception {
        installWeChat(activity);
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        page.answer(page.call("WeChat", "openCustomerServiceChat", new JSONObject().put("corpId", "ww1f2e").put("url", "https://work.weixin.qq.com/kfid/kf1").toString()));
        assertEquals("/openCustomerServiceChat", WeChatProvider.uri.getPath());
        assertTrue(Arrays.asList(WeChatProvider.args).containsAll(Arrays.asList("ww1f2e", "https://work.weixin.qq.com/kfid/kf1")));
    }
}
