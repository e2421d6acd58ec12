/*
 * Owns the bridge's whole lifetime. The constructor builds and attaches the WebView, registers the
 * plugins, replays calls saved by an earlier instance and loads the start URL, in that order. Page
 * calls come in through PluginMessageHandler, are dispatched here by plugin name to a
 * PluginHandle, and their answers go back through eval, which always runs on the main thread.
 * BridgeWebViewClient feeds page starts and navigations in through onPageStart and handleUrl. The
 * activity forwards its lifecycle so plugins and the App status follow it.
 */
package cc.dormerex.lib_webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permission.PermissionHelper;

/**
 * Joins an X5 WebView to the native plugins: it makes the WebView, registers the plugins, puts
 * PAGE_SCRIPT into each page and carries calls and answers between them (PluginMessageHandler has
 * the message format). Built by BridgeActivity.setupBridge through BridgeBuilder.
 */
public class WebViewBridge {
    /**
     * The page side: Plugins.Name.method(options) returns a promise of the answer;
     * Plugins.Name.addListener(eventName, fn) calls fn with each event and returns {remove()};
     * triggerEvent dispatches a DOM event (WebViewBridge.triggerJSEvent).
     */
    static final String PAGE_SCRIPT = "(function () {\n"
            + "  if (window.Plugins) return;\n"
            + "  var callbacks = {}, seq = 0, none = function () {};\n"
            + "  function send(pluginId, methodName, options, entry) {\n"
            + "    var id = 'cb' + (++seq);\n"
            + "    callbacks[id] = entry;\n"
            + "    androidBridge.postMessage(JSON.stringify({callbackId: id, pluginId: pluginId, methodName: methodName, options: options || {}}));\n"
            + "    return id;\n"
            + "  }\n"
            + "  function plugin(name) {\n"
            + "    var base = {addListener: function (eventName, fn) {\n"
            + "      var id = send(name, 'addListener', {eventName: eventName}, {keep: true, resolve: fn, reject: none});\n"
            + "      return {remove: function () { delete callbacks[id];\n"
            + "        send(name, 'removeListener', {eventName: eventName, callbackId: id}, {resolve: none, reject: none}); }};\n"
            + "    }};\n"
            + "    return new Proxy(base, {get: function (t, method) {\n"
            + "      return t[method] || function (options) { return new Promise(function (resolve, reject) {\n"
            + "        send(name, method, options, {resolve: resolve, reject: reject}); }); };\n"
            + "    }});\n"
            + "  }\n"
            + "  var root = {\n"
            + "    fromNative: function (r) {\n"
            + "      var c = callbacks[r.callbackId];\n"
            + "      if (!c) return;\n"
            + "      if (!c.keep) delete callbacks[r.callbackId];\n"
            + "      if (r.success) c.resolve(r.data); else c.reject(r.error);\n"
            + "    },\n"
            + "    triggerEvent: function (eventName, target) {\n"
            + "      (target === 'window' ? window : document).dispatchEvent(new Event(eventName));\n"
            + "    }\n"
            + "  };\n"
            + "  window.Plugins = new Proxy(root, {get: function (t, name) { return t[name] || (t[name] = plugin(name)); }});\n"
            + "})();";
    /**
     * The Bundle key under which saveState writes, and the constructor reads, the saved calls as
     * JSON text.
     */
    private static final String SAVED_CALLS = "webViewBridgeSavedCalls";

    private final AppCompatActivity activity;
    private final BridgeConfig config;
    private final WebView webView;
    /**
     * Posts to the main looper; eval, executeOnMainThread and postDelayed share it, and onDestroy
     * clears whatever it still holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered, so handleUrl and the lifecycle methods reach plugins in registration
     * order; it is filled only during construction.
     */
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final List<PageCallback> pageCallbacks = new ArrayList<>();
    /**
     * Concurrent because calls can be saved from the JS thread while saveState reads the map on
     * the main thread.
     */
    private final Map<String, PluginCall> savedCalls = new ConcurrentHashMap<>();
    private final App app = new App();
    private final Loader loader = new Loader();
    private final NetworkInterceptor networkInterceptor = new NetworkInterceptor(this);
    private final PermissionHelper permissionHelper;

    private WebViewBridge(BridgeBuilder builder) {
        activity = builder.activity;
        config = builder.config != null ? builder.config : new BridgeConfig.Builder(activity).build();
        if (builder.pageCallback != null) {
            pageCallbacks.add(builder.pageCallback);
        }
        permissionHelper = new PermissionHelper(activity);

        // Under the activity's own layout (the error view), filling the window.
        webView = new WebView(activity);
        // Adding at index 0 makes the WebView the first child of the content view, so the layout's
        // views, such as the error view, draw above it.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The tags are appended directly to the default user agent, so any separating space must
        // be part of the tags.
        if (config.getAppTags() != null) {
            settings.setUserAgentString(settings.getUserAgentString() + config.getAppTags());
        }
        // A static switch, so it applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(config.isWebDebugEnabled());
        webView.setWebViewClient(new BridgeWebViewClient(this));
        // The interface is added before the first loadUrl, so the first page already sees
        // androidBridge.
        webView.addJavascriptInterface(new PluginMessageHandler(this), PluginMessageHandler.JS_INTERFACE);

        for (Class<?> pluginClass : builder.plugins) {
            registerPlugin(pluginClass);
        }
        // Restored calls are replayed after registration, so an App plugin that sets its restore
        // listener in load receives them, and one set later misses them.
        restoreSavedCalls(builder.state);
        if (config.getStartUrl() != null) {
            webView.loadUrl(config.getStartUrl());
        }
    }

    private void registerPlugin(Class<?> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        // A missing or empty annotation name falls back to the class's simple name; a later plugin
        // with the same name replaces the earlier handle in the map.
        String name = annotation == null || annotation.name().isEmpty() ? pluginClass.getSimpleName() : annotation.name();
        try {
            // Built through the no-argument constructor. load runs only after the handle has set
            // bridge and handle, so load may use getBridge and the permission methods.
            Plugin plugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();
            plugins.put(name, new PluginHandle(this, plugin, annotation));
            plugin.load();
        } catch (ReflectiveOperationException e) {
            AppLogger.info("Plugin " + name + " not registered: " + e);
        }
    }

    /** Finds the plugin and method the call names; an unknown one is rejected. */
    void callPluginMethod(PluginCall call) {
        if (config.isLoggingEnabled()) {
            AppLogger.info("Plugin call " + call.getPluginId() + "." + call.getMethodName());
        }
        PluginHandle handle = plugins.get(call.getPluginId());
        if (handle == null) {
            call.reject("Plugin " + call.getPluginId() + " is not registered");
            return;
        }
        // Runs the method on the caller's thread, which for page calls is the WebView's JS thread,
        // not the main thread.
        handle.invoke(call);
    }

    /** Runs js in the page, on the main thread, each in its own turn. */
    void eval(String js) {
        // evaluateJavascript has to be called on the main thread; posting also keeps scripts in
        // the order they were sent.
        handler.post(() -> webView.evaluateJavascript(js, null));
    }

    /** Dispatches a DOM event named eventName on "document" or "window" in the page. */
    public void triggerJSEvent(String eventName, String target) {
        // Both names go through JSONObject.quote, so they reach the page as string literals
        // whatever characters they hold; any target other than "window" means document.
        eval("window.Plugins.triggerEvent(" + JSONObject.quote(eventName) + ", " + JSONObject.quote(target) + ")");
    }

    /** Called as each page starts: the page script goes in. */
    public void onPageStart() {
        // Called directly, not through eval, so the caller must already be on the main thread; the
        // script's own window.Plugins check makes a repeat within one page do nothing.
        webView.evaluateJavascript(PAGE_SCRIPT, null);
    }

    /**
     * For each URL the page navigates to: the first plugin whose shouldOverrideLoad answers decides;
     * else a whitelisted host loads in the WebView and any other opens in another app.
     * True means the WebView does not load it.
     */
    public boolean handleUrl(Uri url) {
        // Plugins are asked in registration order, and the first non-null answer wins even if a
        // later plugin would answer differently.
        for (PluginHandle handle : plugins.values()) {
            Boolean override = handle.getInstance().shouldOverrideLoad(url);
            if (override != null) {
                return override;
            }
        }
        if (config.isAllowed(url)) {
            return false;
        }
        try {
            // A URL outside the whitelist goes to the system as ACTION_VIEW; when no app takes it,
            // it is logged and still kept from the WebView.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            AppLogger.info("No app opens " + url);
        }
        return true;
    }

    public WebView getWebView() {
        return webView;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Looks a plugin up by its registered name (the annotation name or the simple class name), not
     * by class.
     */
    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }

    public List<PageCallback> getPageCallbacks() {
        return pageCallbacks;
    }

    public NetworkInterceptor getNetworkInterceptor() {
        return networkInterceptor;
    }

    public App getApp() {
        return app;
    }

    public Loader getLoader() {
        return loader;
    }

    BridgeConfig getConfig() {
        return config;
    }

    PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    /** "auto" or "custom" (BridgeConfig.Builder.setNavigationMode). */
    public String getBackButtonBehavior() {
        return config.getNavigationMode();
    }

    /** Keeps a call that is answered later (e.g. after another app returns), by its callbackId. */
    public void saveCall(PluginCall call) {
        // Saving under an id already present replaces the older call.
        savedCalls.put(call.getCallbackId(), call);
    }

    /** Takes the saved call out to answer it: once answered it no longer waits (saveState). */
    public PluginCall getSavedCall(String callbackId) {
        // A null id answers null without touching the map; each saved call can be taken only once,
        // and a second get returns null.
        return callbackId == null ? null : savedCalls.remove(callbackId);
    }

    /** Posts r to the main thread. */
    public void executeOnMainThread(Runnable r) {
        handler.post(r);
    }

    /** Runs r on the main thread: now when already there, else posted. */
    public void runOnUiThread(Runnable r) {
        // Unlike executeOnMainThread, which always defers, this runs at once when already on the
        // main thread, so it can overtake work already posted.
        activity.runOnUiThread(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void onResume() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnResume();
        }
        // The App status changes only after every plugin has handled the resume.
        app.fireStatusChange(true);
    }

    public void onPause() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnPause();
        }
        app.fireStatusChange(false);
    }

    public void onDestroy() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnDestroy();
        }
        // Pending evals and posted work are dropped before the WebView is destroyed, so none of
        // them reaches the destroyed view.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
    }

    // No plugin here takes these events.
    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDetached() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigChanged(Configuration newConfig) {
    }

    /**
     * The calls still waiting for an answer: if the activity is rebuilt from this state, the page
     * that made them is gone, and the App plugin reports each to the new page as a restored result.
     */
    public void saveState(Bundle outState) {
        // Only pluginId, methodName and options are written, not the callbackId, so a restored
        // entry can be reported but not answered. For example, a saved App.getInfo call with no
        // options is written as {"pluginId":"App","methodName":"getInfo","options":{}}.
        JSONArray calls = new JSONArray();
        for (PluginCall call : savedCalls.values()) {
            JSObject entry = new JSObject();
            entry.put("pluginId", call.getPluginId());
            entry.put("methodName", call.getMethodName());
            entry.put("options", call.getData());
            calls.put(entry);
        }
        outState.putString(SAVED_CALLS, calls.toString());
    }

    private void restoreSavedCalls(Bundle state) {
        // A null bundle, as on a fresh start, or one without the key leaves nothing to replay.
        String saved = state == null ? null : state.getString(SAVED_CALLS);
        if (saved == null) {
            return;
        }
        try {
            JSONArray calls = new JSONArray(saved);
            for (int i = 0; i < calls.length(); i++) {
                // Each entry is re-parsed into a JSObject and given to the App's restore listener
                // as a PluginResult, and dropped if no listener is set. An unreadable entry ends
                // the loop, after the entries before it have been delivered.
                app.fireRestoredResult(new PluginResult(new JSObject(calls.getJSONObject(i).toString())));
            }
        } catch (JSONException e) {
            AppLogger.info("Saved calls unreadable: " + saved);
        }
    }

    /** A registered plugin: its instance, its @PluginMethod methods, permission aliases and callbacks. */
    public static class PluginHandle {
        private final Plugin instance;
        private final Map<String, Method> methods = new HashMap<>();
        /**
         * Methods of any access declared in the plugin class and its superclasses below Plugin;
         * where two share a name, the most derived one is kept.
         */
        final Map<String, Method> permissionCallbacks = new HashMap<>();
        final Map<String, Permission> permissions = new HashMap<>();

        PluginHandle(WebViewBridge bridge, Plugin instance, CapacitorPlugin annotation) {
            this.instance = instance;
            instance.bridge = bridge;
            instance.handle = this;
            // getMethods lists only public methods, so a non-public @PluginMethod can never be
            // called from the page.
            for (Method method : instance.getClass().getMethods()) {
                if (method.isAnnotationPresent(PluginMethod.class)) {
                    methods.put(method.getName(), method);
                }
            }
            for (Class<?> c = instance.getClass(); c != Plugin.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(PermissionCallback.class)) {
                        // Lets a private callback be run by invoke(Method, PluginCall).
                        method.setAccessible(true);
                        permissionCallbacks.putIfAbsent(method.getName(), method);
                    }
                }
            }
            // A plugin without the annotation has no aliases, so getPermissionState answers PROMPT
            // and requestPermissionForAlias rejects for every alias.
            for (Permission permission : annotation == null ? new Permission[0] : annotation.permissions()) {
                permissions.put(permission.alias(), permission);
            }
        }

        public Plugin getInstance() {
            return instance;
        }

        void invoke(PluginCall call) {
            Method method = methods.get(call.getMethodName());
            if (method == null) {
                call.reject("Method " + call.getMethodName() + " not found in plugin " + call.getPluginId());
                return;
            }
            // The method runs before the none check, so a none method is resolved after it returns
            // even if it answered itself. The page script deletes a non-listener callback after
            // its first answer, so it ignores the second one.
            invoke(method, call);
            if (PluginMethod.RETURN_NONE.equals(method.getAnnotation(PluginMethod.class).returnType())) {
                call.resolve();
            }
        }

        /** An exception thrown by the method rejects the call with its text. */
        void invoke(Method method, PluginCall call) {
            try {
                // Every plugin method and permission callback must take the PluginCall as its only
                // parameter.
                method.invoke(instance, call);
            } catch (InvocationTargetException e) {
                AppLogger.info("Plugin method " + method.getName() + " failed: " + e.getCause());
                // The rejection text is the cause's toString, class name included, such as
                // "java.lang.IllegalStateException: no camera".
                call.reject(String.valueOf(e.getCause()));
            } catch (IllegalAccessException e) {
                call.reject(e.toString());
            }
        }
    }

    /** Whether the app is in front (resumed), with the App plugin's listeners. */
    public static class App {
        public interface StatusChangeListener {
            void onAppStatusChanged(Boolean isActive);
        }

        public interface AppRestoredListener {
            void onAppRestored(PluginResult result);
        }

        /**
         * False until the first onResume; it is updated before the listener is told.
         */
        private boolean active;
        /**
         * One listener of each kind; setting another replaces the previous one.
         */
        private StatusChangeListener statusChangeListener;
        private AppRestoredListener appRestoredListener;

        public boolean isActive() {
            return active;
        }

        public void setStatusChangeListener(StatusChangeListener listener) {
            statusChangeListener = listener;
        }

        public void setAppRestoredListener(AppRestoredListener listener) {
            appRestoredListener = listener;
        }

        void fireStatusChange(boolean isActive) {
            active = isActive;
            if (statusChangeListener != null) {
                statusChangeListener.onAppStatusChanged(isActive);
            }
        }

        void fireRestoredResult(PluginResult result) {
            if (appRestoredListener != null) {
                appRestoredListener.onAppRestored(result);
            }
        }
    }

    /** Whether the bridge counts as loading: on while the activity is resumed, off once it is stopped. */
    public static class Loader {
        private boolean loading;

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public boolean isLoading() {
            return loading;
        }
    }

    public static class BridgeBuilder {
        private final AppCompatActivity activity;
        /**
         * The activity's saved instance state, or null on a fresh start; its saved calls are
         * replayed during build.
         */
        private Bundle state;
        /**
         * Defaults to an empty list, so a bridge built without withPlugins has no plugins and
         * rejects every page call as not registered.
         */
        private List<Class<?>> plugins = Collections.emptyList();
        private PageCallback pageCallback;
        /**
         * Left null to let the bridge build a default config from the activity.
         */
        private BridgeConfig config;

        public BridgeBuilder(AppCompatActivity activity) {
            this.activity = activity;
        }

        public BridgeBuilder restoreState(Bundle state) {
            this.state = state;
            return this;
        }

        public BridgeBuilder withPlugins(List<Class<?>> plugins) {
            this.plugins = plugins;
            return this;
        }

        public BridgeBuilder withPageCallback(PageCallback pageCallback) {
            this.pageCallback = pageCallback;
            return this;
        }

        public BridgeBuilder withConfig(BridgeConfig config) {
            this.config = config;
            return this;
        }

        public WebViewBridge build() {
            // Building attaches the WebView to the activity's content view and starts loading the
            // start URL at once, during this call.
            return new WebViewBridge(this);
        }
    }
}
