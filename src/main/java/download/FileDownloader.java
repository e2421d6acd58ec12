/*
 * Streams a URL into a file in the temp directory and returns that file, deleting any partial file
 * when opening, reading or writing fails.
 */
package download;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Fetches a file into the app's cache folder (java.io.tmpdir on Android), for sharing. */
public class FileDownloader {

    /** Saved under fileName, or the URL's last path segment when it is empty; null when it fails. */
    public static File download(String fileUrl, String fileName) {
        if (TextUtils.isEmpty(fileName)) fileName = Uri.parse(fileUrl).getLastPathSegment();
        // An existing file of the same name is overwritten.
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        try (InputStream in = new URL(fileUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read signals the end with -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return file;
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }
}
