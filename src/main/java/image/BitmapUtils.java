/*
 * Static helpers that turn paths, URLs and Base64 into bitmaps, shrink them for WeChat sharing
 * through compress, and write them back out as Base64 or a cached JPEG file.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Loading, scaling, compressing and encoding of the images the plugins send and share. */
public class BitmapUtils {

    public static Bitmap fromPath(String path) {
        // Returns null when the file can't be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /** Null when the image can't be fetched or decoded. */
    public static Bitmap fromUrl(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Plain Base64 or a data URL ("data:image/png;base64,..."). */
    public static Bitmap fromBase64(String data) {
        // Everything after the first comma is decoded; with no comma, indexOf gives -1, so the
        // whole string is used.
        byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Scales the longer side down to maxSide, then lowers the JPEG quality until the image fits in maxKb. */
    public static Bitmap compress(Bitmap bitmap, float maxSide, int maxKb) {
        // The scale never exceeds 1, so small images keep their size; a 3000 by 2000 image with
        // maxSide 150 gets 0.05 and becomes 150 by 100.
        float scale = Math.min(1f, maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Each side is at least 1 px, so extreme aspect ratios can't round to zero.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        int quality = 100;
        byte[] bytes = jpeg(scaled, quality);
        // Integer division counts only whole kilobytes, so 32.9 KB passes a 32 KB limit; quality
        // falls 100, 90 and so on, stopping at 10 even if the image is still too large.
        while (bytes.length / 1024 > maxKb && quality > 10) {
            quality -= 10;
            bytes = jpeg(scaled, quality);
        }
        // The result is decoded from the last JPEG, so it carries that quality loss; if decoding
        // fails, the scaled bitmap is returned instead.
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return result != null ? result : scaled;
    }

    /** A WeChat message thumbnail: at most 150 px and 32 KB. */
    public static Bitmap compressThumb(Bitmap bitmap) {
        return compress(bitmap, 150f, 32);
    }

    /** A mini program card's cover: at most 500 px and 128 KB. */
    public static Bitmap compressMiniProgramThumb(Bitmap bitmap) {
        return compress(bitmap, 500f, 128);
    }

    /** JPEG, Base64 without line breaks. */
    public static String toBase64(Bitmap bitmap) {
        return Base64.encodeToString(jpeg(bitmap, 100), Base64.NO_WRAP);
    }

    /** PNG, Base64 without line breaks. */
    public static String encodeBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Writes a JPEG into the app's cache folder; null when it can't be written. */
    public static File saveBitmapToFile(Context context, Bitmap bitmap, String fileName) {
        // Uses the external cache when available, else the internal cache; an existing file of
        // that name is overwritten.
        File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
