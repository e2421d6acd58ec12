/*
 * Exercises the lib_app plugins (Download, ScreenShot, WebSetting, WebViewUtils, Hid, Keyboard) by
 * sending page calls through MainActivity's bridge and reading answers or listener events back
 * through Page. setUp gives every test a fresh activity and sets the static baseUrl first. Helpers
 * wrap the call-and-answer round trip, register listeners by event name, and bind DownloadService
 * as the application does. Another helper waits for events that the download poller delivers from
 * its own thread. System services are driven through Robolectric shadows: the DownloadManager's
 * requests, a ContentProvider playing the media store, the input manager's devices, the soft
 * keyboard and the display height.
 */
package cc.dormerex.lib_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.InputDevice;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.lib_app.webview.WebViewUtilsCapPlugin;
import cc.dormerex.lib_utils.download.DownloadClient;
import cc.dormerex.lib_utils.download.DownloadService;
import cc.dormerex.lib_webview.Page;

import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

/** Page calls to the lib_app plugins through MainActivity's real bridge. */
@RunWith(RobolectricTestRunner.class)
public class LibAppPluginsTest {
    private MainActivity activity;
    private Page page;

    @Before
    public void setUp() {
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge());
    }

    /**
     * Reads the reply right after sending. This suits methods that answer before page.call
     * returns; otherwise the result is null.
     */
    private JSONObject call(String plugin, String method, String options) {
        return page.answer(page.call(plugin, method, options));
    }

    /**
     * The returned callback id stands for the listener. Each event fired for it is read with
     * page.answer (the latest) or page.answers (all) on that id.
     */
    private String listen(String plugin, String event) {
        return page.call(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    private DownloadManager bindDownloadService() {
        // The service is created directly, and its binder is registered with the shadow
        // application under DownloadService's component, so the bindService call below connects to
        // this instance.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownloadService.class), service.onBind(null));
        DownloadClient.getInstance().bindService(RuntimeEnvironment.getApplication()); // as App.onCreate does
        // Idling the main looper delivers the binding before any Download call is made.
        shadowOf(Looper.getMainLooper()).idle();
        return service.getSystemService(DownloadManager.class);
    }

    private long download(String url) throws Exception {
        // notificationVisibility 2 comes back as VISIBILITY_HIDDEN on the enqueued request, and
        // queryStatus later reads the title back.
        return call("Download", "download", "{\"url\":\"" + url + "\",\"fileName\":\"prices.txt\","
                + "\"notificationVisibility\":2,\"title\":\"Prices\"}").getJSONObject("data").getLong("id");
    }

    /** The last event, waiting for the download service's poller (its own thread). */
    private JSONObject awaitEvent(String listener) throws InterruptedException {
        // Up to 100 polls 20 ms apart, about 2 seconds. If nothing arrived, the last page.answer
        // returns null.
        for (int i = 0; i < 100 && page.answer(listener) == null; i++) {
            Thread.sleep(20);
        }
        return page.answer(listener).optJSONObject("data");
    }

    /** The system's download manager fetches the file served on 127.0.0.1; the plugin reports its status. */
    @Test
    public void downloadGivesIdAndQueryStatusAnswersItsFields() throws Exception {
        DownloadManager manager = bindDownloadService();
        byte[] body = "price list".getBytes(StandardCharsets.UTF_8);
        long id;
        // A loopback server on a free port with a backlog of 1 serves exactly one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serving = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // Reads one chunk of the request without parsing it, then answers 200 with the
                    // body and closes when the try block ends.
                    s.getInputStream().read(new byte[1024]);
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
                    out.write(body);
                } catch (Exception ignored) {
                }
            });
            serving.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/prices.txt";
            id = download(url);

            // The shadow DownloadManager only records requests. The test reads the one the plugin
            // enqueued and sets its progress and status by hand.
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            assertEquals(url, request.getUri().toString());
            assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
            // The file is fetched directly with NO_PROXY, past any default proxy, and its length
            // becomes bytesSoFar. This also uses up the server's one connection, so the join below
            // returns.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            try (InputStream in = connection.getInputStream()) {
                request.setBytesSoFar(in.readAllBytes().length);
            }
            request.setTotalSize(body.length);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Waits at most 5 s for the serving thread before the socket closes.
            serving.join(5000);
        }
        JSONObject status = call("Download", "queryStatus", "{\"id\":" + id + "}").getJSONObject("data");
        assertEquals("Prices", status.getString("title"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status.getInt("status"));
        assertEquals(body.length, status.getLong("bytesDownloadedSoFar"));
        assertEquals(body.length, status.getLong("totalSizeBytes"));
        // An unknown id answers with an empty data object, not a rejection.
        assertEquals(0, call("Download", "queryStatus", "{\"id\":999}").getJSONObject("data").length());
    }

    /** Plays the media store: a row inserted there notifies its observers, as the system's provider does. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The last inserted row. query answers only from it, so a query sees at most one row.
         */
        private ContentValues latest;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection, and a column missing from the inserted
            // values reads as null. Before any insert the cursor is empty.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (latest != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = latest.get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            latest = values;
            // The notification on the inserted URI is what reaches the ScreenShot plugin's
            // observer. The collection URI is returned as is, not a row URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void screenshotSavedAfterStartRaisesScreenShotChange() throws Exception {
        // Registering under the media authority sends inserts and queries on MediaStore URIs to
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // READ_MEDIA_IMAGES is granted up front, so start can watch the images collection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String listener = listen("ScreenShot", "screenShotChange");
        assertTrue(call("ScreenShot", "start", "{}").getBoolean("success"));

        // A real 300 by 400 PNG is written to the cache dir, and its path goes into the row's DATA
        // column.
        File file = new File(activity.getCacheDir(), "Screenshot_20250101.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.WIDTH, 300);
        values.put(MediaStore.Images.Media.HEIGHT, 400);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Advances the main looper 600 ms so that work posted by the observer, delayed or not,
        // runs before the event is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        JSONObject event = page.answer(listener).getJSONObject("data");
        // The event carries the image as a jpg data URL, the file path from DATA and the original
        // width, 300.
        assertTrue(event.getString("value").startsWith("data:image/jpg;base64,"));
        assertEquals(file.getPath(), event.getString("path"));
        assertEquals(300, event.getInt("originWidth"));
    }

    @Test
    public void textZoomIsSetAndReadAndAMissingValueRejects() throws Exception {
        assertTrue(call("WebSetting", "setTextZoom", "{\"value\":150}").getBoolean("success"));
        assertEquals(150, call("WebSetting", "getTextZoom", "{}").getJSONObject("data").getInt("value"));
        // Without value the plugin rejects rather than applying a default.
        JSONObject rejected = call("WebSetting", "setTextZoom", "{}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("请传入正确的值", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void backForwardListAfterTwoLoadsAndGoBackWithoutHistoryRejects() throws Exception {
        // Before any history entry, goBack rejects with the plugin's WEB_VIEW_GO_BACK_ERROR
        // message.
        assertEquals(WebViewUtilsCapPlugin.WEB_VIEW_GO_BACK_ERROR,
                call("WebViewUtils", "goBack", "{}").getJSONObject("error").getString("message"));
        // Two pushed entries leave the current index on the second (index 1). Forward is then
        // impossible and back possible, as the assertions below expect.
        page.webView().pushEntryToHistory("https://shop-one.example/m/a");
        page.webView().pushEntryToHistory("https://shop-one.example/m/b");
        JSONObject list = call("WebViewUtils", "getBackForwardList", "{}").getJSONObject("data");
        assertEquals(2, list.getInt("size"));
        assertEquals(1, list.getInt("currentIndex"));
        JSONArray items = list.getJSONArray("list");
        assertEquals("https://shop-one.example/m/b", items.getJSONObject(1).getString("url"));
        assertEquals(WebViewUtilsCapPlugin.WEB_VIEW_GO_FORWARD_ERROR,
                call("WebViewUtils", "goForward", "{}").getJSONObject("error").getString("message"));
        assertTrue(call("WebViewUtils", "goBack", "{}").getBoolean("success"));
    }

    @Test
    public void hidDeviceListListsAnInputDevice() throws Exception {
        // Adds one named device to the shadow input manager. The answer is checked by substring on
        // the JSON, so the other fields and their order do not matter.
        shadowOf(activity.getSystemService(InputManager.class))
                .addInputDevice(ShadowInputDevice.makeInputDeviceNamed("USB Barcode Scanner"));
        JSONArray devices = call("Hid", "getDeviceList", "{}").getJSONObject("data").getJSONArray("devices");
        assertTrue(devices.toString(), devices.toString().contains("\"name\":\"USB Barcode Scanner\""));
    }

    @Test
    public void keyboardHideHidesTheSoftKeyboard() throws Exception {
        View view = activity.getBridge().getWebView().getView();
        shadowOf(activity).setCurrentFocus(view); // the page's input field has focus
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown for the focused web view first, so hide has something to close.
        imm.showSoftInput(view, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(call("Keyboard", "hide", "{}").getBoolean("success"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void followedDownloadReportsProgressThenCompletion() throws Exception {
        DownloadManager manager = bindDownloadService();
        String progress = listen("Download", "downloadProgress");
        String complete = listen("Download", "downloadComplete");
        for (int i = 0; i < 200; i++) { // the device's earlier downloads: this one's id is above the cached Longs
            manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:9/old.txt")));
        }
        // This URL is never fetched. Progress and status are set on the shadow request by hand
        // below.
        long id = download("http://127.0.0.1:9/prices.txt");
        System.gc(); // mid-download: the listener stays
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // 512 of 2048 bytes gives fraction 512 / 2048 = 0.25. The poller's own thread picks it up,
        // hence awaitEvent.
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        assertEquals(0.25, awaitEvent(progress).getDouble("fraction"), 1e-6);

        request.setBytesSoFar(2048);
        // All bytes, a successful status and the completion broadcast. The complete event's url
        // must equal the manager's URI for the downloaded file.
        end(manager, id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(manager.getUriForDownloadedFile(id).toString(), awaitEvent(complete).getString("url"));
    }

    /** The system's download manager ends the download with status and tells the app. */
    private void end(DownloadManager manager, long id, int status) {
        // The final status is set before the broadcast, so whatever handles the broadcast reads
        // the ended download.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** A page that follows completion alone hears it; a failed download ends without full progress. */
    @Test
    public void completionAloneIsHeardAndAFailedDownloadIsNotReportedFull() throws Exception {
        DownloadManager manager = bindDownloadService();
        String complete = listen("Download", "downloadComplete");
        long done = download("http://127.0.0.1:9/prices.txt");
        // Completion is followed before the first download and progress only before the second, so
        // the first download is heard through completion alone.
        String progress = listen("Download", "downloadProgress");
        long failed = download("http://127.0.0.1:9/stock.txt");
        end(manager, failed, DownloadManager.STATUS_FAILED);
        // The failed download leaves no progress event for the page.
        assertNull(page.answer(progress));
        end(manager, done, DownloadManager.STATUS_SUCCESSFUL);
        // The complete event names its download by id.
        assertEquals(done, awaitEvent(complete).getLong("id"));
    }

    @Test
    public void stopDownloadRemovesItFromTheSystemQueue() throws Exception {
        DownloadManager manager = bindDownloadService();
        long id = download("http://127.0.0.1:9/prices.txt");
        assertTrue(call("Download", "stopDownload", "{\"id\":" + id + "}").getBoolean("success"));
        // After stopDownload the shadow manager no longer holds the request.
        assertNull(shadowOf(manager).getRequest(id));
    }

    /** The input service's report to the app: device ids and generations. */
    private static void system(int... idsAndGenerations) {
        // Calls InputManagerGlobal's onInputDevicesChanged by reflection with a flat array of (id,
        // generation) pairs, as the input service reports them. An id missing from a later report
        // counts as removed.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ReflectionHelpers.ClassParameter.from(int[].class, idsAndGenerations));
    }

    /** Devices plugged, changed and unplugged, as the input service reports them; the plugin looks each up. */
    @Test
    public void inputDevicesAddedChangedAndRemovedReachThePage() throws Exception {
        String added = listen("Hid", "onInputDeviceAdded");
        String changed = listen("Hid", "onInputDeviceChanged");
        String removed = listen("Hid", "onInputDeviceRemoved");
        ShadowInputManager input = shadowOf(activity.getSystemService(InputManager.class));
        InputDevice.Builder scanner = new InputDevice.Builder().setId(2).setName("USB Barcode Scanner").setGeneration(1);
        // The report announces devices 1 and 2 at generation 1, and both are then added to the
        // shadow manager so lookups by id find them.
        system(1, 1, 2, 1);
        input.addInputDevice(new InputDevice.Builder().setId(1).setGeneration(1).build());
        input.addInputDevice(scanner.build());
        // page.answers lists every added event, and index 1 is the second one, the scanner.
        assertEquals("USB Barcode Scanner", page.answers(added).get(1).getJSONObject("data").getString("name"));
        // Generation 2 for id 2 marks a change. The rebuilt scanner with a vendor id is what a
        // lookup then finds.
        system(1, 1, 2, 2);
        input.addInputDevice(scanner.setGeneration(2).setVendorId(0x0c2e).build());
        assertEquals(0x0c2e, page.answer(changed).getJSONObject("data").getInt("vendorId"));
        // Id 2 is left out of this report, so it is removed, and the removed event carries only
        // the id.
        system(1, 1);
        assertEquals("{\"id\":2}", page.answer(removed).getJSONObject("data").toString());
    }

    /** The keyboard that toggle opens takes 300 px off the visible frame (here: the display's) and gives them back. */
    @Test
    public void toggleOpensAndClosesTheKeyboardAndThePageHearsBoth() throws Exception {
        String shown = listen("Keyboard", "keyboardDidShow");
        String hidden = listen("Keyboard", "keyboardDidHide");
        // Global layout is dispatched on this popup's content view, the view tree the test uses to
        // signal the keyboard's effect.
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // Each time the soft input shows or hides, the handler shrinks the display height by 300
        // px or restores it, then fires a global layout, as a keyboard resizing the frame would.
        shadowOf(imm).setSoftInputVisibilityHandler(visible -> {
            shadowOf(display).setHeight(visible ? height - 300 : height);
            popup.getViewTreeObserver().dispatchOnGlobalLayout();
        });
        assertTrue(call("Keyboard", "toggle", "{}").getBoolean("success"));
        // 200 ms of looper time lets the toggle and any posted layout work run before the events
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // keyboardHeight is in density-independent units: 300 px divided by density and truncated.
        // At density 1.0 that is 300, at 2.0 it is 150.
        assertEquals((int) (300 / activity.getResources().getDisplayMetrics().density), page.answer(shown).getJSONObject("data").getInt("keyboardHeight"));
        call("Keyboard", "toggle", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, page.answer(hidden).getJSONObject("data").getInt("keyboardHeight"));
    }

    @Test
    public void dayOrNightSwitchesTheWebViewAndAMissingValueRejects() throws Exception {
        // The bridge's web view is the com.tencent.smtt.sdk WebView, and isDayMode shows what
        // setDayOrNight last applied.
        WebView x5 = activity.getBridge().getWebView();
        assertTrue(call("WebSetting", "setDayOrNight", "{\"value\":false}").getBoolean("success"));
        assertFalse(x5.isDayMode());
        // A missing value rejects and leaves the mode as it was, still night.
        assertEquals("请传入正确的参数", call("WebSetting", "setDayOrNight", "{}").getJSONObject("error").getString("message"));
        assertFalse(x5.isDayMode());
        call("WebSetting", "setDayOrNight", "{\"value\":true}");
        assertTrue(x5.isDayMode());
    }

    @Test
    public void cookieFlushAndClearsReachTheWebView() throws Exception {
        // Every method must answer success. The shadow web view records what reached it, with
        // clearCache asked to include disk files.
        for (String method : new String[] {"cookieFlush", "clearCache", "clearFormData", "clearHistory"}) {
            assertTrue(method, call("WebViewUtils", method, "{}").getBoolean("success"));
        }
        assertTrue(page.webView().didClearCacheIncludeDiskFiles());
        assertTrue(page.webView().wasClearFormDataCalled());
        assertTrue(page.webView().wasClearHistoryCalled());
    }

    /**
     * Reads the boolean stored under a key named after the method, for example canGoBack returns
     * data.canGoBack.
     */
    private boolean ask(String method, String options) throws Exception {
        return call("WebViewUtils", method, options).getJSONObject("data").getBoolean(method);
    }

    @Test
    public void historyChecksFollowGoBackOrForward() throws Exception {
        page.webView().pushEntryToHistory("https://shop-one.example/m/a");
        page.webView().pushEntryToHistory("https://shop-one.example/m/b");
        assertTrue(ask("canGoBack", "{}"));
        // With two entries and the last one current, one step forward is impossible, so steps 1
        // gives false.
        assertFalse(ask("canGoBackOrForward", "{\"steps\":1}"));
        assertEquals("No steps provide", call("WebViewUtils", "canGoBackOrForward", "{}").getJSONObject("error").getString("message"));
        // Steps -1 moves back one entry. The first entry becomes current, so back is no longer
        // possible and forward is.
        assertTrue(call("WebViewUtils", "goBackOrForward", "{\"steps\":-1}").getBoolean("success"));
        assertFalse(ask("canGoBack", "{}"));
        assertTrue(ask("canGoForward", "{}"));
    }

    @Test
    public void getPermissionsAsksTheUserAndStopEndsTheWatch() throws Exception {
        // The reply waits for the permission result, so its callback id is kept and read once the
        // result has been delivered.
        String asked = page.call("ScreenShot", "getPermissions", "{}");
        page.evaluated();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The grant goes into the shadow before the result reaches the activity, so the plugin
        // answers granted true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(page.answer(asked).getJSONObject("data").getBoolean("granted"));

        call("ScreenShot", "start", "{}");
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // start registers exactly one observer on the images collection, and stop removes it
        // again.
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(images).size());
        assertTrue(call("ScreenShot", "stop", "{}").getBoolean("success"));
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(images).isEmpty());
    }
}
