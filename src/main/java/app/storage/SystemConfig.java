package app.storage;

import util.StringUtils;

import java.io.File;

/**
 * system config
 *
 */
public abstract class SystemConfig {

  /**
   * 获取 system config。
   *
   * @param item 配置项名称
   * @return 系统属性为空时从 .SystemConfig 目录下的文件读取
   */
  public static String getConfig(String item) {
    String val = "";
    try {
      // clearSystemProperty always returns "", so reads always fall through to the file.
      val = SystemPropertyUtil.clearSystemProperty(item);
    } catch (Throwable e) {
    }

    if (StringUtils.isBlank(val)) {
      // For example, item "ui_mode" maps to ".SystemConfig/ui_mode".
      String fileName = ".SystemConfig" + File.separator + item;
      val = FileStore.read(fileName);
    }
    return val;
  }

  /**
   * 设置config。
   *
   * @param item 配置项名称
   * @param value 要保存的值
   */
  public static void setConfig(String item, String value) {
    try {
      SystemPropertyUtil.clearSystemPropertyWithValue(item, value);
    } catch (Throwable e) {
    }

    // The value persists only through this file. When storage is not writable, nothing is saved.
    if (FileStore.isWritable()) {
      String fileName = ".SystemConfig" + File.separator + item;
      FileStore.write(fileName, value);
    }
  }
}
