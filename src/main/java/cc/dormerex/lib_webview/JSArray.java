package cc.dormerex.lib_webview;

import org.json.JSONArray;

/** The array form of JSObject, for plugin results. */
public class JSArray extends JSONArray {
}
