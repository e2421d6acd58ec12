package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.cashiermanage.WebAppInterface;
import cc.dormerex.lib_webview.Page;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's downloadAndInstallApp: the forced update dialog, the APK download from 127.0.0.1 and its install intent. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page's Assistant.jsBridgeInvokeMethod("downloadAndInstallApp", ...) with the server's update. */
    private void downloadAndInstallApp(String appUrl) throws Exception {
        JSONObject data = new JSONObject().put("app_url", appUrl).put("ver_name", "1.2.0")
                .put("log", "修复了打印问题").put("ver_code", 120);
        WebAppInterface assistant = (WebAppInterface) shadowOf((android.webkit.WebView) activity.getBridge().getWebView().getView())
                .getJavascriptInterface("Assistant");
        assistant.jsBridgeInvokeMethod("downloadAndInstallApp", new JSONObject().put("webPlatformCallbackName", "cb").put("params", data).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no update dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("v1.2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复了打印问题", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void updateButtonDownloadsTheApkAndStartsItsInstall() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        byte[] apk = "PK\3\4 apk bytes".getBytes(StandardCharsets.ISO_8859_1);
        String[] requestLine = new String[1];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread http = new Thread(() -> {
                try (Socket s = server.accept()) {
                    requestLine[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(apk);
                } catch (Exception ignored) {
                }
            });
            http.start();
            downloadAndInstallApp("http://127.0.0.1:" + server.getLocalPort() + "/files/app-1.2.0.apk");

            AlertDialog dialog = shownDialog();
            assertFalse("a forced update can't be cancelled", shadowOf(dialog).isCancelable());
            View cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(cancel == null || cancel.getVisibility() != View.VISIBLE);

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowActivity shadow = shadowOf(activity);
            Intent install = null;
            for (int i = 0; i < 500 && install == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                install = shadow.getNextStartedActivity();
            }
            assertNotNull("no install intent", install);
            assertEquals("GET /files/app-1.2.0.apk HTTP/1.1", requestLine[0]);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://cc.dormerex.cashiermanage.fileprovider/cache/app-1.2.0.apk", install.getData().toString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "app-1.2.0.apk").toPath()));
        }
    }

    @Test
    public void deniedNotificationPermissionStillShowsTheDialog() throws Exception {
        downloadAndInstallApp("http://127.0.0.1:9/app.apk");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        shownDialog();
    }
}
