/*
 * Abstracts the label printer driver for PrinterConnector. It opens a printer by address and lays
 * out labels with the draw calls. The labels are pushed as a print job whose progress arrives
 * through BufferCallback. Disconnection and status errors arrive through ConnectCallback, which is
 * registered with setDisconnectListener.
 */
package app.label.printer;

import android.app.Application;

import java.util.List;

/**
 * Printer driver used by PrinterConnector, which treats getState() == 0 as connected and
 * connectAddress() == 0 as a successful open.
 */
interface LabelPrinterSdk {
    boolean init(Application application);

    int connectAddress(String address);

    byte[] generateLabelJson();

    int getState();

    void close();

    boolean endPrintJob();

    void startPrintJob(int density, int paperStyle, int printMode, BufferCallback callback);

    /**
     * Takes raw Lists, so the element types of the labels and print settings are not checked at
     * compile time.
     */
    void commitData(List labels, List printSettings);

    void drawEmpty(float widthMm, float heightMm, int orientation, List fontNames);

    void drawText(float x, float y, float width, float height, String text, String fontFamily, float fontSize, int rotate, int alignHorizontal, int alignVertical, int lineMode, float letterSpacing, float lineSpacing, boolean[] fontStyle);

    void drawBarcode(float x, float y, float width, float height, String content, float fontSize, int rotate, float textHeight, int textPosition);

    void drawQrCode(float x, float y, float width, float height, String content, int codeType, int rotate);

    void drawLine(float x, float y, float width, float height, int rotate, int lineType, float[] dash);

    void drawRectangle(float x, float y, float width, float height, int rotate, float cornerRadius, float lineWidth, int lineType, float[] dash);

    void setTotalPrintQuantity(int quantity);

    boolean cancelJob();

    /**
     * PrinterConnector passes null on release to detach its listener.
     */
    void setDisconnectListener(ConnectCallback callback);

    /**
     * Passed to startPrintJob, so each instance reports on one print job: progress counts,
     * completion, buffer space and errors with the size still available.
     */
    interface BufferCallback {
        void onProgress(int completed, int total);

        void onStatusChanged(boolean allCompleted);

        void onBufferFree(int requiredSize, int freeSize);

        void onError(int errorCode, int availableSize);
    }

    /**
     * The listener PrinterConnector attaches to the connection; it hears both a plain disconnect
     * and a status error with its code.
     */
    interface ConnectCallback {
        void onDisconnected();

        /**
         * PrinterConnector clears the bound name only when errorCode is nonzero.
         */
        void onStatusError(String errorMessage, int errorCode);
    }
}
