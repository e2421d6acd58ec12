/*
 * Follows links through MainActivity's real bridge and opens the resulting intents as
 * SafeWebViewActivity. The tests check how query parameters in a link become intent extras, action
 * bar state and back behavior. They also cover history-aware back, order pages handed to the
 * payment SDK, load errors, untrusted links and a missing URL. follow() gives the intent a link
 * starts, open() builds the screen from it, and assertUpFinishes() taps the up arrow.
 * WebViewActivity, started directly, is checked for loading and up.
 */
package cc.dormerex.cashiermanage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.Page;
import cc.dormerex.lib_webview.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The screens a page opens: links in MainActivity to SafeWebViewActivity, and the older WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * __target=_activity asks the bridge to open the link in a new screen rather than in place.
     * Tests append further parameters with '&', so LINK must keep its query part.
     */
    private static final String LINK = "https://a.shop-one.example/m/order?__target=_activity";

    @Before
    public void setUp() {
        Page.offline();
    }

    /** The page follows a link in MainActivity's bridge; returns what that started. */
    private static Intent follow(String link) {
        // A new MainActivity on every call, so the started-activity queue read below holds only
        // what this link started.
        BridgeActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = (WebView) host.getBridge().getWebView().getView();
        assertTrue(link, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        return shadowOf(host).getNextStartedActivity();
    }

    private static SafeWebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(SafeWebViewActivity.class, intent).setup().get();
    }

    /** Taps the up arrow, the action bar's one image button. */
    private static void assertUpFinishes(Activity screen) {
        // Clicks every ImageButton child of the action bar. With the up arrow as the only one,
        // exactly one click reaches the screen's up handling.
        ViewGroup toolbar = screen.findViewById(androidx.appcompat.R.id.action_bar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void customStyleLinkOpensTheScreenWithoutActionBar() {
        // The two navigation parameters come back as EXTRA_ACTIONBAR_STYLE and
        // EXTRA_NAVIGATION_MODE. On the screen, "_custom" hides the action bar and "custom"
        // becomes the bridge's back button behavior.
        String link = LINK + "&__navigationStyle=_custom&__navigationMode=custom";
        Intent intent = follow(link);
        assertEquals(SafeWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getStringExtra("EXTRA_URL"));
        assertEquals("_custom", intent.getStringExtra("EXTRA_ACTIONBAR_STYLE"));
        assertEquals("custom", intent.getStringExtra("EXTRA_NAVIGATION_MODE"));

        SafeWebViewActivity screen = open(intent);
        assertEquals(link, new Page(screen.getBridge()).webView().getLastLoadedUrl());
        assertFalse(screen.getSupportActionBar().isShowing());
        assertEquals("custom", screen.getBridge().getBackButtonBehavior());
    }

    @Test
    public void withoutStyleTheUpArrowShowsAndUpFinishes() {
        // With no style parameters the defaults apply: the action bar shows with the up arrow, and
        // back behavior is "auto".
        SafeWebViewActivity screen = open(follow(LINK));
        ActionBar bar = screen.getSupportActionBar();
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("auto", screen.getBridge().getBackButtonBehavior());
        assertUpFinishes(screen);
    }

    /** "auto" back: a step back through the page's history while there is one, then the screen closes. */
    @Test
    public void backWalksTheHistoryThenCloses() {
        SafeWebViewActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), SafeWebViewActivity.class).putExtra("EXTRA_URL", LINK));
        ShadowWebView web = new Page(screen.getBridge()).webView();
        // Two entries leave one step back. The first press calls goBack once. The second finds no
        // earlier entry, so the count stays 1 and the screen finishes instead.
        web.pushEntryToHistory(LINK);
        web.pushEntryToHistory(LINK + "&page=2");
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alipayH5OrderPageIsPaidThroughTheSdkAndTheScreenGoesToItsReturnPage() {
        SafeWebViewActivity screen = open(follow(LINK));
        WebView view = (WebView) screen.getBridge().getWebView().getView();
        String order = "https://openapi.alipay.com/gateway.do?method=alipay.trade.wap.pay&return_url=https%3A%2F%2Fa.shop-one.example%2Fm%2Fpaid";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, order));
        // The order page's result reaches the screen through the main looper. Only after idling
        // does the screen load the return_url, URL-decoded from the order link's query.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://a.shop-one.example/m/paid", shadowOf(view).getLastLoadedUrl());
    }

    /** The screen asks for no error page (setShowErrorPage(false)): a load error -2 leaves the error view hidden. */
    @Test
    public void loadErrorLeavesTheErrorViewHidden() {
        SafeWebViewActivity screen = open(follow(LINK));
        WebView view = (WebView) screen.getBridge().getWebView().getView();
        // Error code -2 with a name-resolution description is passed straight to the client, as
        // the web view would report it.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", LINK);
        assertEquals(View.GONE, screen.findViewById(ViewIds.ERROR_VIEW).getVisibility());
    }

    @Test
    public void untrustedActivityLinkDoesNotOpenTheScreen() {
        // The started intent carries no component, so an untrusted host is not routed to any
        // screen of the app even with __target=_activity.
        assertNull(follow("https://untrusted.example/p?__target=_activity").getComponent());
    }

    @Test
    public void withoutUrlTheScreenToastsAndFinishes() {
        SafeWebViewActivity screen = Robolectric.buildActivity(SafeWebViewActivity.class).setup().get();
        // Without EXTRA_URL the screen shows a toast and finishes during setup before a bridge
        // exists, which is why getBridge() is null.
        assertEquals("请传入URL", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertNull(screen.getBridge());
    }

    @Test
    public void webViewActivityLoadsTheExtraUrlAndUpFinishes() {
        String url = "https://a.shop-two.example/m/help";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("EXTRA_URL", url);
        // WebViewActivity is started directly with the extra, not through a followed link.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(url, new Page(screen.getBridge()).webView().getLastLoadedUrl());
        assertUpFinishes(screen);
    }
}
