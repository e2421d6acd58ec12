/*
 * Calls the Alipay plugin's pay, auth and h5Pay methods through MainActivity's bridge. PayTask and
 * AuthTask take a static answer(...) that fixes the SDK result. tearDown resets both to null, so
 * one test's result never reaches the next. The plugin answers from a worker thread, so data()
 * polls the page for the reply. h5Pay runs against a one-shot local HTTP server that redirects to
 * an order URL.
 */
package cc.dormerex.lib_alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.lib_webview.Page;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Page calls to the "Alipay" plugin through the real bridge; the SDK stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AliPayCapPluginTest {
    private Page page;

    @Before
    public void setUp() {
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    @After
    public void tearDown() {
        PayTask.answer(null);
        AuthTask.answer(null);
    }

    /** The SDK answers on the plugin's worker thread: waits for the answer to reach the page. */
    private JSONObject data(String callbackId) throws Exception {
        // At most 200 tries 25 ms apart, about 5 seconds, before failing with the callback id in
        // the message.
        for (int i = 0; i < 200; i++) {
            JSONObject answer = page.answer(callbackId);
            if (answer != null) {
                return answer.getJSONObject("data");
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    @Test
    public void payAnswersUnpaidAndNeedsOrderInfo() throws Exception {
        // No answer is set on PayTask here, and the result comes back as resultStatus 6001 with
        // the memo checked below.
        JSONObject data = data(page.call("Alipay", "pay", "{\"orderInfo\":\"app_id=1&biz_content=x\"}"));
        assertEquals("6001", data.getString("resultStatus"));
        assertEquals("用户中途取消", data.getString("memo"));

        // The missing orderInfo is rejected before any worker runs, so this reply can be read once
        // without polling.
        JSONObject answer = page.answer(page.call("Alipay", "pay", "{}"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("请传入orderInfo", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void authReadsTheCodesOutOfTheResult() throws Exception {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        // The result string is &-separated key="value" pairs. The plugin drops the quotes and
        // exposes result_code, auth_code and alipay_open_id as resultCode, authCode and
        // alipayOpenId.
        result.put("result", "success=\"true\"&result_code=\"200\"&auth_code=\"A1\"&alipay_open_id=\"O1\"");
        AuthTask.answer(result);
        JSONObject data = data(page.call("Alipay", "auth", "{\"authInfo\":\"apiname=auth\"}"));
        assertEquals("9000", data.getString("resultStatus"));
        assertEquals("200", data.getString("resultCode"));
        assertEquals("A1", data.getString("authCode"));
        assertEquals("O1", data.getString("alipayOpenId"));
    }

    @Test
    public void h5PayHandsTheRedirectedOrderPageToTheSdk() throws Exception {
        // Port 0 picks a free port. The server is bound to loopback with a backlog of 1, as only
        // one connection is expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String base = "http://127.0.0.1:" + server.getLocalPort();
            String order = base + "/gateway.do?method=alipay.trade.wap.pay&return_url="
                    + URLEncoder.encode(base + "/done", "UTF-8");
            // The order server: every connection (the page's offline proxy aside) goes to this socket.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", server.getLocalPort())));
            // Serves a single request: it reads header lines up to the blank line, then replies
            // 302 with Location set to the order URL and an empty body.
            Thread serve = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (!in.readLine().isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 302 Found\r\nLocation: " + order + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            serve.start();
            // The plugin fetches orderUrl and is redirected to the order URL, which goes to the
            // SDK. The answer carries that URL's return_url, decoded, together with the SDK's
            // result code.
            JSONObject data = data(page.call("Alipay", "h5Pay", "{\"orderUrl\":\"" + base + "/pay?id=7\"}"));
            assertEquals(base + "/done", data.getString("returnUrl"));
            assertEquals("6001", data.getString("resultCode"));
        }
    }
}
