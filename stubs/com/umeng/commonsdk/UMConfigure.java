/*
 * Stand-in for the Umeng analytics SDK's UMConfigure (an analytics service, not served by a registry):
 * the members App calls. Nothing is sent; the device id (UMID) is made once and kept on the device.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void preInit(Context context, String appKey, String channel) {
    }

    /**
     * Empty here, so nothing starts; Umeng's init starts the SDK with appKey and channel.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    public static String getUMIDString(Context context) {
        SharedPreferences sp = context.getSharedPreferences("umeng_stub", Context.MODE_PRIVATE);
        String id = sp.getString("umid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("umid", id).apply();
        }
        return id;
    }
}
