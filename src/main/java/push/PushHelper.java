/*
 * Returns the registration id JPush reports for this device, straight from JPushInterface.
 */
package push;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/** The device's push registration id, for the page. */
public class PushHelper {

    public static String getRegistrationId(Context context) {
        return JPushInterface.getRegistrationID(context);
    }
}
