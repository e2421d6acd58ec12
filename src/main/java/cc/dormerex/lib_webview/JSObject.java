/*
 * Wraps org.json's JSONObject so plugin code reads and writes members without checked exceptions.
 * A missing or mismatched member reads as a default. A value JSON rejects is logged and skipped,
 * so every put still returns this and calls can be chained.
 */
package cc.dormerex.lib_webview;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put and getString throw nothing, for plugin results and call options. */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** A string, number or boolean member as text; null when absent or of another kind. */
    @Override
    public String getString(String name) {
        // JSONObject.getString throws on a missing key; this answers null instead.
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = opt(name);
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans come back as their text, so 3 gives "3" and true gives "true";
            // JSON null, objects and arrays fall to the default.
            return String.valueOf(value);
        }
        return defaultValue;
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, double value) {
        return put(name, (Object) value);
    }

    /** A value JSON cannot hold (NaN, infinity) is left out. */
    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            AppLogger.info("JSObject: " + name + " left out: " + e.getMessage());
        }
        return this;
    }

    public JSObject putString(String name, String value) {
        return put(name, value);
    }
}
