/*
 * Builds NoSafeWebViewActivity from an intent carrying EXTRA_URL, wraps its bridge in a Page, and
 * checks three things: the URL was loaded, an App.getInfo call answers with build and version
 * data, and app-scheme and untrusted links leave the page as VIEW intents. setUp runs
 * Page.offline() before the activity is built, and every test gets a fresh screen.
 */
package cc.dormerex.cashiermanage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import cc.dormerex.lib_webview.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen that hosts the bridge with the App plugin and the link routing plugin, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class NoSafeWebViewActivityTest {
    private static final String URL = "https://shop-two.example/m/help";
    private NoSafeWebViewActivity activity;
    private Page page;

    @Before
    public void setUp() {
        Page.offline();
        // The first test compares the web view's last loaded URL with this extra, so the key must
        // be the one the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoSafeWebViewActivity.class).putExtra("EXTRA_URL", URL);
        activity = Robolectric.buildActivity(NoSafeWebViewActivity.class, intent).setup().get();
        page = new Page(activity.getBridge());
    }

    @Test
    public void loadsTheExtraUrlAndAnswersAppGetInfo() throws Exception {
        assertEquals(URL, page.webView().getLastLoadedUrl());
        // page.call sends the plugin call and returns its callback id, and page.answer reads the
        // reply stored for that id. The reply's text is the assertion message, so a failed call
        // shows its error.
        JSONObject answer = page.answer(page.call("App", "getInfo", "{}"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(Build.MANUFACTURER, data.getString("manufacturer"));
        assertEquals(Build.MODEL, data.getString("model"));
        // This fixed string has to follow the version the App plugin reports.
        assertEquals("1.0.0", data.getString("version"));
    }

    @Test
    public void weixinAndUntrustedLinksOpenByIntent() {
        WebViewClient client = page.webView().getWebViewClient();
        WebView view = (WebView) activity.getBridge().getWebView().getView();
        for (String link : new String[] {"weixin://dl/scan", "http://untrusted.example/page"}) {
            // True means the web view does not load the link itself. The client starts a VIEW
            // intent instead, and the loop takes that intent off the shadow activity's queue, one
            // per link and in order.
            assertTrue(link, client.shouldOverrideUrlLoading(view, link));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
        }
    }
}
