package cc.dormerex.lib_wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.cashiermanage.wxapi.WXEntryActivity;
import cc.dormerex.lib_webview.Page;

import java.io.File;
import java.lang.reflect.Field;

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

    /** WeChat on the device, signed as the SDK checks; then App's start (App.initAnalytics). */
    public static void installWeChat(Activity activity) throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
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
    }
}
