package app.label.printer;

import d3.h_2;

interface PrinterDriver {
    h_2 getStatus();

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
