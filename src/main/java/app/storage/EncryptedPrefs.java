package app.storage;

import android.content.Context;

import crypto.CryptoUtils;
import util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 加密 SharedPreferences 读写工具类
 *
 */
public abstract class EncryptedPrefs {

  /**
   * 从 SharedPreferences 获取解密后的值。
   *
   * @param ctx 上下文
   * @param prefsName SharedPreferences 文件名
   * @param key 键
   * @return 解密后的值；失败（如解密失败）时返回 null
   */
  public static String getSecureValue(Context ctx, String prefsName, String key) {
    // This lock is shared with putSecureValue. MapPrefsWriter locks its own class, so its writes
    // are not serialized with these.
    synchronized (EncryptedPrefs.class) {
      String value;
      if (ctx == null || StringUtils.isBlank(prefsName) || StringUtils.isBlank(key)) {
        return null;
      }
      try {
        String encryptKey = null;
        value = null;
        String encryptValue = SharedPrefsUtil.getString(ctx, prefsName, key, "");
        // A missing or blank stored value returns null without fetching the key.
        if (!StringUtils.isBlank(encryptValue)) {
          encryptKey = CryptoUtils.getKey();
          value = CryptoUtils.decrypt(encryptKey, encryptValue);
        }
      } catch (Throwable e) {
        // Any failure, such as a key or decrypt error, yields null instead of propagating.
        value = null;
      }
      return value;
    }
  }

  /**
   * 将字符串 value 加密后存入 SharedPreferences。
   *
   * @param ctx 上下文
   * @param prefsName SharedPreferences 文件名
   * @param key 键
   * @param value 明文
   */
  public static void putSecureValue(Context ctx, String prefsName, String key, String value) {
    synchronized (EncryptedPrefs.class) {
      if (StringUtils.isBlank(prefsName) || StringUtils.isBlank(key) || ctx == null) {
        return;
      }
      try {
        String encryptKey = CryptoUtils.getKey();
        String encryptValue = CryptoUtils.encrypt(encryptKey, value);
        Map<String, String> data = new HashMap();
        data.put(key, encryptValue);
        // The write commits synchronously. Any exception is swallowed, so the caller cannot tell
        // whether it was stored.
        SharedPrefsUtil.putAll(ctx, prefsName, data);
      } catch (Throwable e) {
      }
    }
  }
}
