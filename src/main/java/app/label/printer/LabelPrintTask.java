/*
 * Runs a batch label print job on a printer SDK: printJob validates the paper settings and up to
 * 100 items, pre-renders each label and its settings string, registers a single active task and
 * starts the SDK job with a callback. The SDK then drives the task through that callback:
 * buffer-free events push the next labels, progress events advance the counters, and errors or
 * status changes feed the cancel path. All task state sits in a per-task JSON status guarded by
 * this object's lock, and each timer carries a sequence number so that a stale one does nothing.
 * SDK cancel and end calls run on one worker thread and timeouts on another, and release shuts
 * both down.
 */
package app.label.printer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 价签打印任务管理，负责分批下发与状态流转。
 */
final class LabelPrintTask implements PrinterService {
    /**
     * Exactly these eight keys must appear in the paper settings; validatePaperSettings rejects a
     * settings object with any other key or a different key count.
     */
    private static final Set SUPPORTED_KEYS = new HashSet<>(Arrays.asList(
            "widthMm", "heightMm", "canvasWidthMm", "canvasHeightMm",
            "rotate", "dotsPerMm", "density", "paperStyle"));

    /**
     * Per-job state. The status object is the view that getTask and cancelPrint hand out as
     * copies; the other fields drive batching and tell live timers from stale ones.
     */
    private static final class PrintTask {
        final String taskId;
        final String deviceName;
        final List goodsList;
        final List labels;
        final List printSettings;
        final JsonObject status = new JsonObject();

        /**
         * Index of the next item whose label has not yet been committed to the printer;
         * sendNextBatch advances it.
         */
        int nextIndex;
        /**
         * Set once the printer has asked for data; onPrintTimeout then leaves the task alone.
         */
        boolean sending;
        /**
         * True when a failure started the cancel, false when cancelPrint did; only a false value
         * lets a ready status change end in CANCELLED.
         */
        boolean cancelRequested;
        /**
         * Error code recorded by markCancelling and reported by finishInternal; it stays null for
         * a cancel started by cancelPrint.
         */
        String cancelReason;
        /**
         * Sequence stamps drawn from taskSequence: a timer armed with one value acts only while
         * the task still holds that value.
         */
        long printSeq;
        long confirmSeq;
        long cancelSeq;

        PrintTask(String taskId, String deviceName, List goodsList, List labels, List printSettings) {
            this.taskId = taskId;
            this.deviceName = deviceName;
            this.goodsList = goodsList;
            this.labels = labels;
            this.printSettings = printSettings;
            status.addProperty("taskId", taskId);
            status.addProperty("status", "PRINTING");
            status.addProperty("total", goodsList.size());
            status.addProperty("currentIndex", 0);
            // goodsList must be non-empty here; printJob rejects an empty item list before
            // building a task.
            status.addProperty("currentGoodsName", ((JsonObject) goodsList.get(0)).get("goodsName").getAsString());
            status.addProperty("successCount", 0);
            status.add("failedGoodsName", JsonNull.INSTANCE);
            status.addProperty("remainingCount", goodsList.size());
        }
    }

    private final LabelPrinterSdk printer;
    private final LabelCommandRenderer renderer;
    private final PrinterConnection connection;
    /**
     * Runs the print, confirm and cancel timeouts.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs SDK cancelJob and endPrintJob calls one at a time, in posting order, off the caller's
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every task created stays here after it ends, so getTask and cancelPrint can still report a
     * finished task; only activeTaskId marks the one in progress.
     */
    private final Map tasks = new LinkedHashMap();

    /**
     * Id of the task in progress, or null. findTask returns nothing for any other id, so clearing
     * this makes every later callback and timer for that task a no-op.
     */
    private String activeTaskId;
    private boolean released;
    /**
     * Shared counter for all sequence stamps; it only increments, so a newer stamp never equals an
     * older one.
     */
    private long taskSequence;
    LabelPrintTask(LabelPrinterSdk printer, LabelCommandRenderer renderer, PrinterConnection connection) {
        this.printer = printer;
        this.renderer = renderer;
        this.connection = connection;
    }

    @Override
    public synchronized JsonObject getTask(String taskId) {
        PrintTask task = (PrintTask) tasks.get(taskId);
        // Returns a copy, so callers cannot change the stored status; null for an unknown id.
        return task == null ? null : cloneStatus(task.status);
    }

    @Override
    public JsonObject cancelPrint(String taskId) throws PrinterException {
        long cancelSeq;
        synchronized (this) {
            PrintTask task = (PrintTask) tasks.get(taskId);
            if (task == null) {
                throw new PrinterException("TASK_NOT_FOUND", "未找到价签打印任务");
            }
            String status = task.status.get("status").getAsString();
            if (!"PRINTING".equals(status)) {
                return cloneStatus(task.status);
            }
            task.status.addProperty("status", "CANCELLING");
            // False marks a user cancel, so a ready status change from the driver can end it as
            // CANCELLED rather than FAILED.
            task.cancelRequested = false;
            // A fresh stamp makes any earlier cancel timer for this task stale.
            cancelSeq = ++taskSequence;
            task.cancelSeq = cancelSeq;
        }
        // Called outside the lock; it only posts work and schedules a timer.
        abortPrint(taskId, cancelSeq);
        synchronized (this) {
            return cloneStatus(((PrintTask) tasks.get(taskId)).status);
        }
    }

    @Override
    public synchronized boolean hasActiveTask() {
        return activeTaskId != null;
    }

    @Override
    public JsonObject printJob(JsonArray items, JsonObject settings) throws PrinterException {
        String deviceName;
        synchronized (this) {
            if (released) {
                throw new PrinterException("SDK_INIT_FAILED", "价签打印模块已释放");
            }
            if (activeTaskId != null) {
                throw new PrinterException("TASK_BUSY", "已有价签打印任务正在执行");
            }
            // Status must report CONNECTED with a string deviceName; that name is later checked
            // with isBoundTo and stored on the task.
            JsonObject status = connection.getStatus();
            if (!"CONNECTED".equals(getStringField(status, "status")) || getStringField(status, "deviceName") == null) {
                throw new PrinterException("PRINTER_DISCONNECTED", "价签打印机未连接");
            }
            deviceName = getStringField(status, "deviceName");
        }

        // Runs before the item checks, so a null or bad settings object fails first even when the
        // items are also bad.
        validatePaperSettings(settings);
        List goodsList = new ArrayList();
        List renderedList = new ArrayList();
        List settingsList = new ArrayList();

        // Between 1 and 100 items; 0 or 101 gives INVALID_PARAMS.
        if (items == null || items.size() == 0 || items.size() > 100) {
            throw new PrinterException("INVALID_PARAMS", "打印任务不能为空");
        }
        for (JsonElement itemElement : items) {
            if (itemElement == null || !itemElement.isJsonObject()) {
                throw new PrinterException("INVALID_PARAMS", "打印任务格式错误");
            }
            JsonObject item = itemElement.getAsJsonObject();
            String goodsName = getStringField(item, "goodsName");
            // Names are trimmed, so a blank or whitespace-only name is rejected below.
            if (goodsName != null) {
                goodsName = goodsName.trim();
            }
            if (goodsName == null || goodsName.isEmpty()) {
                throw new PrinterException("INVALID_PARAMS", "打印任务格式错误");
            }
            // count must be the whole number 1 (1.0 passes, 2 or 1.5 fail) and commands a
            // non-empty array of at most 100 entries.
            if (!isIntegerEquals(item.get("count"), 1) || !item.has("commands") || !item.get("commands").isJsonArray()
                    || item.getAsJsonArray("commands").size() == 0 || item.getAsJsonArray("commands").size() > 100) {
                throw new PrinterException("INVALID_PARAMS", "打印任务格式错误");
            }

            // A trimmed name, count 1 and a deep copy of commands are kept, so later changes to
            // the caller's items do not reach the task.
            JsonObject stored = new JsonObject();
            stored.addProperty("goodsName", goodsName);
            stored.addProperty("count", 1);
            stored.add("commands", cloneJson(item.get("commands")));
            goodsList.add(stored);
            // renderedList becomes the task's labels and settingsList its printSettings;
            // sendNextBatch reads both by the same index.
            renderedList.add(renderer.renderLabel(item.getAsJsonArray("commands"), settings));
            settingsList.add(buildPrintSettings(settings));
        }

        PrintTask task;
        synchronized (this) {
            if (released) {
                throw new PrinterException("SDK_INIT_FAILED", "价签打印模块已释放");
            }
            if (activeTaskId != null) {
                throw new PrinterException("TASK_BUSY", "已有价签打印任务正在执行");
            }
            // The device seen at the first check must still be the bound one.
            if (!connection.isBoundTo(deviceName)) {
                throw new PrinterException("PRINTER_DISCONNECTED", "价签打印机未连接");
            }
            String taskId = UUID.randomUUID().toString();
            task = new PrintTask(taskId, deviceName, goodsList, renderedList, settingsList);
            tasks.put(taskId, task);
            activeTaskId = taskId;
            task.printSeq = ++taskSequence;
        }

        try {
            // The SDK is told the item count, then started with density and paperStyle already
            // checked to be whole numbers in range; the 8-second start timeout is armed only after
            // start returns.
            printer.setTotalPrintQuantity(task.goodsList.size());
            printer.startPrintJob(settings.get("density").getAsInt(), settings.get("paperStyle").getAsInt(), 1, new PrintCallbackImpl(task.taskId));
            schedulePrintTimeout(task.taskId, task.printSeq);
        } catch (RuntimeException e) {
            // A failed start marks the task FAILED and frees the active slot at once, without any
            // SDK cancel, so a new job can start.
            failTaskNow(task.taskId, "PRINT_FAILED");
            throw new PrinterException("PRINT_FAILED", "价签打印任务启动失败");
        }

        JsonObject result = new JsonObject();
        result.addProperty("taskId", task.taskId);
        return result;
    }

    @Override
    public void release() {
        boolean cancel;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            cancel = activeTaskId != null;
            activeTaskId = null;
        }
        if (cancel) {
            // Posted before executor.shutdown, which still runs already queued work, so the SDK
            // cancel and end calls happen; after shutdown the post would be rejected.
            postToExecutor(new Runnable() {
                @Override
                public void run() {
                    cancelAndFinish();
                }
            });
        }
        // shutdownNow drops timers not yet run, so no timeout fires after release.
        scheduler.shutdownNow();
        executor.shutdown();
    }

    /**
     * Starts both ends of a cancel: the worker asks the SDK to cancel, and a 5-second timer forces
     * the end if the driver never reports back. Both carry cancelSeq, so whichever reaches
     * finishInternal first wins and the other finds the status changed.
     */
    private void abortPrint(final String taskId, final long cancelSeq) {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                cancelJobOrFinish(taskId, cancelSeq);
            }
        });
        schedule(new Runnable() {
            @Override
            public void run() {
                finishTask(taskId, cancelSeq);
            }
        }, 5);
    }

    /**
     * Armed once per task, right after startPrintJob returns.
     */
    private void schedulePrintTimeout(final String taskId, final long printSeq) {
        schedule(new Runnable() {
            @Override
            public void run() {
                onPrintTimeout(taskId, printSeq);
            }
        }, 8);
    }

    /**
     * Armed after each committed batch and each partial progress event; each newer confirmSeq
     * makes the older timers stale, so the 30 seconds run from the latest of these.
     */
    private void scheduleConfirm(final String taskId, final long confirmSeq) {
        schedule(new Runnable() {
            @Override
            public void run() {
                onConfirmTimeout(taskId, confirmSeq);
            }
        }, 30);
    }

    private void schedule(Runnable command, long seconds) {
        try {
            scheduler.schedule(command, seconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Module already released.
        }
    }

    private void postToExecutor(Runnable command) {
        try {
            executor.execute(command);
        } catch (RejectedExecutionException e) {
            // Module already released.
        }
    }

    /**
     * Failures are logged and swallowed, so ending a job never throws into the worker thread.
     */
    private void finishPrintJob() {
        try {
            printer.endPrintJob();
        } catch (RuntimeException e) {
            SentryLogcatAdapter.w("LabelPrintTask", "结束价签打印任务失败", e);
        }
    }

    /**
     * Used by release: cancel and end are tried independently, so a failed cancel still leads to
     * endPrintJob.
     */
    private void cancelAndFinish() {
        try {
            printer.cancelJob();
        } catch (RuntimeException e) {
            SentryLogcatAdapter.w("LabelPrintTask", "释放时取消价签打印任务失败", e);
        }
        try {
            printer.endPrintJob();
        } catch (RuntimeException e) {
            SentryLogcatAdapter.w("LabelPrintTask", "释放时结束价签打印任务失败", e);
        }
    }

    /**
     * A true result means the SDK accepted the cancel, and the end is left to onStatusChanged or
     * the 5-second timer. False or an exception ends the task now as FAILED.
     */
    private void cancelJobOrFinish(String taskId, long cancelSeq) {
        boolean cancelled;
        try {
            cancelled = printer.cancelJob();
        } catch (RuntimeException e) {
            cancelled = false;
        }
        if (!cancelled) {
            finishInternal(taskId, cancelSeq, false);
        }
    }

    /**
     * Timer end of a cancel: passes cancelledByDriver false, so a task still CANCELLING after 5
     * seconds ends FAILED, with cancelReason or PRINT_FAILED.
     */
    private void finishTask(String taskId, long cancelSeq) {
        finishInternal(taskId, cancelSeq, false);
    }

    /**
     * Applies a report only when it raises successCount, so repeated or out-of-order reports are
     * ignored. Example with 5 items: successCount 3 sets successCount 3, remainingCount 2,
     * currentIndex 3 and currentGoodsName to the fourth item, and rearms the confirm timeout;
     * successCount 7 is capped to 5 and completes the task.
     */
    private void onPrintProgress(String taskId, int successCount, int total) {
        if (successCount < 1 || total < 1) {
            return;
        }
        boolean finish = false;
        long confirmSeq = 0;
        synchronized (this) {
            PrintTask task = findTask(taskId);
            if (task == null) {
                return;
            }
            String status = getStatus(task);
            // Progress still counts while cancelling, so the final counts reflect what printed.
            if (!"PRINTING".equals(status) && !"CANCELLING".equals(status)) {
                return;
            }
            int success = Math.min(task.goodsList.size(), successCount);
            if (success <= task.status.get("successCount").getAsInt()) {
                return;
            }
            task.status.addProperty("successCount", success);
            task.status.addProperty("remainingCount", task.goodsList.size() - success);
            if (success < task.goodsList.size()) {
                task.status.addProperty("currentIndex", success);
                task.status.addProperty("currentGoodsName", ((JsonObject) task.goodsList.get(success)).get("goodsName").getAsString());
                confirmSeq = ++taskSequence;
                task.confirmSeq = confirmSeq;
            } else {
                // A task that reaches its total while CANCELLING keeps that state and is ended by
                // the cancel path.
                finish = "PRINTING".equals(getStatus(task));
                if (finish) {
                    task.status.addProperty("status", "COMPLETED");
                    task.status.add("currentGoodsName", JsonNull.INSTANCE);
                    activeTaskId = null;
                }
            }
        }
        if (confirmSeq != 0) {
            scheduleConfirm(taskId, confirmSeq);
        }
        if (finish) {
            runFinish();
        }
    }

    // Fails the task if the printer has not requested any data since the job was started.
    private void onPrintTimeout(String taskId, long printSeq) {
        synchronized (this) {
            PrintTask task = findTask(taskId);
            // A stale printSeq, a task no longer active, or any state other than PRINTING leaves
            // the task alone.
            if (task == null || task.printSeq != printSeq || task.sending || !"PRINTING".equals(getStatus(task))) {
                return;
            }
        }
        failTask(taskId, "PRINT_FAILED");
    }

    /**
     * Fires when 30 seconds pass with no newer batch or progress. The task ends UNCONFIRMED rather
     * than FAILED, with failedGoodsName and errorCode cleared, and the job is ended without a
     * cancel call. Only PRINTING is handled; a cancelling task is left to its own timer.
     */
    private void onConfirmTimeout(String taskId, long confirmSeq) {
        synchronized (this) {
            PrintTask task = findTask(taskId);
            if (task == null || task.confirmSeq != confirmSeq) {
                return;
            }
            String status = getStatus(task);
            if (!"PRINTING".equals(status)) {
                return;
            }
            task.status.addProperty("status", "UNCONFIRMED");
            task.status.add("failedGoodsName", JsonNull.INSTANCE);
            task.status.remove("errorCode");
            activeTaskId = null;
        }
        runFinish();
    }

    /**
     * Turns a failure into a cancel. It acts on a task that is PRINTING or in a user-started
     * cancel; once a failure has set cancelRequested, later failures are ignored, so the first
     * error code is the one reported. The fresh cancelSeq from markCancelling makes a user
     * cancel's timer stale.
     */
    private void failTask(String taskId, String errorCode) {
        long cancelSeq;
        synchronized (this) {
            PrintTask task = findTask(taskId);
            if (task == null) {
                return;
            }
            String status = getStatus(task);
            if (!"PRINTING".equals(status) && !"CANCELLING".equals(status) || task.cancelRequested) {
                return;
            }
            markCancelling(task, errorCode);
            cancelSeq = task.cancelSeq;
        }
        abortPrint(taskId, cancelSeq);
    }

    /**
     * Marks FAILED straight away with no SDK cancel; used when startPrintJob throws.
     */
    private void failTaskNow(String taskId, String errorCode) {
        synchronized (this) {
            PrintTask task = findTask(taskId);
            if (task == null) {
                return;
            }
            markFailed(task, errorCode);
            activeTaskId = null;
        }
    }

    /**
     * Ends a cancel. It acts only on the active task, still CANCELLING, whose cancelSeq matches
     * the caller's. CANCELLED results only when the cancel came from cancelPrint and the driver
     * reports ready; a failure-started cancel, a not-ready report, a refused cancelJob or the
     * timer all give FAILED.
     */
    private void finishInternal(String taskId, long cancelSeq, boolean cancelledByDriver) {
        synchronized (this) {
            PrintTask task = findTask(taskId);
            if (task == null || task.cancelSeq != cancelSeq || !"CANCELLING".equals(getStatus(task))) {
                return;
            }
            if (task.cancelRequested || !cancelledByDriver) {
                // A user cancel has no cancelReason, so it falls back to PRINT_FAILED.
                String errorCode = task.cancelReason != null ? task.cancelReason : "PRINT_FAILED";
                markFailed(task, errorCode);
            } else {
                task.status.addProperty("status", "CANCELLED");
                task.status.addProperty("remainingCount", task.goodsList.size() - task.status.get("successCount").getAsInt());
            }
            activeTaskId = null;
        }
        runFinish();
    }

    /**
     * failedGoodsName names the first item not yet reported printed. With 4 items and successCount
     * 1, remainingCount becomes 3 and failedGoodsName is the second item's name; with all 4
     * printed it is null. The active slot is cleared by the caller.
     */
    private void markFailed(PrintTask task, String errorCode) {
        int success = task.status.get("successCount").getAsInt();
        task.status.addProperty("status", "FAILED");
        task.status.addProperty("errorCode", errorCode);
        task.status.addProperty("remainingCount", task.goodsList.size() - success);
        if (success < task.goodsList.size()) {
            task.status.addProperty("failedGoodsName", ((JsonObject) task.goodsList.get(success)).get("goodsName").getAsString());
        } else {
            task.status.add("failedGoodsName", JsonNull.INSTANCE);
        }
    }

    /**
     * Leaves activeTaskId set; the task stays active until finishInternal ends it.
     */
    private void markCancelling(PrintTask task, String errorCode) {
        task.status.addProperty("status", "CANCELLING");
        task.cancelRequested = true;
        task.cancelReason = errorCode;
        task.cancelSeq = ++taskSequence;
    }

    /**
     * Answers a buffer-free request by committing the next labels with their settings strings.
     * Selection and stamping happen under the lock, the SDK call outside it; a throw from
     * commitData becomes a failure cancel.
     */
    private void sendNextBatch(String taskId, int capacity, int freeSize) {
        List labels = new ArrayList();
        List printSettings = new ArrayList();
        long confirmSeq;
        synchronized (this) {
            PrintTask task = findTask(taskId);
            if (task == null) {
                return;
            }
            String status = getStatus(task);
            // Nothing is sent while cancelling or when the printer reports no room.
            if (!"PRINTING".equals(status) || freeSize <= 0) {
                return;
            }
            if (!connection.isBoundTo(task.deviceName)) {
                // failTask takes the same lock again, which a Java monitor allows for the thread
                // that holds it.
                failTask(taskId, "PRINTER_DISCONNECTED");
                return;
            }
            // Set before the empty check, so any request at all stops the start timeout from
            // failing the task.
            task.sending = true;
            // At most freeSize items are sent, from nextIndex. With 10 items, nextIndex 8 and
            // freeSize 4, two items are sent and nextIndex becomes 10.
            int count = Math.min(freeSize, task.goodsList.size() - task.nextIndex);
            for (int i = 0; i < count; i++) {
                labels.add(task.labels.get(task.nextIndex));
                printSettings.add(task.printSettings.get(task.nextIndex));
                task.nextIndex++;
            }
            // All items already sent: no commit and no new confirm timer, so the last batch's
            // timer stays in force.
            if (labels.isEmpty()) {
                return;
            }
            // The new stamp makes older confirm timers stale.
            confirmSeq = ++taskSequence;
            task.confirmSeq = confirmSeq;
        }

        try {
            printer.commitData(labels, printSettings);
            scheduleConfirm(taskId, confirmSeq);
        } catch (RuntimeException e) {
            failTask(taskId, "PRINT_FAILED");
        }
    }

    /**
     * Only errorType picks the error code: 1, 2 and 23 map to specific codes, anything else to
     * PRINT_FAILED.
     */
    private void onPrinterError(String taskId, int errorType) {
        String code = errorType == 1 ? "PRINTER_COVER_OPEN"
                : errorType == 2 ? "PRINTER_OUT_OF_PAPER"
                : errorType == 23 ? "PRINTER_DISCONNECTED" : "PRINT_FAILED";
        failTask(taskId, code);
    }

    /**
     * Posts endPrintJob to the worker; completion, UNCONFIRMED and every finishInternal end go
     * through here, a failed start does not.
     */
    private void runFinish() {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                finishPrintJob();
            }
        });
    }

    /**
     * Returns a task only if it is the active one, which is how ended or released tasks drop out
     * of every callback and timer.
     */
    private synchronized PrintTask findTask(String taskId) {
        return taskId != null && taskId.equals(activeTaskId) ? (PrintTask) tasks.get(taskId) : null;
    }

    /**
     * Requires exactly the eight supported keys, each a finite number. Sizes must be positive,
     * rotate one of 0, 90, 180 or 270, dotsPerMm exactly 8, density a whole number 1 to 5 and
     * paperStyle a whole number 1 to 6. The canvas must match the paper, swapped for 90 and 270:
     * paper 40 by 30 with rotate 90 needs canvas 30 by 40, within 0.001.
     */
    private static void validatePaperSettings(JsonObject settings) throws PrinterException {
        if (settings == null || settings.entrySet().size() != SUPPORTED_KEYS.size()) {
            throw new PrinterException("INVALID_PARAMS", "纸张参数不支持");
        }
        for (Map.Entry entry : settings.entrySet()) {
            if (!SUPPORTED_KEYS.contains(entry.getKey()) || !isValidNumber((JsonElement) entry.getValue())) {
                throw new PrinterException("INVALID_PARAMS", "纸张参数不支持");
            }
        }
        double width = settings.get("widthMm").getAsDouble();
        double height = settings.get("heightMm").getAsDouble();
        double canvasWidth = settings.get("canvasWidthMm").getAsDouble();
        double canvasHeight = settings.get("canvasHeightMm").getAsDouble();
        double rotate = settings.get("rotate").getAsDouble();
        double dotsPerMm = settings.get("dotsPerMm").getAsDouble();
        double density = settings.get("density").getAsDouble();
        double paperStyle = settings.get("paperStyle").getAsDouble();
        if (width <= 0 || height <= 0 || canvasWidth <= 0 || canvasHeight <= 0
                || Math.floor(rotate) != rotate
                || rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270
                || dotsPerMm != 8 || Math.floor(density) != density
                || density < 1 || density > 5 || Math.floor(paperStyle) != paperStyle
                || paperStyle < 1 || paperStyle > 6) {
            throw new PrinterException("INVALID_PARAMS", "纸张参数不支持");
        }
        boolean rotated = rotate == 90 || rotate == 270;
        double expectedWidth = rotated ? height : width;
        double expectedHeight = rotated ? width : height;
        if (Math.abs(canvasWidth - expectedWidth) >= 0.001 || Math.abs(canvasHeight - expectedHeight) >= 0.001) {
            throw new PrinterException("INVALID_PARAMS", "纸张参数不支持");
        }
    }

    /**
     * The whole-number check comes before getAsInt, because getAsInt alone would truncate 1.5 to
     * 1.
     */
    private static boolean isIntegerEquals(JsonElement element, int value) {
        return isValidNumber(element) && Math.floor(element.getAsDouble()) == element.getAsDouble() && element.getAsInt() == value;
    }

    /**
     * Rejects strings, booleans, null, and NaN or infinite values.
     */
    private static boolean isValidNumber(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() && Double.isFinite(element.getAsDouble());
    }

    /**
     * Returns null for a missing, null or non-string value, so a number is never read as a string.
     */
    private static String getStringField(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull() || !object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isString()) {
            return null;
        }
        return object.get(key).getAsString();
    }

    private static String getStatus(PrintTask task) {
        return task.status.get("status").getAsString();
    }

    private static JsonObject cloneStatus(JsonObject status) {
        return cloneJson(status).getAsJsonObject();
    }

    /**
     * Deep copy made by serialising and parsing again, so the copy shares nothing with the source.
     */
    private static JsonElement cloneJson(JsonElement source) {
        return new JsonParser().parse(source.toString());
    }

    /**
     * Builds the per-label settings string: orientation from rotate, canvas size in mm, zero
     * margins and offsets, and a quantity of 1. Every item of one job gets an identical string,
     * since all are built from the same settings.
     */
    private static String buildPrintSettings(JsonObject settings) {
        JsonObject communication = new JsonObject();
        communication.addProperty("orientation", settings.get("rotate").getAsInt());
        JsonArray margins = new JsonArray();
        margins.add(0);
        margins.add(0);
        margins.add(0);
        margins.add(0);
        communication.add("margin", margins);
        communication.addProperty("printQuantity", 1);
        communication.addProperty("horizontalOffset", 0.0F);
        communication.addProperty("verticalOffset", 0.0F);
        communication.addProperty("width", settings.get("canvasWidthMm").getAsFloat());
        communication.addProperty("height", settings.get("canvasHeightMm").getAsFloat());
        communication.addProperty("printMultiple", "8.0");
        communication.addProperty("epc", "");
        JsonObject result = new JsonObject();
        result.add("printerImageProcessingInfo", communication);
        return result.toString();
    }

    /**
     * Binds SDK callbacks to one taskId; once that task is no longer active, each callback finds
     * nothing and returns.
     */
    private final class PrintCallbackImpl implements LabelPrinterSdk.BufferCallback {
        private final String taskId;

        PrintCallbackImpl(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public void onProgress(int successCount, int totalCount) {
            onPrintProgress(taskId, successCount, totalCount);
        }

        @Override
        public void onBufferFree(int capacity, int freeSize) {
            sendNextBatch(taskId, capacity, freeSize);
        }

        @Override
        public void onError(int errorType, int code) {
            onPrinterError(taskId, errorType);
        }

        /**
         * Reads the task's current cancelSeq so the report is matched to the cancel in progress;
         * outside CANCELLING, finishInternal ignores it.
         */
        @Override
        public void onStatusChanged(boolean ready) {
            long cancelSeq;
            synchronized (LabelPrintTask.this) {
                PrintTask task = findTask(taskId);
                if (task == null) {
                    return;
                }
                cancelSeq = task.cancelSeq;
            }
            finishInternal(taskId, cancelSeq, ready);
        }
    }

    /**
     * Connection state source: getStatus is read for status and deviceName at job start, isBoundTo
     * before registering a task and before each batch.
     */
    interface PrinterConnection {
        boolean isBoundTo(String deviceName);

        JsonObject getStatus();
    }
}
