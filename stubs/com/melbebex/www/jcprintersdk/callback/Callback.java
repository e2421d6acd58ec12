package com.melbebex.www.jcprintersdk.callback;

/**
 * Stand-in for the JC printer SDK's device callback (the SDK is not served by a registry): the
 * events its one caller, JcLabelPrinter, listens for.
 */
public interface Callback {
    void onConnectSuccess(String deviceName, int model);

    void onDisConnect();

    void onPaperStatus(int status);

    void onCoverStatus(int status);

    void onRibbonStatus(int status);

    void onElectricityChange(int level);

    void onRfidReadStatus(int status);

    void onRibbonRfidReadStatus(int status);

    void onFirmErrors();
}
