package app.label.printer;

import android.app.Application;

import java.util.List;

/**
 * Printer driver used by PrinterConnector, which treats getState() == 0 as connected and
 * connectAddress() == 0 as a successful open.
 */
interface PrinterDriver2 {
    boolean init(Application application);

    int connectAddress(String address);

    byte[] readResponse();

    int getState();

    void close();

    boolean isConnected();

    void setBufferListener(int bufferSize, int printBufferSize, int printSpeed, BufferCallback callback);

    void setFontTables(List sizes, List fonts);

    void drawText(float x, float y, float width, float height, String text, int type, int font);

    void drawBarcodeText(float x, float y, float height, float moduleWidth, String barcode, String prefix, float unit, int type, int showText, int position, int font, float xFactor, float yFactor, boolean[] boolArray);

    void drawQrCode(float x, float y, float width, float height, String content, float moduleSize, int position, float xFactor, int modelVersion);

    void drawTable(float x, float y, int rowHeight, List list);

    void drawGraphic(float x, float y, float width, float height, int pixelCount, float xFactor, float yFactor, int position, float[] graphicArray);

    void drawBox(float x, float y, float width, float height, int lineWidth, int type, float[] factorArray);

    void setSpeed(int speed);

    boolean cancelJob();

    /**
     * PrinterConnector passes null on release to detach its listener.
     */
    void setDisconnectListener(ConnectCallback callback);

    interface BufferCallback {
        void onProgress(int completed, int total);

        void onStatusChanged(boolean allCompleted);

        void onBufferFree(int requiredSize, int freeSize);

        void onError(int errorCode, int availableSize);
    }

    interface ConnectCallback {
        void onDisconnected();

        /**
         * PrinterConnector clears the bound name only when errorCode is nonzero.
         */
        void onStatusError(String errorMessage, int errorCode);
    }
}
