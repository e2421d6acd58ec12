/*
 * Reads and sets text zoom and day or night mode directly on the WebView passed to each call.
 */
package settings;

import android.app.Activity;

import com.tencent.smtt.sdk.WebView;

/** The WebView settings the WebSetting plugin reads and changes: text zoom and day/night mode. */
public class WebSettingHelper {

    /**
     * The activity is ignored and nothing is kept, so one instance serves any WebView.
     */
    public WebSettingHelper(Activity activity) {
    }

    public int getTextZoom(WebView webView) {
        return webView.getSettings().getTextZoom();
    }

    public void setTextZoom(WebView webView, int textZoom) {
        webView.getSettings().setTextZoom(textZoom);
    }

    public void setDayOrNight(WebView webView, boolean day) {
        webView.setDayOrNight(day);
    }
}
