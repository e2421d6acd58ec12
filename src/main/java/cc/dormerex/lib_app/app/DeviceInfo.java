/*
 * Reads device, OS build and app package facts from the Android platform, and measures the screen
 * and system bars in pixels for the App plugin. getDeviceInfo bundles the build and package values
 * into one JSObject. The size getters query the window manager or system dimension resources on
 * every call, so they reflect the display at that moment. getWebViewAvailableHeight subtracts two
 * of those sizes from a third.
 */
package cc.dormerex.lib_app.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import cc.dormerex.lib_webview.JSObject;

public class DeviceInfo {

    /**
     * Source of the application info, package manager, resources and window service; no other
     * state is held.
     */
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }


    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the literal
        // nonLocalizedLabel text is returned instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public String getBrand() {
        return Build.BRAND;
    }


    public String getBuildId() {
        return Build.ID;
    }

    public String getCodename() {
        return Build.VERSION.CODENAME;
    }

    public JSObject getDeviceInfo() {
        JSObject ret = new JSObject();

        // Read once here for id and version; versionCode goes through getVersionCode, which reads
        // package info again and maps its absence to an empty string.
        PackageInfo pInfo = getPackageInfo();

        ret.put("manufacturer", getManufacturer());
        ret.put("brand", getBrand());
        ret.put("model", getModel());
        ret.put("platform", "Android");
        ret.put("name", getAppName());
        ret.put("id", pInfo.packageName);
        ret.put("version", pInfo.versionName);
        ret.put("versionCode", getVersionCode());

        ret.put("sdkVersion", this.getSdkVersionCode());
        ret.put("androidVersion", this.getOsVersion());
        ret.put("buildId", this.getBuildId());
        ret.put("product", this.getProduct());
        ret.put("hardware", this.getHardware());
        ret.put("host", this.getHost());
        ret.put("fingerprint", this.getFingerprint());
        ret.put("tags", this.getTags());
        ret.put("time", this.getTime());
        ret.put("type", this.getType());
        ret.put("securityPatch", this.getSecurityPatch());
        ret.put("codename", this.getCodename());
        ret.put("incremental", this.getIncrementalVersion());
        return ret;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public String getHardware() {
        return Build.HARDWARE;
    }

    public String getHost() {
        return Build.HOST;
    }

    public String getIncrementalVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public int getNavigationBarHeight() {
        // On Android 11 and up, returns the bottom inset of the navigation bars from the current
        // window metrics, or 0 when the window manager or insets are unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowManager window = this.context.getSystemService(WindowManager.class);
            if (window != null) {
                WindowMetrics metrics = window.getCurrentWindowMetrics();
                WindowInsets windowInsets = metrics.getWindowInsets();
                if (windowInsets != null) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.navigationBars());
                    return insets.bottom;
                }
            }
            return 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10, returns the full display height minus the usable height; for example,
            // real 2340 minus usable 2214 gives 126.
            final WindowManager window = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            if (window != null) {
                Display display = window.getDefaultDisplay();
                DisplayMetrics totalMetrics = new DisplayMetrics();
                display.getRealMetrics(totalMetrics);

                DisplayMetrics usableMetrics = new DisplayMetrics();
                display.getMetrics(usableMetrics);
                return totalMetrics.heightPixels - usableMetrics.heightPixels;
            }
            return 0;
        }

        // Older releases read the system navigation_bar_height dimension in pixels; a lookup that
        // finds no resource returns id 0, which yields a height of 0.
        int navBarHeightIdentifier = this.context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (navBarHeightIdentifier > 0) {
            return this.context.getResources().getDimensionPixelSize(navBarHeightIdentifier);
        }

        return 0;
    }


    public PackageInfo getPackageInfo() {
        // Any failure, such as an unknown package, returns null instead of throwing.
        try {
            return this.context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignore) {
            return null;
        }
    }


    public String getProduct() {
        return Build.PRODUCT;
    }

    public int getScreenHeight() {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics covers the whole display, including the areas under the status and
        // navigation bars.
        display.getRealMetrics(metrics);

        return metrics.heightPixels;
    }

    public int getScreenWidth() {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getRealMetrics(metrics);

        return metrics.widthPixels;
    }

    public int getSdkVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public String getSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public int getStatusBarHeight() {
        // Looks up the system status_bar_height dimension; when the resource is not found the id
        // is 0 and the height is 0.
        int statusBarHeightIdentifier = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (statusBarHeightIdentifier > 0) {
            return this.context.getResources().getDimensionPixelSize(statusBarHeightIdentifier);
        }

        return 0;
    }


    public String getTags() {
        return Build.TAGS;
    }

    public String getTime() {
        // Build.TIME is a long millisecond timestamp, returned here as its decimal string.
        return String.valueOf(Build.TIME);
    }

    public String getType() {
        return Build.TYPE;
    }

    public String getVersionCode() {
        final PackageInfo pInfo = getPackageInfo();
        if (pInfo == null) {
            // An empty string, not null, marks missing package info; getInfo in
            // AppMethodsCapPlugin rejects on it.
            return "";
        }
        // Starts from the int versionCode, and on Android 9 and up replaces it with the long
        // version code; for example, versionCode 42 yields "42".
        String versionCode = Integer.toString(pInfo.versionCode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = Long.toString(pInfo.getLongVersionCode());
        }

        return versionCode;
    }

    public String getVersionName() {
        final PackageInfo pInfo = getPackageInfo();
        if (pInfo == null) {
            return "";
        }
        return pInfo.versionName;
    }

    public int getWebViewAvailableHeight() {
        // Each term is read afresh. For example, a 2400 screen with a 63 status bar and a 126
        // navigation bar gives 2211, and a 0 from either bar getter leaves that bar uncounted.
        return this.getScreenHeight() - this.getStatusBarHeight() - this.getNavigationBarHeight();
    }
}
