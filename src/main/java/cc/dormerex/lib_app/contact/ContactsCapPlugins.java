package cc.dormerex.lib_app.contact;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/** Registered as "Contacts" by the screens' plugin lists, which are all that name it: no methods. */
@CapacitorPlugin(name = "Contacts")
@Keep
public class ContactsCapPlugins extends Plugin {
}
