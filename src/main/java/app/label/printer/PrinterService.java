/*
 * Contract for submitting JSON print jobs, looking up or cancelling them by task id, and releasing
 * resources.
 */
package app.label.printer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

interface PrinterService {
    JsonObject getTask(String taskId);

    JsonObject cancelPrint(String taskId) throws PrinterException;

    JsonObject printJob(JsonArray elements, JsonObject options) throws PrinterException;

    boolean hasActiveTask();

    void release();
}
