package cc.dormerex.lib_webview;

/** The options of a plugin call made from native code (PluginMessageHandler.callPluginMethod). */
public class PluginOptions extends JSObject {
}
