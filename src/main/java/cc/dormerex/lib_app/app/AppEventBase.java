/*
 * Declares an empty abstract class with no members or behavior.
 */
package cc.dormerex.lib_app.app;

public abstract class AppEventBase {}
