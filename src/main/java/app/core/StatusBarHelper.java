/*
 * Eager singleton that sets the status bar color and toggles dark status bar icons on a window.
 * Both methods ignore a null window.
 */
package app.core;

import android.view.View;
import android.view.Window;

/** Centralized status bar color and icon tint control */
public class StatusBarHelper {
  private static final StatusBarHelper INSTANCE = new StatusBarHelper();

  private StatusBarHelper() {}

  public static StatusBarHelper getInstance() {
    return INSTANCE;
  }

  public void setStatusBarColor(Window window, int color) {
    if (window == null) return;
    window.setStatusBarColor(color);
  }

  public void setLightStatusBar(Window window, boolean light) {
    if (window == null) return;
    View decor = window.getDecorView();
    // The current flags are read first and only the light-status-bar bit is changed, so other
    // system UI flags on the decor view are kept.
    int flags = decor.getSystemUiVisibility();
    decor.setSystemUiVisibility(
        light
            ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }
}
