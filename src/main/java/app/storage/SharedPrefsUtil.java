/*
 * Helpers over private-mode SharedPreferences files, where fn names the file. Writes go through an
 * editor and commit synchronously, and reads return the given default when the key is absent.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public abstract class SharedPrefsUtil {

  public static void putString(Context ct, String fn, String key, String val) {
    // A null value is skipped, so an existing entry keeps its old value instead of being cleared.
    if (val == null) {
      return;
    }

    SharedPreferences.Editor edit = ct.getSharedPreferences(fn, Context.MODE_PRIVATE).edit();
    if (edit != null) {
      edit.putString(key, val);
      edit.commit();
    }
  }

  /** Writes every entry of the map into the given preferences file. */
  public static void putAll(Context ct, String fn, Map<String, String> insecureTokens) {
    if (insecureTokens == null) {
      return;
    }

    SharedPreferences.Editor edit = ct.getSharedPreferences(fn, Context.MODE_PRIVATE).edit();
    if (edit != null) {
      Set<String> keys = insecureTokens.keySet();
      for (String key : keys) {
        edit.putString(key, insecureTokens.get(key));
      }
      // All entries share one editor and a single commit, so they are written together. A null map
      // writes nothing.
      edit.commit();
    }
  }

  public static String getString(Context ct, String fn, String key, String def) {
    SharedPreferences prefs = ct.getSharedPreferences(fn, Context.MODE_PRIVATE);
    return prefs.getString(key, def);
  }
}
