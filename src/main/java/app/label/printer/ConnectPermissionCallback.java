package app.label.printer;

/**
 * Finishes a connect started by connectPrinter. Denial, connect success and connect failure each
 * call completeOperation, which clears the session's busy flag.
 */
class ConnectPermissionCallback implements BluetoothPermissionRequester.PermissionCallback {
    final LabelPrinterModule module;
    final LabelPrinterModule.PrinterSession session;
    final String deviceName;
    final LabelPrinterModule.ResultCallback callback;

    ConnectPermissionCallback(LabelPrinterModule module, LabelPrinterModule.PrinterSession session, String deviceName, LabelPrinterModule.ResultCallback callback) {
        this.module = module;
        this.session = session;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    @Override
    public void onDenied() {
        LabelPrinterModule.completeOperation(module, session, callback, "BLUETOOTH_PERMISSION_DENIED", "未获得蓝牙权限");
    }

    @Override
    public void onGranted() {
        // The listener may fire after onGranted returns; only the first result reaches the caller.
        this.session.driver.connect(this.deviceName, new PrinterDriver.ConnectListener() {

            @Override
            public void onSuccess() {
                LabelPrinterModule.completeOperation(module, session, callback, null, null);
            }

            @Override
            public void onFailure(String code, String msg) {
                LabelPrinterModule.completeOperation(module, session, callback, code, msg);
            }
        });
    }
}
