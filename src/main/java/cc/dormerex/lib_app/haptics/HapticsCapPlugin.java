package cc.dormerex.lib_app.haptics;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/** Registered as "Haptics" by the screens' plugin lists, which are all that name it: no methods. */
@CapacitorPlugin(name = "Haptics")
@Keep
public class HapticsCapPlugin extends Plugin {
}
