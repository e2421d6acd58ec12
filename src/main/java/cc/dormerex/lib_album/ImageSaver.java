/*
 * Turns an image string into a Bitmap, writes it as JPEG into shared DCIM storage, and reports the
 * outcome through SaveCallback. saveImage names the file when no name is given, downloads https
 * sources or decodes everything else as base64, then passes the bitmap to saveBitmap. saveBitmap
 * uses a MediaStore insert on Android 10+, and on older versions a direct file write followed by a
 * gallery insert and a scan broadcast. Both paths write through writeJpeg and recycle the bitmap
 * afterwards (the legacy path only after a successful write).
 */
package cc.dormerex.lib_album;

import filetype.FileType;
import image.BitmapUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

public abstract class ImageSaver {

    public interface SaveCallback {
        void onSuccess();

        void onFail(String message);
    }


    public static void saveImage(Activity context, String dataOrUrl, String fileName, SaveCallback callback) {
        if (TextUtils.isEmpty(dataOrUrl)) {
            callback.onFail("image error");
            return;
        }

        if (TextUtils.isEmpty(fileName)) {
            FileType fileType = FileType.detect(dataOrUrl);
            // The generated name is IMG_, then the current time in milliseconds, a random number
            // from 0 to 99, and the extension FileType detects, e.g. IMG_<millis>_42.<ext>; two
            // saves in the same millisecond can still collide.
            fileName = String.format("IMG_%s_%s.%s", new Date().getTime(), new Random().nextInt(100), fileType.getExtension());
        }
        Bitmap bitmap;
        // Only the "https" prefix selects a download; any other string, including an http URL, is
        // decoded as base64.
        if (dataOrUrl.startsWith("https")) {
            bitmap = BitmapUtils.fromUrl(dataOrUrl);
        } else {
            bitmap = BitmapUtils.fromBase64(dataOrUrl);
        }

        saveBitmap(context, bitmap, fileName, callback);
    }


    public static void saveBitmap(Activity context, Bitmap bitmap, String fileName, SaveCallback callback) {
        boolean result = false;

        try {
            if (TextUtils.isEmpty(fileName)) {
                // This fallback name always ends in .jpeg, matching the JPEG encoding both paths
                // use.
                fileName = "IMG_" + new Date().getTime() + "_" + new Random().nextInt(100) + ".jpeg";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                result = saveToMediaStore(context, bitmap, fileName);
            } else {
                result = saveToLegacyStorage(context, bitmap, fileName);
            }

            if (result) {
                callback.onSuccess();
            } else {
                callback.onFail("save image error");
            }
        } catch (Exception e) {
            callback.onFail(e.getMessage());
        }

    }

    private static boolean saveToMediaStore(Activity context, Bitmap bitmap, String fileName) throws IOException {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // The MediaStore insert returns null on failure, which becomes a plain false rather than
        // an exception.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");

        ContentResolver resolver = context.getContentResolver();

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }

        OutputStream os = context.getContentResolver().openOutputStream(uri);
        if (os == null) {
            return false;
        }
        boolean saved = writeJpeg(bitmap, 100, os);
        bitmap.recycle();

        return saved;
    }

    private static boolean saveToLegacyStorage(Activity context, Bitmap bitmap, String fileName) throws IOException {
        String imgPath = "";
        String dirPath = "";
        String BRAND = Build.BRAND;
        if (BRAND.equals("xiaomi")) { // 小米手机
            dirPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

        } else if (BRAND.equalsIgnoreCase("Huawei")) {
            dirPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

        } else { // 其它手机
            dirPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        }
        imgPath = dirPath + fileName;

        File file = new File(imgPath);
        // The canonical-path check rejects names that leave dirPath: for example, "../x.jpeg"
        // resolves to DCIM's parent, does not start with the DCIM path plus separator, and so
        // returns false before anything is written.
        if (!isInsideFolder(new File(dirPath), file)) {
            return false;
        }
        if (file.exists())
            file.delete();

        FileOutputStream os = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);

        boolean saved = writeJpeg(bitmap, 90, os);
        if (saved) {
            bitmap.recycle();

            // 把文件插入到系统图库
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        }
        // 保存图片后发送广播通知更新数据库
        Uri uri = Uri.parse("file://" + imgPath);
        // The scan broadcast is sent whether or not the write succeeded.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        return saved;
    }

    /** Writes the bitmap as JPEG and closes the stream, also when the write throws; false if compress fails. */
    private static boolean writeJpeg(Bitmap bitmap, int quality, OutputStream os) throws IOException {
        try {
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.flush();
            return saved;
        } finally {
            os.close();
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

}
