/*
 * Runs label print jobs. printJob validates a batch of goods images and the paper spec, registers
 * a task and hands it to a single worker thread, which prints the images one by one through the
 * SDK. Callers poll getTask for a JSON snapshot of progress and may ask for cancellation with
 * cancelPrint. Only one task runs at a time, tracked by currentTaskId, and finished tasks stay in
 * the map so their final status remains readable. This object's monitor guards all task state; the
 * worker releases it around slow SDK work and re-checks currentTaskId every round, so clearing
 * that id stops it.
 */
package app.label.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class PrintTaskManager implements PrinterService {
    private final CpclPrinterSdk sdk;
    private final PrinterDriver connection;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Insertion-ordered; no code here removes entries.
     */
    private final Map<String, PrintTask> tasks = new LinkedHashMap<>();
    /**
     * Non-null only while a task is active; the worker stops once this no longer matches its id.
     */
    private String currentTaskId;
    private boolean released;

    PrintTaskManager(CpclPrinterSdk sdk, PrinterDriver connection) {
        this.sdk = sdk;
        this.connection = connection;
    }

    @Override
    public JsonObject printJob(JsonArray goods, JsonObject paper) throws PrinterException {
        String boundDeviceName;
        // The status check holds the lock but parsing does not, so a large payload does not block
        // getTask or cancelPrint.
        synchronized (this) {
            checkCanStart();
            JsonObject status = connection.getStatus();
            boundDeviceName = getStringField(status, "deviceName");
            if (!"CONNECTED".equals(getStringField(status, "status")) || boundDeviceName == null) {
                throw new PrinterException("PRINTER_DISCONNECTED", "汉印打印机未连接");
            }
        }
        PaperSpec spec = PaperSpec.parse(paper);
        List<GoodsItem> items = parseGoods(goods);
        PrintTask task;
        // Re-checked after parsing, because another job may have started or the printer may have
        // dropped while the lock was free; isBoundTo also confirms the same device is still
        // connected.
        synchronized (this) {
            checkCanStart();
            if (!connection.isBoundTo(boundDeviceName)) {
                throw new PrinterException("PRINTER_DISCONNECTED", "汉印打印机未连接");
            }
            String taskId = UUID.randomUUID().toString();
            task = new PrintTask(taskId, boundDeviceName, items);
            tasks.put(taskId, task);
            // This makes hasActiveTask() true and lets taskById find the task. The worker stops as soon
            // as this id changes.
            currentTaskId = taskId;
        }
        try {
            executor.execute(() -> runTask(task, spec));
        } catch (RejectedExecutionException e) {
            // The executor refuses work only after release has shut it down; the task is marked
            // failed before the caller gets the error.
            failTask(task.taskId, "PRINT_FAILED");
            throw new PrinterException("PRINT_FAILED", "汉印打印任务启动失败");
        }
        JsonObject result = new JsonObject();
        result.addProperty("taskId", task.taskId);
        return result;
    }

    @Override
    public synchronized JsonObject getTask(String taskId) {
        PrintTask task = tasks.get(taskId);
        // Returns a deep copy, so callers cannot change the live status and each result is a
        // consistent snapshot; an unknown id gives null.
        return task == null ? null : copyJson(task.status);
    }

    @Override
    public synchronized JsonObject cancelPrint(String taskId) throws PrinterException {
        PrintTask task = tasks.get(taskId);
        if (task == null) throw new PrinterException("TASK_NOT_FOUND", "未找到汉印打印任务");
        // Only a printing task can be cancelled, and any other state is returned unchanged. The
        // worker acts on the flag before the next item or after the current one, so an item
        // already sent still prints and is counted.
        if ("PRINTING".equals(statusOf(task))) {
            task.cancelRequested = true;
            task.status.addProperty("status", "CANCELLING");
        }
        return copyJson(task.status);
    }

    @Override
    public synchronized boolean hasActiveTask() {
        return currentTaskId != null;
    }

    @Override
    public synchronized void release() {
        if (released) return;
        released = true;
        // With currentTaskId cleared, taskById returns null, so the worker returns at its next
        // check without writing a final status.
        PrintTask task = currentTask();
        if (task != null) task.cancelRequested = true;
        currentTaskId = null;
        executor.shutdownNow();
    }

    private void runTask(PrintTask task, PaperSpec spec) {
        runPrintLoop(task.taskId, spec);
    }

    private void runPrintLoop(String taskId, PaperSpec spec) {
        while (true) {
            PrintTask task;
            int index;
            GoodsItem item;
            // Reads the task and the next item under the lock. The printer check, decode and print
            // below run without it, so status reads and cancels are not held up.
            synchronized (this) {
                task = taskById(taskId);
                if (task == null) return;
                if (task.cancelRequested) {
                    cancelTask(task);
                    return;
                }
                index = task.currentIndex;
                if (index >= task.items.size()) {
                    completeTask(task);
                    return;
                }
                item = task.items.get(index);
            }
            // Checked before every item, so a drop between labels fails the task and names the
            // item about to print.
            if (!connection.isBoundTo(task.deviceName)) {
                failTask(taskId, "PRINTER_DISCONNECTED");
                return;
            }
            Bitmap bitmap = decodeBitmap(item.imageBase64, spec);
            if (bitmap == null) {
                failTask(taskId, "INVALID_PRINT_IMAGE");
                return;
            }
            int result;
            try {
                result = sdk.printBitmap(bitmap, spec);
            } finally {
                bitmap.recycle();
                item.imageBase64 = null;
            }
            if (result <= 0) {
                String errorCode;
                // A lost connection takes precedence over the SDK's own code; of the other codes,
                // only -3 gets its own error.
                if (!connection.isBoundTo(task.deviceName)) {
                    errorCode = "PRINTER_DISCONNECTED";
                } else if (result == -3) {
                    errorCode = "PRINT_IMAGE_TOO_LARGE";
                } else {
                    errorCode = "PRINT_FAILED";
                }
                failTask(taskId, errorCode);
                return;
            }
            // Counters advance only after a successful print. With three items, after item 0 the
            // status shows successCount 1, remainingCount 2, currentIndex 1 and the name of item
            // 1. After item 2 the task completes without moving currentIndex further.
            synchronized (this) {
                PrintTask current = taskById(taskId);
                if (current == null) return;
                current.currentIndex = index + 1;
                current.status.addProperty("successCount", current.currentIndex);
                current.status.addProperty("remainingCount", current.items.size() - current.currentIndex);
                // A cancel requested during the print takes effect here, after the finished item
                // has been counted.
                if (current.cancelRequested) {
                    cancelTask(current);
                    return;
                }
                if (current.currentIndex >= current.items.size()) {
                    completeTask(current);
                    return;
                }
                current.status.addProperty("currentIndex", current.currentIndex);
                current.status.addProperty("currentGoodsName", current.items.get(current.currentIndex).goodsName);
            }
        }
    }

    private static String statusOf(PrintTask task) {
        return task.status.get("status").getAsString();
    }

    private synchronized PrintTask taskById(String taskId) {
        // Returns a task only while it is the current one, which is what stops a stale worker.
        return taskId != null && taskId.equals(currentTaskId) ? tasks.get(taskId) : null;
    }

    private synchronized PrintTask currentTask() {
        String taskId = currentTaskId;
        return taskId == null ? null : tasks.get(taskId);
    }

    /**
     * Synchronized because the worker calls it without the lock. successCount is the index of the
     * failed item: with two of five printed, item 2 is named and remainingCount is 3.
     */
    private synchronized void failTask(String taskId, String errorCode) {
        PrintTask task = taskById(taskId);
        if (task == null) return;
        int successCount = task.status.get("successCount").getAsInt();
        task.status.addProperty("status", "FAILED");
        task.status.addProperty("errorCode", errorCode);
        task.status.addProperty("remainingCount", task.items.size() - successCount);
        task.status.addProperty("failedGoodsName", task.items.get(successCount).goodsName);
        task.status.add("currentGoodsName", JsonNull.INSTANCE);
        clearItemBitmaps(task);
        currentTaskId = null;
    }

    /**
     * Not synchronized, so callers must already hold the monitor, as must callers of completeTask;
     * failedGoodsName stays null on cancel.
     */
    private void cancelTask(PrintTask task) {
        int successCount = task.status.get("successCount").getAsInt();
        task.status.addProperty("status", "CANCELLED");
        task.status.addProperty("remainingCount", task.items.size() - successCount);
        task.status.add("currentGoodsName", JsonNull.INSTANCE);
        clearItemBitmaps(task);
        currentTaskId = null;
    }

    private void completeTask(PrintTask task) {
        task.status.addProperty("status", "COMPLETED");
        task.status.add("currentGoodsName", JsonNull.INSTANCE);
        task.status.add("failedGoodsName", JsonNull.INSTANCE);
        clearItemBitmaps(task);
        currentTaskId = null;
    }

    private static Bitmap decodeBitmap(String dataUrl, PaperSpec spec) {
        String prefix = "data:image/png;base64,";
        if (dataUrl == null || !dataUrl.startsWith(prefix)) return null;
        try {
            byte[] bytes = Base64.decode(dataUrl.substring(prefix.length()), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only pass reads the PNG size without allocating pixels, so an image of the
            // wrong size is rejected cheaply. The size must match the paper dots exactly, e.g.
            // 320×240 for 40×30 mm paper.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth != spec.widthDots || bounds.outHeight != spec.heightDots) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Checked again because the full decode can still return null for corrupt data.
            if (decoded == null || decoded.getWidth() != spec.widthDots || decoded.getHeight() != spec.heightDots) {
                if (decoded != null) decoded.recycle();
                return null;
            }
            return decoded;
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            SentryLogcatAdapter.e("HprtLabelPrintTask", "解析汉印打印位图失败", e);
            return null;
        }
    }

    private synchronized void checkCanStart() throws PrinterException {
        if (released) throw new PrinterException("SDK_INIT_FAILED", "汉印打印模块已释放");
        if (currentTaskId != null) throw new PrinterException("TASK_BUSY", "已有汉印打印任务正在执行");
    }

    private static List<GoodsItem> parseGoods(JsonArray array) throws PrinterException {
        if (array == null || array.size() == 0 || array.size() > 100) {
            throw new PrinterException("INVALID_PARAMS", "汉印打印任务不能为空");
        }
        List<GoodsItem> items = new ArrayList<>();
        int totalBase64Length = 0;
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) throw invalid();
            JsonObject item = element.getAsJsonObject();
            String goodsName = getStringField(item, "goodsName");
            String imageBase64 = getStringField(item, "imageBase64");
            if (goodsName != null) goodsName = goodsName.trim();
            // Each item needs a non-blank name, a count equal to 1, and a PNG data URL of at most
            // 4,000,000 characters.
            if (goodsName == null || goodsName.isEmpty()
                    || !isIntegerField(item.get("count"), 1)
                    || imageBase64 == null
                    || !imageBase64.startsWith("data:image/png;base64,")
                    || imageBase64.length() > 4_000_000) {
                throw invalid();
            }
            totalBase64Length += imageBase64.length();
            // Caps the batch at 20,000,000 characters in total; for example, six items of
            // 3,500,000 fail on the sixth. With at most 100 items of 4,000,000 each, the int sum
            // cannot overflow.
            if (totalBase64Length > 20_000_000) throw invalid();
            items.add(new GoodsItem(goodsName, imageBase64));
        }
        return items;
    }

    private static boolean isIntegerField(JsonElement element, int expected) {
        // 1 and 1.0 pass; "1", 1.5 and 2 fail.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                && Double.isFinite(element.getAsDouble())
                && Math.floor(element.getAsDouble()) == element.getAsDouble()
                && element.getAsInt() == expected;
    }

    private static String getStringField(JsonObject object, String key) {
        // Gives null for a missing key, JSON null, objects, arrays, numbers and booleans.
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                && object.get(key).isJsonPrimitive() && object.getAsJsonPrimitive(key).isString()
                ? object.get(key).getAsString() : null;
    }

    private static JsonObject copyJson(JsonObject source) {
        return JsonParser.parseString(source.toString()).getAsJsonObject();
    }

    private static PrinterException invalid() {
        return new PrinterException("INVALID_PARAMS", "汉印打印任务格式错误");
    }

    private static void clearItemBitmaps(PrintTask task) {
        // Drops the image data so finished tasks kept in the map do not retain it.
        for (GoodsItem item : task.items) item.imageBase64 = null;
    }

    private static final class PrintTask {
        final String taskId;
        final String deviceName;
        final List<GoodsItem> items;
        /**
         * The live status reported to callers; it is read and changed only under the manager's
         * monitor.
         */
        final JsonObject status = new JsonObject();
        int currentIndex;
        /**
         * Set by cancelPrint and release; the worker reads it under the lock.
         */
        boolean cancelRequested;

        PrintTask(String taskId, String deviceName, List<GoodsItem> items) {
            this.taskId = taskId;
            this.deviceName = deviceName;
            this.items = items;
            status.addProperty("taskId", taskId);
            status.addProperty("status", "PRINTING");
            status.addProperty("total", items.size());
            status.addProperty("currentIndex", 0);
            // Requires a non-empty item list, which parseGoods guarantees.
            status.addProperty("currentGoodsName", items.get(0).goodsName);
            status.addProperty("successCount", 0);
            status.add("failedGoodsName", JsonNull.INSTANCE);
            status.addProperty("remainingCount", items.size());
        }
    }

    private static final class GoodsItem {
        final String goodsName;
        /**
         * Not final, so it can be cleared once the image has printed or the task ends.
         */
        String imageBase64;

        GoodsItem(String goodsName, String imageBase64) {
            this.goodsName = goodsName;
            this.imageBase64 = imageBase64;
        }
    }
}
