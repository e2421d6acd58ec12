/*
 * Reads and writes three preferences through PrefsUtils: the kernel type stored by its enum name,
 * the privacy-consent flag and the saved server address. Each getter passes its own default.
 */
package app.core;

import android.content.Context;

import prefs.PrefsUtils;

/** Access to persisted preferences: web kernel type, privacy consent and the saved server address. */
public abstract class KernelPrefs {

  public static KernelType getKernel(Context context) {
    String name = (String) PrefsUtils.get(context, "KERNEL_KEY", KernelType.UNKNOWN.name());
    // valueOf throws IllegalArgumentException if the stored name matches no KernelType constant.
    // With nothing stored, the default name resolves to UNKNOWN.
    return KernelType.valueOf(name);
  }

  public static String getServerUrl(Context context) {
    // Returns an empty string when no address has been saved. It uses the same key as
    // setServerUrl.
    return (String) PrefsUtils.get(context, "350EBA", "");
  }

  public static Boolean getPrivacyAccepted(Context context) {
    return (Boolean) PrefsUtils.get(context, "PRIVACY_KEY", false);
  }

  public static void setPrivacyAccepted(Context context, Boolean v) {
    PrefsUtils.put(context, "PRIVACY_KEY", v);
  }

  public static void setKernel(Context context, KernelType type) {
    PrefsUtils.put(context, "KERNEL_KEY", type.name());
  }

  public static void setServerUrl(Context context, String url) {
    PrefsUtils.put(context, "350EBA", url);
  }
}
