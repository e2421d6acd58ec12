/*
 * One shared DownloadClient binds to DownloadService and forwards enqueue, query and cancel calls
 * to it. bindService must be called first. Until the connection callback sets the service
 * reference, and after a disconnect, enqueue returns 0, queryDownload returns an empty object and
 * cancelDownload does nothing.
 */
package cc.dormerex.lib_utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * 客户端对Service的操作入口全都在Client里面
 * */

public class DownloadClient {
    /**
     * The holder class loads on the first getInstance call, which creates the single instance
     * then.
     */
    private abstract static class InstanceHolder {
        public static DownloadClient INSTANCE = new DownloadClient();
    }

    public static DownloadClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DownloadService service = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) serviceBinder;
            service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    public Long enqueue(JSONObject params, DownloadService.DownloadListener listener) {
        if (service == null) return 0L;
        return service.enqueue(params, listener);
    }

    public void bindService(Context context) {
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later, so calls
        // made right after binding still find no service.
        context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public JSONObject queryDownload(Long downloadId) {
        if (service == null) return new JSONObject();
        return service.queryDownload(downloadId);
    }
    public void cancelDownload(long downloadId) {
        if (service == null) return;
        service.remove(downloadId);
    }
}
