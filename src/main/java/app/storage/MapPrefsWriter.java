/*
 * Encrypts a value with the key from CryptoUtils and stores it in the preferences file named by
 * key, under the entry named by url. The method is synchronized on the class.
 */
package app.storage;

import android.content.Context;

import crypto.CryptoUtils;
import util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/** 加密后写入 SharedPreferences，写入即提交。 */
public abstract class MapPrefsWriter {

  public static synchronized void saveEncrypted(
      Context context, String key, String url, String value) {
    // Blank names or a null context are ignored. Any failure while encrypting or writing is
    // swallowed, so the caller gets no signal.
    if (StringUtils.isBlank(key) || StringUtils.isBlank(url) || context == null) {
      return;
    }
    try {
      String encryptKey = CryptoUtils.getKey();
      String encryptValue = CryptoUtils.encrypt(encryptKey, value);
      Map<String, String> data = new HashMap();
      data.put(url, encryptValue);
      SharedPrefsUtil.putAll(context, key, data);
    } catch (Throwable e) {
    }
  }
}
