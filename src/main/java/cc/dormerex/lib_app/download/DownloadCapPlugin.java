/*
 * Exposes Android downloading to the web layer as the Download plugin. download gathers the call
 * options into a JSONObject, hands it to DownloadClient's enqueue, and resolves with the request
 * id that enqueue returns. Progress and completion are pushed back as downloadProgress and
 * downloadComplete events, each tagged with that id. queryStatus and stopDownload take the same id
 * to read the status of a download or to cancel it.
 */
package cc.dormerex.lib_app.download;

import android.net.Uri;

import cc.dormerex.lib_utils.download.DownloadClient;
import cc.dormerex.lib_utils.download.DownloadService;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Download")
@Keep
public class DownloadCapPlugin extends Plugin {

    /**
     * These are the event names JS subscribes to; download checks them with hasListeners and sends
     * its notifications under them.
     */
    private static final String EVENT_DOWNLOAD_PROGRESS = "downloadProgress";
    private static final String EVENT_DOWNLOAD_COMPLETE = "downloadComplete";

    /**
     * download 下载
     */
    @PluginMethod
    @Keep
    public void download(PluginCall call) {
        try {
            String url = call.getString("url");
            // Either fileName or filename is accepted as the option key, and fileName wins when
            // both are given; if neither is present the value is null.
            String fileName = call.getString("fileName") != null ? call.getString("fileName") : call.getString("filename");
            Integer notificationVisibility = call.getInt("notificationVisibility");
            Boolean allowedOverRoaming = call.getBoolean("allowedOverRoaming");
            Boolean visibleInDownloadsUi = call.getBoolean("visibleInDownloadsUi");
            String title = call.getString("title");
            String description = call.getString("description");
            String mimeType = call.getString("mimeType");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);
            jsonObject.put("fileName", fileName);
            // With org.json, putting a null value drops the key, so omitted options are simply absent.
            jsonObject.put("notificationVisibility", notificationVisibility);
            jsonObject.put("allowedOverRoaming", allowedOverRoaming);
            jsonObject.put("visibleInDownloadsUi", visibleInDownloadsUi);
            jsonObject.put("title", title);
            jsonObject.put("description", description);
            jsonObject.put("mimeType", mimeType);

            DownloadService.DownloadListener downloadListener = null;
            // A listener is built only when JS has subscribed to downloadProgress or
            // downloadComplete; otherwise enqueue receives null.
            if (hasListeners(EVENT_DOWNLOAD_PROGRESS) || hasListeners(EVENT_DOWNLOAD_COMPLETE)) {
                downloadListener = new DownloadService.DownloadListener() {
                    @Override
                    public void onComplete(Long id, Uri uri) {
                        // Completion is reported only when a result Uri exists, so a null Uri
                        // sends no downloadComplete event.
                        if (uri != null) {
                            JSObject ret = new JSObject();
                            ret.put("id", id);
                            ret.putString("url", uri != null ? uri.toString() : "");
                            notifyListeners(EVENT_DOWNLOAD_COMPLETE, ret);
                        }
                    }

                    @Override
                    public void onProgress(float progress, Long id) {
                        JSObject ret = new JSObject();
                        // fraction is passed on as the service gives it, together with the request
                        // id so JS can tell concurrent downloads apart.
                        ret.put("fraction", progress);
                        ret.put("id", id);
                        notifyListeners(EVENT_DOWNLOAD_PROGRESS, ret);
                    }
                };
            }
            // The id returned here is the handle that queryStatus and stopDownload expect back in
            // their id option.
            Long requestID = DownloadClient.getInstance().enqueue(jsonObject, downloadListener);
            JSObject ret = new JSObject();
            ret.put("id", requestID);
            call.resolve(ret);
        } catch (JSONException e) {
        }
    }

    @PluginMethod
    @Keep
    public void queryStatus(PluginCall call) {
        Long id = call.getLong("id");
        if (id != null) {
            try {
                // The status object is turned into a string and parsed again into a JSObject; a
                // parse failure rejects the call with the exception message.
                call.resolve(new JSObject(DownloadClient.getInstance().queryDownload(id).toString()));
            } catch (JSONException e) {
                call.reject(e.getMessage());
            }
        } else {
            // Without an id option the call is rejected with no message.
            call.reject();
        }
    }

    /**
     * Declared with returnType none, so this method neither resolves nor rejects, and a missing id
     * does nothing.
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void stopDownload(PluginCall call) {
        Long id = call.getLong("id");
        if (id != null) {
            DownloadClient.getInstance().cancelDownload(id);
        }
    }

}
