package cc.dormerex.lib_app.wifi;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/** Registered as "Wifi" by the screens' plugin lists, which are all that name it: no methods. */
@CapacitorPlugin(name = "Wifi")
@Keep
public class WifiCapPlugin extends Plugin {
}
