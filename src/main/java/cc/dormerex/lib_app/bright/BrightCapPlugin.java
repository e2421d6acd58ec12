package cc.dormerex.lib_app.bright;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/** Registered as "Bright" by the screens' plugin lists, which are all that name it: no methods. */
@CapacitorPlugin(name = "Bright")
@Keep
public class BrightCapPlugin extends Plugin {
}
