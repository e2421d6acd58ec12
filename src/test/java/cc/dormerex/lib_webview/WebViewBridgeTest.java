package cc.dormerex.lib_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import cc.dormerex.lib_app.app.AppMethodsCapPlugin;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Page calls through the real bridge: message in through the JS interface, answer out into the page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private Page page;

    @Before
    public void setUp() {
        Page.offline();
        TestBridgeActivity.plugins = Collections.singletonList(AppMethodsCapPlugin.class);
        page = new Page(Robolectric.buildActivity(TestBridgeActivity.class).setup().get().getBridge());
    }

    @Test
    public void pageCallReachesThePluginAndResolves() throws Exception {
        JSONObject answer = page.answer(page.call("App", "getInfo", "{}"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(Build.MANUFACTURER, data.getString("manufacturer"));
        assertEquals(Build.MODEL, data.getString("model"));
        assertEquals("1.0.0", data.getString("version"));
    }
}
