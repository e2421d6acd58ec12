package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the JC label printer SDK (a device; the SDK is not served by a registry), with the
 * members JcLabelPrinter calls. The draw calls build the label JSON that generateLabelJson returns,
 * one element per call. The "printer" is a Bluetooth address taken as open and reported through
 * onConnectSuccess (model 1); a print job asks for labels through onBufferFree and reports each
 * committed label as printed through onProgress. Events come on the main looper, as a device
 * answers later.
 */
public final class JCPrintApi {
    private static final JCPrintApi INSTANCE = new JCPrintApi();

    private Callback callback;
    private String address;
    private JsonObject label;
    private PrintCallback job;
    private int total;
    private int committed;
    private int printed;

    public static JCPrintApi getInstance(Callback callback) {
        INSTANCE.callback = callback;
        return INSTANCE;
    }

    public boolean initSdk(Application application) {
        return application != null;
    }

    public int initDefaultImageLibrarySettings(String fontPath, String defaultFont) {
        return 0;
    }

    /** Set by a test to hold each connect until counted down, as a device that answers late. */
    public static volatile CountDownLatch connectGate;

    public int connectBluetoothPrinter(String mac) {
        CountDownLatch gate = connectGate;
        try {
            if (gate != null) gate.await();
        } catch (InterruptedException e) {
            return -1;
        }
        synchronized (this) {
            if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                return -1;
            }
            address = mac;
            Callback connected = callback;
            new Handler(Looper.getMainLooper()).post(() -> connected.onConnectSuccess(mac, 1));
            return 0;
        }
    }

    public synchronized int isConnection() {
        return address != null ? 0 : -1;
    }

    public void close() {
        PrintCallback running;
        synchronized (this) {
            if (address == null) {
                return;
            }
            address = null;
            running = job;
            job = null;
        }
        if (running != null) {
            new Handler(Looper.getMainLooper()).post(() -> running.onError(23, 2));
        }
        callback.onDisConnect();
    }

    public synchronized void drawEmptyLabel(float width, float height, int rotate, List fonts) {
        label = new JsonObject();
        label.addProperty("width", width);
        label.addProperty("height", height);
        label.addProperty("rotate", rotate);
        JsonArray fontList = new JsonArray();
        for (Object font : fonts) {
            fontList.add(String.valueOf(font));
        }
        label.add("fonts", fontList);
        label.add("elements", new JsonArray());
    }

    public void drawLabelText(float x, float y, float width, float height, String text, String fontFamily, float fontSize, int rotate, int alignHorizontal, int alignVertical, int lineMode, float letterSpacing, float lineSpacing, boolean[] fontStyle) {
        JsonObject element = element("text", x, y, width, height, rotate, text);
        element.addProperty("fontFamily", fontFamily);
        element.addProperty("fontSize", fontSize);
        element.addProperty("textAlignHorizontal", alignHorizontal);
        element.addProperty("textAlignVertical", alignVertical);
        element.addProperty("lineMode", lineMode);
        element.addProperty("letterSpacing", letterSpacing);
        element.addProperty("lineSpacing", lineSpacing);
        JsonArray style = new JsonArray();
        for (boolean flag : fontStyle) {
            style.add(flag);
        }
        element.add("fontStyle", style);
    }

    public void drawLabelBarCode(float x, float y, float width, float height, int codeType, String content, float fontSize, int rotate, float textHeight, int textPosition) {
        JsonObject element = element("barCode", x, y, width, height, rotate, content);
        element.addProperty("codeType", codeType);
        element.addProperty("fontSize", fontSize);
        element.addProperty("textHeight", textHeight);
        element.addProperty("textPosition", textPosition);
    }

    public void drawLabelQrCode(float x, float y, float width, float height, String content, int codeType, int rotate) {
        element("qrCode", x, y, width, height, rotate, content).addProperty("codeType", codeType);
    }

    public void drawLabelLine(float x, float y, float width, float height, int rotate, int lineType, float[] dash) {
        addLine(element("line", x, y, width, height, rotate, null), lineType, dash);
    }

    public void drawLabelGraph(float x, float y, float width, float height, int graphType, int rotate, float cornerRadius, float lineWidth, int lineType, float[] dash) {
        JsonObject element = element("graph", x, y, width, height, rotate, null);
        element.addProperty("graphType", graphType);
        element.addProperty("cornerRadius", cornerRadius);
        element.addProperty("lineWidth", lineWidth);
        addLine(element, lineType, dash);
    }

    /** The label drawn since drawEmptyLabel, or null before any. */
    public synchronized byte[] generateLabelJson() {
        return label == null ? null : label.toString().getBytes(StandardCharsets.UTF_8);
    }

    public synchronized void setTotalPrintQuantity(int quantity) {
        total = quantity;
    }

    public synchronized void startPrintJob(int density, int paperStyle, int mode, PrintCallback callback) {
        if (address == null) {
            throw new IllegalStateException("printer not connected");
        }
        job = callback;
        committed = 0;
        printed = 0;
        requestLabels(callback);
    }

    /** Takes the labels' JSON (one label each) and their print settings, and "prints" them in order. */
    public synchronized void commitData(List labels, List printInfos) {
        if (job == null || labels.size() != printInfos.size()) {
            throw new IllegalStateException("no print job for these labels");
        }
        PrintCallback callback = job;
        for (Object json : labels) {
            if (!JsonParser.parseString((String) json).getAsJsonObject().has("elements")) {
                throw new IllegalArgumentException("not a label");
            }
            committed++;
            post(callback, () -> {
                int done;
                synchronized (this) {
                    done = ++printed;
                }
                callback.onProgress(done, total, new HashMap());
            });
        }
        requestLabels(callback);
    }

    public boolean cancelJob() {
        PrintCallback running;
        synchronized (this) {
            running = job;
            job = null;
        }
        if (running == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> running.onCancelJob(true));
        return true;
    }

    public synchronized boolean endPrintJob() {
        boolean ended = job != null;
        job = null;
        return ended;
    }

    private synchronized JsonObject element(String type, float x, float y, float width, float height, int rotate, String value) {
        JsonObject element = new JsonObject();
        element.addProperty("type", type);
        element.addProperty("x", x);
        element.addProperty("y", y);
        element.addProperty("width", width);
        element.addProperty("height", height);
        element.addProperty("rotate", rotate);
        element.addProperty("value", value);
        label.getAsJsonArray("elements").add(element);
        return element;
    }

    private static void addLine(JsonObject element, int lineType, float[] dash) {
        element.addProperty("lineType", lineType);
        JsonArray dashes = new JsonArray();
        for (float width : dash) {
            dashes.add(width);
        }
        element.add("dashWidth", dashes);
    }

    private void requestLabels(PrintCallback callback) {
        int free = total - committed;
        if (free > 0) {
            int from = committed;
            post(callback, () -> callback.onBufferFree(from, free));
        }
    }

    /** Runs the event later on the main looper, unless the job has ended by then. */
    private void post(PrintCallback callback, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (job != callback) {
                    return;
                }
            }
            event.run();
        });
    }
}
