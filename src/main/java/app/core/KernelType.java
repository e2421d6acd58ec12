package app.core;

/** Available kernel types for WebView implementation. */
public enum KernelType {
  WEBKIT,
  TBS,
  /**
   * KernelPrefs.getKernel returns this when no kernel has been saved.
   */
  UNKNOWN
}
