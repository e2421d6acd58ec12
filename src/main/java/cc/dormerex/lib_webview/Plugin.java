/*
 * Gives each native plugin its link to the bridge, a listener registry the page reaches through
 * addListener and removeListener, and permission checks based on its annotation's aliases.
 * WebViewBridge.PluginHandle sets bridge and handle before load runs, so both are still null
 * inside a constructor. Listener calls stay open and are resolved once per event. An event sent
 * while nobody listens can be held and replayed to the first listener. Both maps are guarded by
 * locking on listeners, while resolving happens outside the lock.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cc.dormerex.lib_webview.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permission.PermissionHelper;

/**
 * Base of the native plugins. A subclass is annotated @CapacitorPlugin(name = ...) and handed to
 * BridgeActivity.setupBridge; the page calls its public @PluginMethod methods by name
 * (Plugins.Name.method(options)). Calls may arrive on the WebView's JS thread.
 */
public class Plugin {
    protected WebViewBridge bridge;
    /**
     * Holds the alias and permission-callback maps that the permission methods below read.
     */
    WebViewBridge.PluginHandle handle;
    /** The page's addListener calls by event name; each event resolves every one of them again. */
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    /**
     * Events sent with retainUntilConsumed while no listener existed, kept in sending order until
     * the first addListener of that name.
     */
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    /** Called once the plugin is registered with the bridge, before the page loads. */
    public void load() {
    }

    public WebViewBridge getBridge() {
        return bridge;
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    /**
     * Asked for each URL the page navigates to (WebViewBridge.handleUrl): true handles it here, false
     * lets the WebView load it, null leaves it to the next plugin.
     */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }

    /** Page: Plugins.Name.addListener(eventName, fn). The call stays open for every later event. */
    @PluginMethod(returnType = "callback")
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        List<JSObject> retained;
        synchronized (listeners) {
            // Registering the call and taking the retained events share one lock with
            // notifyListeners, so a concurrent event lands either in the copied listener list or
            // in the retained list, never neither.
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            // Only the first listener of a name gets the retained events; removing the entry
            // leaves none for later listeners.
            retained = retainedEvents.remove(eventName);
        }
        if (retained != null) {
            for (JSObject data : retained) {
                call.resolve(data);
            }
        }
    }

    /** Page: the handle's remove(); options {eventName, callbackId} of the addListener call. */
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void removeListener(PluginCall call) {
        String callbackId = call.getString("callbackId");
        synchronized (listeners) {
            List<PluginCall> calls = listeners.get(call.getString("eventName"));
            if (calls != null) {
                // Matches on the callbackId of the page's addListener call, which the page script
                // sends back as an option; calls with other ids stay registered.
                calls.removeIf(c -> c.getCallbackId().equals(callbackId));
            }
        }
    }

    public boolean hasListeners(String eventName) {
        synchronized (listeners) {
            List<PluginCall> calls = listeners.get(eventName);
            return calls != null && !calls.isEmpty();
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retainUntilConsumed, an event nobody listens to is kept for the first listener added. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (listeners) {
            List<PluginCall> current = listeners.get(eventName);
            if (current == null || current.isEmpty()) {
                if (retainUntilConsumed) {
                    retainedEvents.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                }
                // With no listener and no retain flag, the event is dropped.
                return;
            }
            // A copy is walked outside the lock, so an add or remove during resolving cannot
            // change the list being iterated.
            calls = new ArrayList<>(current);
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    /** GRANTED when every permission of the alias (@CapacitorPlugin permissions) is held. */
    public PermissionState getPermissionState(String alias) {
        Permission permission = handle.permissions.get(alias);
        if (permission == null) {
            return PermissionState.PROMPT;
        }
        for (String name : permission.strings()) {
            // One missing permission is enough for PROMPT; an alias that lists no permissions
            // counts as GRANTED.
            if (ContextCompat.checkSelfPermission(getContext(), name) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * Asks for the alias's permission (with its perm/description as rationale) and then calls the
     * @PermissionCallback method named callbackName with the call, whatever the answer.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        Permission permission = handle.permissions.get(alias);
        Method callback = handle.permissionCallbacks.get(callbackName);
        // Only the alias's first permission is requested below, so an alias with none is rejected
        // here with the unknown ones.
        if (permission == null || permission.strings().length == 0 || callback == null) {
            call.reject("Unknown permission alias " + alias + " or callback " + callbackName);
            return;
        }
        // The helper is driven from the main thread because plugin calls may come in on the
        // WebView's JS thread.
        bridge.executeOnMainThread(() -> bridge.getPermissionHelper()
                .withRationale(permission.perm(), permission.description())
                .request(permission.strings()[0], new PermissionHelper.Callback() {
                    @Override
                    public void onGranted() {
                        // Both outcomes run the same callback, so it has to call
                        // getPermissionState to learn what the user chose.
                        handle.invoke(callback, call);
                    }

                    @Override
                    public boolean onFail() {
                        handle.invoke(callback, call);
                        return true;
                    }
                }));
    }
}
