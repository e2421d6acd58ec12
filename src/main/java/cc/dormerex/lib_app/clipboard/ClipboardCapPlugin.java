package cc.dormerex.lib_app.clipboard;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/** Registered as "Clipboard" by the screens' plugin lists, which are all that name it: no methods. */
@CapacitorPlugin(name = "Clipboard")
@Keep
public class ClipboardCapPlugin extends Plugin {
}
