/*
 * Wraps the system DownloadManager for bound clients. enqueue turns a JSON parameter object into a
 * download request and returns its id, queryDownload reads one download's row back as JSON, and
 * remove cancels it. An id enqueued with a listener is polled every 50 ms on a background thread,
 * and each result is posted to a handler on the service's looper, which reports the downloaded
 * fraction. A completion broadcast reports the end and drops the listener. The DownloadManager is
 * fetched in onBind, so enqueue, queryDownload and remove need a bind to have happened first.
 */
package cc.dormerex.lib_utils.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端对Service的操作入口全都在Client里面
 * */
public class DownloadService extends Service {
    private BroadcastReceiver completeReceiver;
    private DownloadManager downloadManager;
    /**
     * A single thread, so poll passes never overlap; it is shut down in onDestroy.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps download id to listener until completion or remove. An id without a listener is never
     * polled or notified. The poller thread reads it while the main thread adds and removes.
     */
    private final ConcurrentHashMap<Long, DownloadListener> listeners = new ConcurrentHashMap<>();
    /**
     * Bound to the looper of the thread that builds the service, which is the main thread for a
     * service, so listener progress calls run there instead of on the poll thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 carries one queryDownload result from the poll thread.
            if (msg.what == 1) {
                JSONObject obj = (JSONObject) msg.obj;
                // An empty query result carries no id, so -1 is looked up instead.
                Long id = obj.optLong("id", -1);
                // The listener may already be gone if completion or remove ran after the poll, and
                // then the message is dropped.
                DownloadListener listener = listeners.get(id);
                if (listener != null) {
                    double bytesDownloadedSoFar = obj.optDouble("bytesDownloadedSoFar", 0);
                    double totalSizeBytes = obj.optDouble("totalSizeBytes", 0);
                    // A total that is not positive (DownloadManager reports -1 while the size is
                    // unknown) skips the update. Otherwise 512 of 2048 bytes gives 0.25.
                    if (bytesDownloadedSoFar >= 0 && totalSizeBytes > 0) {
                        double progress = bytesDownloadedSoFar / totalSizeBytes;
                        listener.onProgress((float) progress, id);
                    }
                }
            }
        }
    };

    /**
     * Local binder necessary for client communication.
     */
    public class LocalBinder extends Binder {
        /**
         * Gets the service instance.
         *
         * @return the service instance
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
    /**
     * True once the scheduler has been started; enqueue checks it so only one poll task is
     * scheduled.
     */
    private boolean polling = false;

    private void registerCompleteReceiver() {
        completeReceiver = new CompleteReceiver();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and up the export flag is passed explicitly. The broadcast is sent
                // from outside this app, so the receiver has to be exported to get it.
                registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(completeReceiver, filter);
            }
        } catch (Exception ignore) {
            // A failed registration is only printed; completion is then never reported, though
            // polling still runs.
            ignore.printStackTrace();
        }
    }

     private void startPolling()  {
        this.polling = true;
        // Starts at once and repeats every 50 ms; each pass queries every id that has a listener.
        this.scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Set<Map.Entry<Long,DownloadListener>> entries = listeners.entrySet();
                for (Map.Entry<Long,DownloadListener> entry : entries) {
                    if (entry.getValue() != null) {
                        JSONObject obj = queryDownload(entry.getKey());
                        // Each result is handed to the handler rather than calling the listener
                        // from this thread.
                        handler.sendMessage(handler.obtainMessage(1, obj));
                    }
                }
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    private void stopPolling() {
        polling = false;
        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    private void unregisterCompleteReceiver() {
        try {
            if (completeReceiver != null) {
                // Nulled so a repeated call does nothing; any exception from unregistering is
                // swallowed.
                unregisterReceiver(completeReceiver);
                completeReceiver = null;
            }
        } catch (Exception ignore) {
        }
    }

    public interface DownloadListener {
        /**
         * 刷新进度的时候调用
         */
        void onProgress(float progress, Long downloadId);

        /**
         * 下载完成的时候调用
         */
        void onComplete(Long downloadId, Uri uri);
    }

    private class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Without a bound DownloadManager the file uri cannot be looked up, so the broadcast
            // is ignored.
            if (downloadManager == null) return;
            switch (intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {
                    // 下载完成
                    DownloadListener listener = listeners.get(downloadId);
                    // Downloads enqueued without a listener, or already removed, are ignored.
                    if (listener != null) {
                        Uri destinationUri = downloadManager.getUriForDownloadedFile(downloadId);
                        // Reports full progress before completion, so the listener ends at 1 even
                        // if the last poll showed less; a failed download has no uri and gets none.
                        if (destinationUri != null) listener.onProgress(1f, downloadId);
                        listener.onComplete(downloadId, destinationUri);
                        // Removal stops further polling of this id.
                        listeners.remove(downloadId);
                    }
                    break;
                }
            }
        }
    }

    public Long enqueue(JSONObject params, DownloadListener listener) {
        try {
            // getString throws when url is absent, and the catch turns that into a 0 result.
            String url = params.getString("url");
            // A missing fileName gives an empty string, which title and description then also
            // default to.
            String filename = params.optString("fileName");
            int visibility = params.optInt("notificationVisibility", DownloadManager.Request.VISIBILITY_VISIBLE);
            boolean allowedOverRoaming = params.optBoolean("allowedOverRoaming", false);
            boolean visibleInDownloadsUi = params.optBoolean("visibleInDownloadsUi", true);
            String title = params.optString("title", filename);
            String description = params.optString("description", filename);
            String mimeType = params.optString("mimeType", "application/octet-stream");
            // 0 marks failure to the caller, both here and in the catch below.
            if (TextUtils.isEmpty(url)) return 0L;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // 指定允许下载的网络类型：移动网络和WIFI
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
            // 指定下载文件的 MIME 类型
            request.setMimeType(mimeType);
            // 指定下载过程中和下载完成后通知栏是否显示，VISIBILITY_VISIBLE 显示，VISIBILITY_VISIBLE_NOTIFY_COMPLETED 完成后显示，VISIBILITY_HIDDEN 隐藏，
            request.setNotificationVisibility(visibility);
            // 指定在通知栏显示的标题
            request.setTitle(title);
            // 指定在通知栏显示的文字内容
            request.setDescription(description);
            // 指定是否允许在漫游网络下载
            request.setAllowedOverRoaming(allowedOverRoaming);
            // 指定是否在系统下载应用中显示
            request.setVisibleInDownloadsUi(visibleInDownloadsUi);
            // 允许媒体扫描器扫描下载的文件
            request.allowScanningByMediaScanner();
            // 设置下载文件保存的路径和文件名
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            // 将下载请求加入下载队列，加入下载队列后会给该任务返回一个long型的id，通过该id可以查询或取消任务
            Long downloadId = downloadManager.enqueue(request);
            if (listener != null) {
                listeners.put(downloadId, listener);
            }
            // The receiver and the poll task are set up lazily on the first enqueue and reused for
            // later ones.
            if (completeReceiver == null) {
                registerCompleteReceiver();
            }
            if (!polling) {
                startPolling();
            }
            // 返回文件的id
            return downloadId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    public JSONObject queryDownload(long downloadId) {
        JSONObject obj = new JSONObject();
        try {
            // If DownloadManager has no row for the id, the returned object stays empty, without
            // even the id.
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            // 要查询的内容,setFilterById等方法设置查询的条件
            Cursor cursor = downloadManager.query(query);
            // 查询到后返回一个Cursor
            if (cursor != null && cursor.moveToFirst()) {
                // 检索出存储在光标开始位置的数据
                obj.put("id", downloadId);
                obj.put("title", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                obj.put("description", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
                obj.put("mimeType", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                obj.put("localUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                obj.put("mediaProviderUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI)));
                obj.put("uri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
                obj.put("lastModifiedTimestamp", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
                obj.put("status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                obj.put("reason", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                // These two sizes feed the progress fraction computed in the handler.
                obj.put("bytesDownloadedSoFar", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                obj.put("totalSizeBytes", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
            }
            // Closed after reading, whether or not a row was found.
            if (cursor != null) cursor.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void remove(Long downloadId) {
        // Cancels the download and deletes its file through DownloadManager, then drops the
        // listener so no further progress or completion is reported.
        downloadManager.remove(downloadId);
        listeners.remove(downloadId);
    }

    private LocalBinder binder;


    @Override
    public IBinder onBind(Intent intent) {
        // Fetched here rather than in onCreate, so it exists only after the first bind.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so the binder is ready when it is returned.
        binder = new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending progress messages are dropped first, so none reach a listener after the service
        // is gone.
        handler.removeCallbacksAndMessages(null);
        stopPolling();
        unregisterCompleteReceiver();
    }
}
