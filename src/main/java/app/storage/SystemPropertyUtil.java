package app.storage;

public abstract class SystemPropertyUtil {
  /** Clears the system property and always returns an empty string. */
  public static String clearSystemProperty(String item) {
    try {
      System.clearProperty(item);
    } catch (Throwable e) {
    }
    return "";
  }

  /**
   * value is ignored, and this only clears the property.
   */
  public static void clearSystemPropertyWithValue(String item, String value) {
    try {
      System.clearProperty(item);
    } catch (Throwable e) {
    }
  }
}
