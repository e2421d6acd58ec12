/*
 * Detects new screenshots by watching the media store. startListening registers observers on the
 * internal and external image collections. Each change queries the newest image by DATE_ADDED, and
 * handleImage filters it and, after a delay, passes it to the single registered callback. An image
 * qualifies when it was taken after listening began and within the last 10 seconds, fits the
 * screen in either orientation, and has a path containing a screenshot keyword. A bounded list of
 * reported paths stops one screenshot from being reported several times. init must provide a
 * context before startListening, and stopListening unregisters the observers and resets the time
 * window and history.
 */
package cc.dormerex.lib_app.screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ScreenShotManager {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static ScreenShotManager instance;
    private Context context;
    private ScreenShotCallback listener;
    private final String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
    /**
     * Each keyword is matched as a substring of the lowercased path.
     */
    private final String[] keywords = { "screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap", "截屏" };
    private final List recentPaths = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * delayed notifications run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays null until init runs; while it is null, isScreenshot skips the size check.
     */
    private Point screenSize;
    /**
     * Epoch milliseconds when listening began; images taken earlier are ignored. stopListening
     * resets it to 0.
     */
    private long startTime;
    private MediaObserver internalObserver;
    private MediaObserver externalObserver;

    public static ScreenShotManager getInstance() {
        if (instance == null) {
            synchronized (ScreenShotManager.class) {
                if (instance == null) {
                    instance = new ScreenShotManager();
                }
            }
        }

        return instance;
    }

    /**
     * Records the path and returns false the first time, and returns true for a path already
     * recorded. At 20 entries the oldest 5 are dropped before adding, so the list holds at most
     * 20, for example 20 becomes 15 and then 16.
     */
    private synchronized boolean isDuplicate(String path) {
        if (recentPaths.contains(path)) {
            return true;
        }

        if (recentPaths.size() >= 20) {
            recentPaths.subList(0, 5).clear();
        }

        recentPaths.add(path);
        return false;
    }

    private Point getScreenSize() {
        Point screenSize = null;
        try {
            // getRealSize measures the full display, including system bars, so the size covers a
            // full-screen capture.
            screenSize = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    private boolean isScreenshot(ScreenShotInfo info) {
        // Example: with startTime 1000, now 20000 and dateTaken 12000, the age is 8000 ms, which
        // is within 10000, so the check passes.
        if (info.getDateTaken() < startTime || System.currentTimeMillis() - info.getDateTaken() > 10000) {
            return false;
        }

        // Both orientations are accepted. On a 1080x2400 screen, a 2400x1080 image fails the first
        // test but passes the swapped one.
        if (screenSize != null && !((info.getWidth() <= screenSize.x && info.getHeight() <= screenSize.y) || (info.getHeight() <= screenSize.x && info.getWidth() <= screenSize.y))) {
            return false;
        }

        String path = info.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        path = path.toLowerCase();
        for (String keyword : keywords) {
            if (path.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the newest row of one collection as ScreenShotInfo, or null when there are no rows
     * or the query fails. The cursor is closed in every case.
     */
    private ScreenShotInfo queryLatestImage(Uri contentUri) {
        Cursor cursor = null;
        try {
            // API 26 and later take a limit through query arguments; older releases append "limit
            // 1" to the sort-order string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle args = new Bundle();
                args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_ADDED});
                args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                args.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = context.getContentResolver().query(contentUri, projection, args, null);
            } else {
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc limit 1";
                cursor = context.getContentResolver().query(contentUri, projection, null, null, sortOrder);
            }

            if (cursor != null && cursor.moveToFirst()) {
                int dataIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateTakenIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int widthIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
                int heightIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);

                String path = cursor.getString(dataIdx);
                long dateTaken = cursor.getLong(dateTakenIdx);
                int width = cursor.getInt(widthIdx);
                int height = cursor.getInt(heightIdx);
                return new ScreenShotInfo(path, dateTaken, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    private void handleImage(ScreenShotInfo info) {
        // isDuplicate runs last, so a path enters the history only if it passed the screenshot
        // filter and a listener exists.
        if (isScreenshot(info) && listener != null && !isDuplicate(info.getPath())) {
            // 延迟 500ms 后再通知回调
            handler.postDelayed(() -> notifyListener(info), 500);
        }
    }

    /**
     * Called on a content change.
     *
     * @param contentUri uri
     */
    private void onMediaChanged(Uri contentUri) {
        ScreenShotInfo info = queryLatestImage(contentUri);
        if (info == null) {
            return;
        }

        handleImage(info);
    }

    private void notifyListener(ScreenShotInfo info) {
        // The listener is read when the delayed task runs, not when it was posted.
        listener.onScreenShot(info);
    }

    /**
     * 初始化
     *
     * @param context context
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }

        this.context = context;
        // Later init calls update the context but keep the first measured size.
        if (screenSize == null) {
            screenSize = getScreenSize();
        }
    }

    /**
     * 设置截屏回调
     *
     * @param listener 截屏回调
     */
    public void setListener(ScreenShotCallback listener) {
        this.listener = listener;
    }

    /**
     * 开始监听
     */
    public synchronized void startListening() {
        // Clearing the history and resetting startTime means only images taken after this call can
        // be reported.
        recentPaths.clear();
        startTime = System.currentTimeMillis();
        Uri internal = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // With a null handler, onChange is not posted to a particular Looper. Calling this twice
        // without stopListening would overwrite these fields, and the plugin's flag prevents that.
        internalObserver = new MediaObserver(internal, null);
        externalObserver = new MediaObserver(external, null);
        // notifyForDescendants is true, so changes to individual image URIs under the collection
        // also fire the observer.
        context.getContentResolver().registerContentObserver(internal, true, internalObserver);
        context.getContentResolver().registerContentObserver(external, true, externalObserver);
    }

    /**
     * 停止监听
     */
    public synchronized void stopListening() {
        if (internalObserver!=null) {
            // An observer is unregistered and cleared only when a context exists. An unregister
            // failure is logged and the field is still cleared.
            if (context!=null) {
                try {
                    context.getContentResolver().unregisterContentObserver(internalObserver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                internalObserver = null;
            }
        }

        if (externalObserver!=null) {
            if (context!=null) {
                try {
                    context.getContentResolver().unregisterContentObserver(externalObserver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                externalObserver = null;
            }
        }

        startTime = 0L;
        recentPaths.clear();
    }

    /**
     * 自定义ContentObserver
     */
    private class MediaObserver extends ContentObserver {

        /**
         * The collection to query on change; the specific changed URI is ignored and the newest
         * row of this collection is read instead.
         */
        private Uri uri;

        public MediaObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            onMediaChanged(uri);
        }
    }

    /**
     * Immutable copy of the path, date taken (epoch milliseconds) and dimensions read from one
     * media store row.
     */
    public static class ScreenShotInfo {
        private final String path;
        private final long dateTaken;
        private final int width, height;

        public ScreenShotInfo(String path, long dateTaken, int width, int height) {
            this.path = path;
            this.dateTaken = dateTaken;
            this.width = width;
            this.height = height;
        }

        public String getPath() {
            return path;
        }

        public long getDateTaken() {
            return dateTaken;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * 截屏回调
     */
    public interface ScreenShotCallback {

        void onScreenShot(ScreenShotInfo info);
    }
}
