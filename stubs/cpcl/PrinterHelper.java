/*
 * Holds one port address shared by every call under the class lock: portOpenBT waits on openGate
 * before taking the lock, then sets it; portClose clears it and calls the disconnect listener
 * after releasing the lock; printAreaSize must precede printBitmapCPCL, whose height check uses
 * the area it stores.
 */
package cpcl;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the HPRT CPCL printer SDK (a device; the SDK is not served by a registry), with the
 * members CpclPrinterSdk calls. A port opens for any valid Bluetooth address and reports its state;
 * a page takes one image that fits the print area (576 dots wide, the height set by printAreaSize),
 * else -3, and every call on a closed port gives -1.
 */
public final class PrinterHelper {
    public interface DisConnectBTListener {
        void onDisConnect();
    }

    private static final int PRINT_WIDTH_DOTS = 576;
    private static String address;
    private static DisConnectBTListener disConnectListener;
    private static int areaHeight;

    private PrinterHelper() {
    }

    /** Set by a test to hold each port open until counted down, as a device that answers late. */
    public static volatile CountDownLatch openGate;

    public static int portOpenBT(Context context, String mac) {
        CountDownLatch gate = openGate;
        try {
            if (gate != null) gate.await();
        } catch (InterruptedException e) {
            return -1;
        }
        synchronized (PrinterHelper.class) {
            if (context == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                return -1;
            }
            address = mac;
            return 0;
        }
    }

    public static void portClose() {
        DisConnectBTListener listener;
        synchronized (PrinterHelper.class) {
            if (address == null) {
                return;
            }
            address = null;
            listener = disConnectListener;
        }
        if (listener != null) {
            listener.onDisConnect();
        }
    }

    public static synchronized boolean IsOpened() {
        return address != null;
    }

    public static synchronized void setDisConnectBTListener(DisConnectBTListener listener) {
        disConnectListener = listener;
    }

    public static void papertype_CPCL_TWO(int paperType) {
    }

    public static synchronized int printAreaSize(String offset, String horizontalDpi, String verticalDpi, String height, String quantity) {
        if (address == null) {
            return -1;
        }
        areaHeight = Integer.parseInt(height);
        return 1;
    }

    public static synchronized int Contrast(String level) {
        int value = Integer.parseInt(level);
        return address != null && value >= 0 && value <= 3 ? 1 : -1;
    }

    public static synchronized int printBitmapCPCL(Bitmap bitmap, int x, int y, int type, int compress, int light) {
        if (address == null) {
            return -1;
        }
        if (x + bitmap.getWidth() > PRINT_WIDTH_DOTS || y + bitmap.getHeight() > areaHeight) {
            return -3;
        }
        return (bitmap.getWidth() + 7) / 8 * bitmap.getHeight();
    }

    public static synchronized int Form() {
        return address != null ? 1 : -1;
    }

    public static synchronized int Print() {
        return address != null ? 1 : -1;
    }
}
