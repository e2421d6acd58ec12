package app.label.printer;

import com.google.gson.JsonObject;

interface PrinterDriver {
    JsonObject getStatus();

    boolean isBoundTo(String deviceName);

    String bindDevice(String deviceName) throws PrinterException;

    void disconnect();

    void connect(String deviceName, ConnectListener listener);

    void release();

    void remove();

    /**
     * Callers clear the session's busy flag from either method.
     */
    public interface ConnectListener {
        void onFailure(String code, String message);

        void onSuccess();
    }
}
