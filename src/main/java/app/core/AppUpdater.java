package app.core;

import android.Manifest;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import appupdate.UpdateDialog;

import cc.dormerex.cashiermanage.R;

import permission.PermissionHelper;

/** Shows the app update dialog, asking for the notification permission first on Android 13+. */
public class AppUpdater {

  public static class UpdateInfo {
    public String versionName;
    public String description;
    public String downloadUrl;
    public long versionCode;
    public UpdateType updateType;
    /**
     * This is 0 unless the caller sets it.
     */
    public long fileSize = 0L;
  }

  public enum UpdateType {
    NORMAL,
    SUGGESTED,
    FORCED
  }

  private final AppCompatActivity activity;
  private final PermissionHelper permissionHelper;

  public AppUpdater(AppCompatActivity activity, PermissionHelper permissionHelper) {
    this.activity = activity;
    this.permissionHelper = permissionHelper;
  }

  /**
   * Show the update dialog for the given update.
   *
   * @param updateInfo Information about the available update
   */
  public void checkAndShowUpdate(UpdateInfo updateInfo) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions show the dialog
    // directly. Both outcomes of the request lead to the dialog, so the update never waits on a
    // grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Request notification permission if needed
      permissionHelper
          .withRationale("\u901a\u77e5", "\u4e0b\u8f7d\u63d0\u793a")
          .request(
              Manifest.permission.POST_NOTIFICATIONS,
              new PermissionHelper.Callback() {
                @Override
                public boolean onFail() {
                  // Even if permission denied, show update dialog
                  showUpdateDialog(updateInfo);
                  return true;
                }

                @Override
                public void onGranted() {
                  showUpdateDialog(updateInfo);
                }
              });
    } else {
      showUpdateDialog(updateInfo);
    }
  }

  private void showUpdateDialog(UpdateInfo updateInfo) {
    // downloadUrl must be non-null, since extractFileName splits it.
    String fileName = extractFileName(updateInfo.downloadUrl);

    // Only FORCED passes true to forced. NORMAL and SUGGESTED are handled alike. The version gets a "v"
    // prefix, so "1.2" becomes "v1.2".
    new UpdateDialog.Builder(activity)
        .apkUrl(updateInfo.downloadUrl)
        .fileName(fileName)
        .notificationIcon(R.mipmap.ic_launcher)
        .versionName("v" + updateInfo.versionName)
        .description(updateInfo.description)
        .forced(updateInfo.updateType == UpdateType.FORCED)
        .showNotification(true)
        .build()
        .show();
  }

  private String extractFileName(String url) {
    // Returns the text after the last slash, so ".../app-1.2.apk?x=1" gives "app-1.2.apk?x=1".
    // split drops trailing empty strings, so "a/b/" gives "b".
    String[] parts = url.split("/");
    return parts[parts.length - 1];
  }
}
