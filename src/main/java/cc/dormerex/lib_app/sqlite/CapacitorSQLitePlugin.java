package cc.dormerex.lib_app.sqlite;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/** Registered as "CapacitorSQLite" by the screens' plugin lists, which are all that name it: no methods. */
@CapacitorPlugin(name = "CapacitorSQLite")
@Keep
public class CapacitorSQLitePlugin extends Plugin {
}
