package cc.dormerex.lib_webview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.smtt.sdk.QbSdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support for plugin jobs: plays the page side of a real bridge.
 * <pre>
 * Page.offline();                                   // first: X5 on the system WebView, no internet
 * MainActivity.baseUrl = "https://ls.cashier.example/m";  // static: a saved server address may have replaced it
 * MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();  // the app's screen, all its plugins
 * Page page = new Page(a.getBridge());
 * String id = page.call("App", "getInfo", "{}");    // what Plugins.App.getInfo({}) posts to "androidBridge"
 * JSONObject r = page.answer(id);                   // {callbackId, pluginId, methodName, success, data | error}
 * String l = page.call("App", "addListener", "{\"eventName\":\"backButton\"}");  // Plugins.App.addListener
 * page.answers(l);                                  // every event the listener received, in order
 * page.evaluated();                                 // every script the WebView ran, in order
 * </pre>
 * Reading runs the main looper's due tasks one by one and records each script the WebView evaluated.
 */
public class Page {
    private static final String FROM_NATIVE = "window.Plugins.fromNative(";
    private final ShadowWebView webView;
    private final List<String> evaluated = new ArrayList<>();
    private String lastSeen;
    private int seq;

    /** X5 wraps the system WebView (as the app does without the X5 core); connections go to a dead local port. */
    public static void offline() {
        QbSdk.forceSysWebView();
        noInternet();
    }

    /** Every connection (X5's start-up calls its own hosts) but one to 127.0.0.1 goes to a dead port on this machine. */
    public static void noInternet() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost())) return Collections.singletonList(Proxy.NO_PROXY); // a test's own server
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public Page(WebViewBridge bridge) {
        webView = shadowOf((android.webkit.WebView) bridge.getWebView().getView());
    }

    public ShadowWebView webView() {
        return webView;
    }

    /** Posts the page script's message for Plugins.pluginId.methodName(options); returns its callbackId. */
    public String call(String pluginId, String methodName, String options) {
        String callbackId = "t" + (++seq);
        try {
            JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                    .put("methodName", methodName).put("options", new JSONObject(options));
            ((PluginMessageHandler) webView.getJavascriptInterface(PluginMessageHandler.JS_INTERFACE)).postMessage(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(options, e);
        }
        return callbackId;
    }

    public List<String> evaluated() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
        return evaluated;
    }

    public List<JSONObject> answers(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (String js : evaluated()) {
            if (js.startsWith(FROM_NATIVE)) {
                try {
                    JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                    if (callbackId.equals(answer.getString("callbackId"))) {
                        answers.add(answer);
                    }
                } catch (JSONException e) {
                    throw new AssertionError(js, e);
                }
            }
        }
        return answers;
    }

    /** The last answer to the call, or null. */
    public JSONObject answer(String callbackId) {
        List<JSONObject> answers = answers(callbackId);
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private void record() {
        String js = webView.getLastEvaluatedJavascript();
        if (js != null && js != lastSeen) {
            evaluated.add(js);
            lastSeen = js;
        }
    }
}
