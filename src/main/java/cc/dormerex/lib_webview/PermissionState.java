/*
 * The two-value answer of Plugin.getPermissionState; there is no denied state.
 */
package cc.dormerex.lib_webview;

/** GRANTED when every permission of an alias is held, PROMPT otherwise (or for an alias not declared). */
public enum PermissionState {
    GRANTED,
    PROMPT
}
