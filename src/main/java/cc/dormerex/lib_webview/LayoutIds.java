/*
 * Gives library code a constant for the app module's main layout resource.
 */
package cc.dormerex.lib_webview;

import cc.dormerex.cashiermanage.R;

/** BridgeActivity's layout: the error view over the bridge's WebView. */
public class LayoutIds {
    public static final int ACTIVITY_MAIN = R.layout.activity_main;
}
