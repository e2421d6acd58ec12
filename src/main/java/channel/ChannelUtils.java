/*
 * Reads the CHANNEL string from the application's manifest meta-data and falls back to "official"
 * when there is no meta-data, no such string, or the package can't be looked up.
 */
package channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** The distribution channel named by the manifest's CHANNEL meta-data. */
public class ChannelUtils {

    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String channel = info.metaData == null ? null : info.metaData.getString("CHANNEL");
            return channel == null ? "official" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "official";
        }
    }
}
