/*
 * Connects to a label printer by its bound name over Bluetooth. The bound name and the last
 * working address are kept in the label_printer SharedPreferences. connect tries the saved address
 * first. If that fails, it forgets the address, runs BluetoothScanner.findByName, and makes one
 * attempt at the address found. Each attempt runs on a single-thread executor with an 8 second
 * timeout on a separate scheduler. connectSequence stamps each request so superseded attempts drop
 * their results. A per-attempt answered flag lets only the first of the result or the timeout
 * reply.
 */
package app.label.printer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class PrinterConnector implements LabelPrintTask.PrinterConnection, PrinterDriver {

    private final LabelPrinterSdk printer;
    private final SharedPreferences prefs;
    private final BluetoothScanner scanner;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * A request id stays current only until the next connect, disconnect or release.
     */
    private final AtomicLong connectSequence = new AtomicLong();
    private volatile boolean released;
    /**
     * Set only after a verified connect, and cleared on disconnect or on a nonzero status error.
     * It is written from the SDK listener and the executor outside the lock.
     */
    private volatile String deviceName;

    PrinterConnector(Application application, LabelPrinterSdk printer) {
        this.printer = printer;
        prefs = application.getSharedPreferences("label_printer", Context.MODE_PRIVATE);
        scanner = new BluetoothScanner(application);
        // a printer state of 0 means it is connected
        if (printer.getState() == 0) {
            // If the printer is still connected when this object is created, the saved name is
            // taken as the connected device.
            deviceName = prefs.getString("device_name", null);
        }
        printer.setDisconnectListener(new LabelPrinterSdk.ConnectCallback() {
            @Override
            public void onDisconnected() {
                deviceName = null;
            }

            @Override
            public void onStatusError(String errorMessage, int status) {
                if (status != 0) {
                    deviceName = null;
                }
            }
        });
    }

    @Override
    public synchronized JsonObject getStatus() {
        JsonObject object = new JsonObject();
        String savedName = prefs.getString("device_name", null);
        // CONNECTED requires both a connected printer and a known name. Otherwise a saved name
        // gives DISCONNECTED, and no saved name gives UNCONFIGURED with a JSON null deviceName.
        if (printer.getState() == 0 && deviceName != null && !deviceName.isEmpty()) {
            object.addProperty("status", "CONNECTED");
            object.addProperty("deviceName", deviceName);
        } else {
            if (savedName != null && !savedName.isEmpty()) {
                object.addProperty("status", "DISCONNECTED");
                object.addProperty("deviceName", savedName);
            } else {
                object.addProperty("status", "UNCONFIGURED");
                object.add("deviceName", JsonNull.INSTANCE);
            }
        }
        return object;
    }

    @Override
    public synchronized boolean isBoundTo(String targetName) {
        return printer.getState() == 0 && targetName != null && targetName.equals(deviceName);
    }

    @Override
    public synchronized String bindDevice(String rawName) throws PrinterException {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) {
            throw new PrinterException("INVALID_PARAMS", "设备号不能为空");
        }
        String saved = prefs.getString("device_name", null);
        SharedPreferences.Editor editor = prefs.edit().putString("device_name", name);
        // Binding a different name drops the saved address, so the next connect searches for the
        // new device. Rebinding the same name keeps the address.
        if (!name.equals(saved)) {
            editor.remove("device_address");
        }
        editor.apply();
        return name;
    }

    @Override
    public synchronized void disconnect() {
        // Bumping the sequence makes any attempt or scan result still in flight for an older
        // request be dropped.
        connectSequence.incrementAndGet();
        printer.close();
        deviceName = null;
    }

    @Override
    public void connect(String deviceName, ConnectListener callback) {
        if (released) {
            callback.onFailure("SDK_INIT_FAILED", "\u4ef7\u7b7e\u6253\u5370\u6a21\u5757\u5df2\u91ca\u653e");
            return;
        }
        long requestId = connectSequence.incrementAndGet();
        String address = prefs.getString("device_address", null);
        if (address != null && !address.isEmpty()) {
            connectByAddress(requestId, deviceName, address, true, callback);
        } else {
            discoverAndConnect(requestId, deviceName, callback);
        }
    }

    @Override
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        connectSequence.incrementAndGet();
        scanner.cancelPendingTask();
        printer.setDisconnectListener(null);
        // shutdownNow tries to interrupt a running connect and discards queued ones. Later
        // schedule or execute calls throw RejectedExecutionException, which connectByAddress
        // swallows.
        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    private void connectByAddress(final long requestId, final String deviceName, final String address, final boolean allowDiscover, final ConnectListener callback) {
        if (released || requestId != connectSequence.get()) {
            return;
        }
        final AtomicBoolean answered = new AtomicBoolean(false);
        try {
            // The timeout is scheduled before the connect is queued. Both share answered, so only
            // the one that finishes first reports.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    PrinterConnector.this.onConnectTimeout(requestId, answered, callback);
                }
            }, 8L, TimeUnit.SECONDS);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PrinterConnector.this.connectAndVerify(address, requestId, answered, deviceName, callback, allowDiscover);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void onConnectTimeout(long requestId, AtomicBoolean answered, ConnectListener callback) {
        if (requestId != connectSequence.get() || !answered.compareAndSet(false, true)) {
            return;
        }
        // The port is closed on timeout. A late return from connectAddress finds answered already
        // set, reports nothing and closes the connection it made.
        printer.close();
        callback.onFailure("CONNECT_TIMEOUT", "\u4ef7\u7b7e\u6253\u5370\u673a\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5");
    }

    private void connectAndVerify(String address, long requestId, AtomicBoolean answered, String deviceName, ConnectListener callback, boolean allowDiscover) {
        int status = -1;
        try {
            status = printer.connectAddress(address);
        } catch (RuntimeException ignored) {
        }
        if (requestId != connectSequence.get() || !answered.compareAndSet(false, true)) {
            // A connect that succeeds after the timeout reported is closed again.
            if (status == 0 && requestId == connectSequence.get()) {
                printer.close();
            }
            return;
        }
        // status 0 is a successful connect, state 0 a connected printer
        if (status == 0 && printer.getState() == 0) {
            this.deviceName = deviceName;
            prefs.edit().putString("device_address", address).apply();
            callback.onSuccess();
        } else if (allowDiscover) {
            prefs.edit().remove("device_address").apply();
            discoverAndConnect(requestId, deviceName, callback);
        } else {
            callback.onFailure("CONNECT_FAILED", "\u4ef7\u7b7e\u6253\u5370\u673a\u8fde\u63a5\u5931\u8d25");
        }
    }

    private void discoverAndConnect(final long requestId, final String deviceName, final ConnectListener callback) {
        scanner.findByName(deviceName, new BluetoothScanner.ScanCallback() {
            @Override
            public void onDeviceFound(String address) {
                PrinterConnector.this.connectByAddress(requestId, deviceName, address, false, callback);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                // Scan failures of a superseded request are dropped. A found address is checked
                // instead in connectByAddress.
                if (requestId == connectSequence.get()) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public synchronized void remove() {
        disconnect();
        // disconnect runs first, closing the port and dropping any attempt in flight before the
        // saved name and address are erased.
        prefs.edit().remove("device_name").remove("device_address").apply();
    }
}
