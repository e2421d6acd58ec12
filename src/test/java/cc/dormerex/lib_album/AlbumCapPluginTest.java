/*
 * Drives the Album plugin's saveAlbum through MainActivity's bridge and checks the results against
 * the shadow ContentResolver. A base64 PNG ends up as JPEG bytes in the first inserted images row.
 * A row whose stream throws gives status "fail". A call without image data is rejected. Output
 * streams are registered per row URI before each call, and the test relies on the first save
 * landing on row 1 and the second on row 2.
 */
package cc.dormerex.lib_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.lib_webview.Page;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Page calls to the "Album" plugin through the real bridge (Android 15: no storage permission needed). */
@RunWith(RobolectricTestRunner.class)
public class AlbumCapPluginTest {
    private static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    public void saveAlbumWritesAJpegIntoTheMediaStoreAndNeedsAnImage() throws Exception {
        Page.offline();
        // baseUrl is static and is set before the activity is built. Because it is static, it
        // stays set for later tests in the same process.
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge());
        ContentResolver resolver = activity.getContentResolver();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Whatever the plugin writes to row 1 of the images collection collects in this buffer.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image);

        JSONObject answer = page.answer(page.call("Album", "saveAlbum", "{\"base64\":\"" + PNG + "\"}"));
        assertEquals("success", answer.getJSONObject("data").getString("status"));
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("image/JPEG", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".png"));
        byte[] jpeg = image.toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG input was re-encoded, not copied
        // byte for byte.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);

        // Every write to row 2 throws, as a full disk would. The plugin reports this in
        // data.status instead of the saved image.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        answer = page.answer(page.call("Album", "saveAlbum", "{\"base64\":\"" + PNG + "\"}"));
        assertEquals("fail", answer.getJSONObject("data").getString("status"));

        // With neither base64 nor imgUrl, the call is rejected and the error message names both.
        answer = page.answer(page.call("Album", "saveAlbum", "{\"name\":\"a.jpeg\"}"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("base64 or imgUrl error", answer.getJSONObject("error").getString("message"));
    }
}
