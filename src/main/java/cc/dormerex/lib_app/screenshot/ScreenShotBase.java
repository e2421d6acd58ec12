/*
 * Empty abstract base type for the screenshot package; it declares no members.
 */
package cc.dormerex.lib_app.screenshot;

public abstract class ScreenShotBase {
}
