/*
 * Has a single constant, Mobile.
 */
package cc.dormerex.lib_auth.face.config;

/**
 * The kind of device the face capture runs on; it sets the face size and crop limits.
 */
public enum DeviceType {
    Mobile
}
