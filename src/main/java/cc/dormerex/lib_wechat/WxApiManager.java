/*
 * Holds one WxApiHelper in a static field; each init replaces it, and instance returns null until
 * init has run.
 */
package cc.dormerex.lib_wechat;

import android.content.Context;

/** The app's one WxApiHelper, made by App with its WeChat app id. */
public class WxApiManager {

    private static WxApiHelper helper;

    public static void init(Context context, String appId) {
        helper = new WxApiHelper(context, appId);
    }

    public static WxApiHelper instance() {
        return helper;
    }
}
