/*
 * Gathers the app's R ids for the error screen's views so library code can refer to them as
 * constants.
 */
package cc.dormerex.lib_webview;

import cc.dormerex.cashiermanage.R;

/** The views of BridgeActivity's layout. */
public class ViewIds {
    public static final int ERROR_VIEW = R.id.error_view;
    public static final int ERROR_TEXT = R.id.error_text;
    public static final int RETRY_BUTTON = R.id.retry_button;
}
