package cc.dormerex.lib_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.cashiermanage.global.App;

import com.umeng.commonsdk.UMConfigure;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Page calls through the real bridge (message in through the JS interface, answers out into the page) and its error view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Page page;

    @Before
    public void setUp() {
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = new Page(activity.getBridge());
    }

    @Test
    public void pageCallResolvesAndAppStateChangeReachesTheListenerUntilRemoved() throws Exception {
        JSONObject answer = page.answer(page.call("App", "getState", "{}"));
        assertTrue(answer.toString(), answer.getJSONObject("data").getBoolean("isActive"));
        String listener = page.call("App", "addListener", "{\"eventName\":\"appStateChange\"}");
        controller.pause();
        assertFalse(page.answer(listener).getJSONObject("data").getBoolean("isActive"));
        page.call("App", "removeListener", "{\"eventName\":\"appStateChange\",\"callbackId\":\"" + listener + "\"}");
        controller.resume();
        assertFalse(page.answer(listener).getJSONObject("data").getBoolean("isActive"));
    }

    /** Pause and resume reach the plugins: the screenshot watch stops in the background and starts again on return. */
    @Test
    public void pauseAndResumeReachThePlugins() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        page.answer(page.call("ScreenShot", "start", "{}"));
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        controller.pause();
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(images).isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(images).size());
    }

    /** A call saved for a later answer and still waiting when the screen is rebuilt reaches the new page; an answered one does not. */
    @Test
    public void waitingSavedCallReachesTheRebuiltPageAsRestoredResult() throws Exception {
        String answered = page.call("Alipay", "pay", "{\"orderInfo\":\"a\"}");
        for (int i = 0; i < 200 && page.answer(answered) == null; i++) {
            Thread.sleep(25);
        }
        page.call("Alipay", "pay", "{\"orderInfo\":\"b\"}");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        Page rebuilt = new Page(Robolectric.buildActivity(MainActivity.class).setup(state).get().getBridge());
        List<JSONObject> restored = rebuilt.answers(rebuilt.call("App", "addListener", "{\"eventName\":\"appRestoredResult\"}"));
        assertEquals(restored.toString(), 1, restored.size());
        JSONObject data = restored.get(0).getJSONObject("data");
        assertEquals("pay", data.getString("methodName"));
        assertEquals("b", data.getJSONObject("options").getString("orderInfo"));
    }

    @Test
    public void unknownMethodOrPluginIsRejectedToThePage() throws Exception {
        JSONObject answer = page.answer(page.call("App", "noSuchMethod", "{}"));
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("noSuchMethod"));
        assertFalse(page.answer(page.call("NoSuchPlugin", "getInfo", "{}")).getBoolean("success"));
    }

    @Test
    public void backButtonReachesThePageListener() throws Exception {
        String listener = page.call("App", "addListener", "{\"eventName\":\"backButton\"}");
        page.evaluated();
        activity.getOnBackPressedDispatcher().onBackPressed();
        JSONObject event = page.answer(listener);
        assertFalse(event.getJSONObject("data").getBoolean("canGoBack"));
        assertTrue(page.evaluated().contains("window.Plugins.triggerEvent(\"backbutton\", \"document\")"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadErrorMinusTwoShowsErrorViewAndRetryNeedsNetwork() {
        android.webkit.WebView view = (android.webkit.WebView) activity.getBridge().getWebView().getView();
        View errorView = activity.findViewById(ViewIds.ERROR_VIEW);
        page.webView().getWebViewClient().onReceivedError(view, -6, "net::ERR_CONNECTION_REFUSED", MainActivity.homeUrl);
        assertEquals(View.GONE, errorView.getVisibility());
        page.webView().getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", MainActivity.homeUrl);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals("错误代码：-2", ((TextView) activity.findViewById(ViewIds.ERROR_TEXT)).getText().toString());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(ViewIds.RETRY_BUTTON).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络已断开，请检查连接", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(0, page.webView().getReloadInvocations());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.findViewById(ViewIds.RETRY_BUTTON).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(1, page.webView().getReloadInvocations());
    }

    private JSONObject app(String method) throws Exception {
        return page.answer(page.call("App", method, "{}"));
    }

    @Test
    public void exitAppFinishesAndSendsNoMoreStateChanges() throws Exception {
        String listener = page.call("App", "addListener", "{\"eventName\":\"appStateChange\"}");
        assertTrue(app("exitApp").getBoolean("success"));
        assertTrue(activity.isFinishing());
        controller.pause();
        assertNull(page.answer(listener));
    }

    @Test
    public void exitAppWithDialogFinishesOnlyOnConfirm() throws Exception {
        app("exitAppWithDialog");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The analytics SDK's id, once the app has started it (as SplashActivity does). */
    @Test
    public void deviceIdIsTheAnalyticsId() throws Exception {
        App.initAnalytics(activity.getApplication());
        assertEquals(UMConfigure.getUMIDString(activity), app("getDeviceID").getJSONObject("data").getString("deviceID"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sizeGettersAnswerTheScreenInPixels() throws Exception {
        JSONObject all = app("getScreenDimensions").getJSONObject("data");
        for (String key : new String[] {"screenWidth", "screenHeight", "statusBarHeight", "navigationBarHeight", "webViewAvailableHeight"}) {
            String getter = "get" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            assertEquals(key, all.getInt(key), app(getter).getJSONObject("data").getInt(key));
        }
        assertEquals(720, all.getInt("screenWidth"));
        assertEquals(1280, all.getInt("screenHeight"));
        assertEquals(48, all.getInt("statusBarHeight"));
        assertEquals(1280 - 48 - all.getInt("navigationBarHeight"), all.getInt("webViewAvailableHeight"));
    }
}
