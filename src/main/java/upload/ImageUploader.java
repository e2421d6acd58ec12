package upload;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

/**
 * Turns captured JPEG bytes into the Base64 strings the page receives.
 */
public class ImageUploader {
    private static final ImageUploader INSTANCE = new ImageUploader();

    public static ImageUploader getInstance() {
        return INSTANCE;
    }

    public Observable<String> upload(byte[] bytes) {
        return Observable.fromCallable(() -> Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /** One string per image, in the order given. */
    public Observable<List> uploadImages(List<byte[]> images) {
        return Observable.fromCallable(() -> {
            List<String> result = new ArrayList<>();
            for (byte[] image : images) {
                result.add(Base64.encodeToString(image, Base64.NO_WRAP));
            }
            return result;
        });
    }
}
