/*
 * Adapts the label-printer SDK's JCPrintApi to the LabelPrinterSdk interface as one process-wide
 * instance. getInstance creates that instance; its field initializer obtains the SDK's shared
 * JCPrintApi with a connection callback before the constructor calls init. Connect and disconnect
 * events from the SDK are forwarded to the volatile listener set through setDisconnectListener.
 * startPrintJob wraps each job's BufferCallback in a PrintCallback adapter. The remaining methods
 * mostly pass their arguments straight to the matching SDK call and return its result unchanged.
 */
package app.label.printer;

import android.app.Application;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 精臣 SDK 打印机驱动（实现 LabelPrinterSdk），封装 JCPrintApi。
 */
final class JcLabelPrinter implements LabelPrinterSdk {
    private static final String TAG = "JcLabelPrinterSdk";

    /** 单例持有 */
    private static volatile JcLabelPrinter instance;

    private JcLabelPrinter(Application application) {
        // Instance field initializers, including api, run before this constructor body, so init
        // can already use the SDK object.
        init(application);
    }

    /** 获取单例实例，接受 Application 参数以初始化底层 SDK */
    static JcLabelPrinter getInstance(Application application) {
        // Double-checked locking: the volatile field makes the fully built object visible to other
        // threads. The Application argument is used only by the call that creates the instance;
        // later calls ignore it.
        if (instance == null) {
            synchronized (JcLabelPrinter.class) {
                if (instance == null) {
                    instance = new JcLabelPrinter(application);
                }
            }
        }
        return instance;
    }

    /** 精臣 SDK 是单例 API */
    private final JCPrintApi api = JCPrintApi.getInstance(new Callback() {
        @Override
        public void onConnectSuccess(String devicesName, int model) {
            // The volatile field is copied to a local first, so a concurrent
            // setDisconnectListener(null) cannot clear it between the null check and the call. A
            // connect is no error: status 0 keeps the bound name.
            ConnectCallback current = listener;
            if (current != null) current.onStatusError(devicesName, 0);
        }
        // A dropped connection goes to whichever listener is registered at that moment; with none
        // set, the event is lost.
        @Override
        public void onDisConnect() {
            ConnectCallback current = listener;
            if (current != null) current.onDisconnected();
        }
        // Paper, cover, ribbon, battery and RFID status events are ignored; only connection
        // changes and firmware errors are acted on.
        @Override
        public void onPaperStatus(int status) {}
        @Override
        public void onCoverStatus(int status) {}
        @Override
        public void onRibbonStatus(int status) {}
        @Override
        public void onElectricityChange(int level) {}
        @Override
        public void onRfidReadStatus(int status) {}
        @Override
        public void onRibbonRfidReadStatus(int status) {}
        // Firmware errors are only logged and never reach the listener.
        @Override
        public void onFirmErrors() {
            SentryLogcatAdapter.d(TAG, "打印机固件异常，需要升级固件");
        }
    });

    /**
     * Receiver of connect and disconnect events; null means those events are dropped. It is
     * volatile so a value set by setDisconnectListener is visible to the callback methods whatever
     * thread they run on.
     */
    private volatile ConnectCallback listener;
    /** 防止重复初始化 */
    private volatile boolean initialized = false;

    @Override
    public synchronized boolean init(Application application) {
        // Once a call has succeeded, later calls return true without touching the SDK; after a
        // failure the flag stays false, so the next call retries.
        if (initialized) return true;
        try {
            initialized = api.initSdk(application);
            if (initialized) {
                // SDK setup alone is not enough: a non-zero result from the image library setup
                // resets the flag, and the whole init counts as failed.
                int libRet = api.initDefaultImageLibrarySettings("", "");
                if (libRet != 0) {
                    initialized = false;
                    SentryLogcatAdapter.d(TAG, "图像库初始化失败: " + libRet);
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures from the SDK are logged and reported as false instead of
            // propagating.
            SentryLogcatAdapter.e(TAG, "精臣 SDK 初始化异常", e);
            initialized = false;
        }
        return initialized;
    }

    @Override
    public int getState() {
        return api.isConnection();
    }

    @Override
    public int connectAddress(String mac) {
        return api.connectBluetoothPrinter(mac);
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean endPrintJob() {
        return api.endPrintJob();
    }

    @Override
    public void setDisconnectListener(ConnectCallback listener) {
        this.listener = listener;
    }

    @Override
    public byte[] generateLabelJson() {
        return api.generateLabelJson();
    }

    @Override
    public boolean cancelJob() {
        return api.cancelJob();
    }

    @Override
    public void startPrintJob(int density, int paperStyle, int printMode, BufferCallback callback) {
        // A new adapter is built for each job and dereferences callback on every forwarded event,
        // so callback must not be null. Pause, pausing and resume notifications are dropped.
        api.startPrintJob(density, paperStyle, printMode, new PrintCallback() {
            @Override
            public void onProgress(int printed, int total, HashMap info) {
                callback.onProgress(printed, total);
            }

            @Override
            public void onCancelJob(boolean cancelled) {
                // The SDK's cancel result is passed on through onStatusChanged with its flag as
                // is.
                callback.onStatusChanged(cancelled);
            }

            @Override
            public void onError(int errorType, int typeNo) {
                callback.onError(errorType, typeNo);
            }

            @Override
            public void onPause(boolean paused) {

            }

            @Override
            public void onPausing() {

            }

            // The single-argument error variant is forwarded with a fixed second code of 2, so the
            // caller's onError gets the same two-int shape for both SDK variants.
            @Override
            public void onError(int errorType) {
                callback.onError(errorType, 2);
            }

            @Override
            public void onResume(boolean resumed) {

            }

            @Override
            public void onBufferFree(int free, int all) {
                callback.onBufferFree(free, all);
            }
        });
    }

    // ==== 绘制 API ====

    @Override
    public void drawEmpty(float widthMm, float heightMm, int orientation, List fontNames) {
        // renderLabel calls this before any draw call on each render.
        api.drawEmptyLabel(widthMm, heightMm, orientation, fontNames);
    }

    @Override
    public void commitData(List labels, List printSettings) {
        api.commitData(labels, printSettings);
    }

    @Override
    public void drawText(float x, float y, float width, float height,
                         String text, String fontFamily, float fontSize,
                         int rotate, int alignHorizontal, int alignVertical,
                         int lineMode, float letterSpacing, float lineSpacing,
                         boolean[] fontStyle) {
        api.drawLabelText(x, y, width, height, text, fontFamily, fontSize,
                rotate, alignHorizontal, alignVertical, lineMode, letterSpacing, lineSpacing, fontStyle);
    }

    @Override
    public void drawBarcode(float x, float y, float width, float height,
                            String content, float fontSize, int rotate,
                            float textHeight, int textPosition) {
        // The SDK barcode call takes an extra argument that is fixed at 20 here; callers cannot
        // choose it.
        api.drawLabelBarCode(x, y, width, height, 20, content,
                fontSize, rotate, textHeight, textPosition);
    }

    @Override
    public void drawQrCode(float x, float y, float width, float height,
                           String content, int codeType, int rotate) {
        api.drawLabelQrCode(x, y, width, height, content, codeType, rotate);
    }

    @Override
    public void drawLine(float x, float y, float width, float height,
                         int rotate, int lineType, float[] dash) {
        api.drawLabelLine(x, y, width, height, rotate, lineType, dash);
    }

    @Override
    public void drawRectangle(float x, float y, float width, float height,
                             int rotate, float cornerRadius, float lineWidth,
                             int lineType, float[] dash) {
        // Rectangles go through the SDK's general graph call with its shape argument fixed at 3.
        api.drawLabelGraph(x, y, width, height, 3, rotate, cornerRadius, lineWidth, lineType, dash);
    }

    @Override
    public void setTotalPrintQuantity(int quantity) {
        api.setTotalPrintQuantity(quantity);
    }
}
