package textzoom;

import android.content.Context;

/** The system font scale as a WebView text zoom in percent (a font scale of 1.15 gives 115). */
public class TextZoomUtils {

    public static int getSystemTextZoom(Context context) {
        return Math.round(context.getResources().getConfiguration().fontScale * 100);
    }
}
