/*
 * A process-wide wrapper around the static PrinterHelper CPCL API. It opens and closes a Bluetooth
 * port, prints one bitmap per call and forwards disconnect events to one replaceable listener.
 * getInstance calls initSdk every time, which keeps retrying the disconnect-hook registration
 * until it succeeds. isOpened, and therefore printBitmap, reports failure until then. Thrown
 * errors from PrinterHelper are logged and turned into -1 or false.
 */
package app.label.printer;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import cpcl.PrinterHelper;

import io.sentry.android.core.SentryLogcatAdapter;

final class CpclPrinterSdk {

    interface DisconnectListener {
        void onDisconnected();
    }

    private static volatile CpclPrinterSdk instance;

    private volatile boolean initialized;
    private volatile DisconnectListener disconnectListener;

    static CpclPrinterSdk getInstance(Application application) {
        if (instance == null) {
            synchronized (CpclPrinterSdk.class) {
                if (instance == null) {
                    instance = new CpclPrinterSdk();
                }
            }
        }
        instance.initSdk(application);
        return instance;
    }

    void setDisconnectListener(DisconnectListener listener) {
        disconnectListener = listener;
    }

    void closePort() {
        try {
            PrinterHelper.portClose();
        } catch (Throwable ex) {
            SentryLogcatAdapter.w("HprtCpclPrinterSdk", "\u5173\u95ed\u6c49\u5370\u84dd\u7259\u8fde\u63a5\u5931\u8d25", ex);
        }
    }

    int openPort(Application context, String address) {
        try {
            // The address is upper-cased before portOpenBT. Its result passes through unchanged,
            // with -1 meaning an exception was thrown.
            return PrinterHelper.portOpenBT(context, address.toUpperCase());
        } catch (Throwable ex) {
            SentryLogcatAdapter.e("HprtCpclPrinterSdk", "\u8fde\u63a5\u6c49\u5370\u84dd\u7259\u6253\u5370\u673a\u5931\u8d25", ex);
            return -1;
        }
    }

    synchronized boolean initSdk(Application application) {
        if (initialized) {
            return true;
        }
        try {
            // The hook reads the listener field at the time of each disconnect, so
            // setDisconnectListener can change or clear it after this one-time registration.
            PrinterHelper.setDisConnectBTListener(() -> notifyDisconnect());
            initialized = true;
        } catch (Throwable ex) {
            SentryLogcatAdapter.e("HprtCpclPrinterSdk", "\u6c49\u5370 CPCL SDK \u521d\u59cb\u5316\u5931\u8d25", ex);
            initialized = false;
        }
        return initialized;
    }

    private void notifyDisconnect() {
        DisconnectListener listener = disconnectListener;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    /**
     * Returns -1 for a closed port, a null bitmap, a size mismatch or a failed setup step.
     * Otherwise it returns printBitmapCPCL's result when that is not positive, and Print's result
     * when it is. The method is synchronized so two prints cannot interleave their command
     * sequences.
     */
    synchronized int printBitmap(Bitmap source, PaperSpec spec) {
        if (!isOpened() || source == null) {
            return -1;
        }
        Bitmap rotated = null;
        try {
            rotated = rotateBitmap(source);
            // The size is checked after the -90 degree turn, so the source must be
            // canvasHeightDots wide and canvasWidthDots tall. For example, a 240 by 400 source
            // becomes 400 by 240.
            if (rotated.getWidth() != spec.canvasWidthDots || rotated.getHeight() != spec.canvasHeightDots) {
                return -1;
            }
            PrinterHelper.papertype_CPCL_TWO(spec.paperStyleCode);
            if (PrinterHelper.printAreaSize("0", "200", "200", String.valueOf(spec.canvasHeightDots), "1") <= 0) {
                return -1;
            }
            if (PrinterHelper.Contrast(String.valueOf(spec.darkness)) <= 0) {
                return -1;
            }
            int result = PrinterHelper.printBitmapCPCL(rotated, 0, 0, 0, 2, 0);
            if (result <= 0) {
                return result;
            }
            // A form feed is sent only for non-continuous paper.
            if (!spec.continuous && PrinterHelper.Form() <= 0) {
                return -1;
            }
            return PrinterHelper.Print();
        } catch (Throwable ex) {
            SentryLogcatAdapter.e("HprtCpclPrinterSdk", "\u6c49\u5370 CPCL SDK \u6574\u56fe\u6253\u5370\u5931\u8d25", ex);
            return -1;
        } finally {
            // Only a rotated copy distinct from the caller's bitmap is recycled.
            if (rotated != null && rotated != source) {
                rotated.recycle();
            }
        }
    }

    boolean isOpened() {
        if (!initialized) {
            return false;
        }
        try {
            return PrinterHelper.IsOpened();
        } catch (Throwable ex) {
            SentryLogcatAdapter.e("HprtCpclPrinterSdk", "\u8bfb\u53d6\u6c49\u5370\u6253\u5370\u673a\u8fde\u63a5\u72b6\u6001\u5931\u8d25", ex);
            return false;
        }
    }

    private static Bitmap rotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(-90.0F);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }
}
