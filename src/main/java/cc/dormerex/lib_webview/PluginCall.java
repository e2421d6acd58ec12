/*
 * Carries one invocation from PluginMessageHandler to a plugin method and back. Typed getters read
 * the options, and resolve or reject wraps the answer in a PluginResult for the handler that
 * created the call. Nothing limits a call to one answer, and Plugin's listener code relies on that
 * to resolve one addListener call per event.
 */
package cc.dormerex.lib_webview;

/**
 * One call of a plugin method: the options the caller sent, and resolve/reject, which hand the answer
 * to the message handler that made the call (by default it goes back into the page).
 */
public class PluginCall {
    private final PluginMessageHandler msgHandler;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(PluginMessageHandler msgHandler, String pluginId, String callbackId, String methodName, JSObject data) {
        this.msgHandler = msgHandler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        // Absent options become an empty object, so the getters never meet a null data.
        this.data = data == null ? new JSObject() : data;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        // Any JSON number is accepted and narrowed, so 2.9 reads as 2; a numeric string such as
        // "5" gives null.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Integer value = getInt(name);
        return value == null ? defaultValue : value;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Float getFloat(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        // Only a real JSON boolean counts; the string "true" gives null.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        msgHandler.onResponse(this, new PluginResult(result), null);
    }

    public void reject() {
        reject(null);
    }

    public void reject(String message) {
        JSObject error = new JSObject();
        // org.json drops a key put with null, so reject() with no message sends an empty error
        // object.
        error.put("message", message);
        msgHandler.onResponse(this, null, new PluginResult(error));
    }
}
