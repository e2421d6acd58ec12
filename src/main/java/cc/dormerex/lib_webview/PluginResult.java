/*
 * Holds one answer's payload, never null; getData and getWrappedResult return the same object, and
 * toString gives its JSON text.
 */
package cc.dormerex.lib_webview;

/** The data of one answer to a plugin call: the resolved object, or {message} for a rejection. */
public class PluginResult {
    private final JSObject data;

    public PluginResult(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public JSObject getData() {
        return data;
    }

    /** The object as the page receives it. */
    public JSObject getWrappedResult() {
        return data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
