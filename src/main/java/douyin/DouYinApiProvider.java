/*
 * Makes a new DouYinApiUtils for the given activity on every call.
 */
package douyin;

import android.app.Activity;

import cc.dormerex.lib_douyin.dyapi.DouYinApiUtils;

public class DouYinApiProvider {

    public static DouYinApiUtils create(Activity activity) {
        return new DouYinApiUtils(activity);
    }
}
