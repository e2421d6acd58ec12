/*
 * Manages the Bluetooth link to an HPRT label printer through the CPCL SDK, keeping the bound
 * device name and the last working address in private preferences. connect first tries the cached
 * address and falls back to a scan by name. Each openPort runs on a single-thread executor while
 * an 8-second timer races it, and a per-attempt AtomicBoolean lets only the first of the two
 * report. A generation counter shared by connect, disconnect and release marks older attempts
 * stale, so their late results never reach the listener.
 */
package app.label.printer;

import android.app.Application;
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

final class HprtPrinterConnection implements PrinterDriver {
    private final SharedPreferences prefs;
    private final CpclPrinterSdk sdk;
    private final Application app;
    private final BluetoothScanner deviceDiscovery;
    private final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timeoutScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Bumped by every connect, disconnect and release; each attempt carries the value it saw and
     * acts only while that value is still current.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Volatile because connect and the executor callbacks read it without holding the monitor.
     */
    private volatile boolean released;
    /**
     * Holds the logical name passed to connect, written from executor and SDK listener threads;
     * null when no connection is believed open.
     */
    private volatile String connectedDevice;

    HprtPrinterConnection(Application app, CpclPrinterSdk sdk) {
        this.app = app;
        this.sdk = sdk;
        prefs = app.getSharedPreferences("label_printer_hprt_esc", Application.MODE_PRIVATE);
        deviceDiscovery = new BluetoothScanner(app);
        // When the SDK port is already open at construction, the stored name is restored so
        // getStatus can report CONNECTED at once.
        if (sdk.isOpened()) connectedDevice = prefs.getString("device_name", null);
        // An SDK-side drop clears the name, which turns getStatus to DISCONNECTED and makes
        // isBoundTo return false.
        sdk.setDisconnectListener(this::clearConnectedDevice);
    }

    @Override
    public void connect(String lastDeviceName, ConnectListener listener) {
        if (released) {
            listener.onFailure("SDK_INIT_FAILED", "价签打印模块已释放");
            return;
        }
        long token = generation.incrementAndGet();
        String address = prefs.getString("device_address", null);
        if (address == null || address.isEmpty()) {
            discoverAndConnect(token, lastDeviceName, listener);
            return;
        }
        // allowDiscovery is true here, so a stale cached address falls back to a scan instead of
        // failing outright.
        connectWithTimeout(token, lastDeviceName, address, true, listener);
    }

    @Override
    public synchronized String bindDevice(String deviceName) throws PrinterException {
        String normalized = deviceName == null ? "" : deviceName.trim();
        if (normalized.isEmpty()) throw new PrinterException("INVALID_PARAMS", "设备号不能为空");
        String oldDevice = prefs.getString("device_name", null);
        SharedPreferences.Editor editor = prefs.edit().putString("device_name", normalized);
        // The cached address belongs to the previous name, so it is dropped only when the name
        // changes; rebinding the same name keeps it.
        if (!normalized.equals(oldDevice)) editor.remove("device_address");
        editor.apply();
        return normalized;
    }

    @Override
    public synchronized void remove() {
        disconnect();
        prefs.edit().remove("device_name").remove("device_address").apply();
    }

    @Override
    public synchronized void disconnect() {
        // Pending attempts become stale before the port closes, so their results and timeouts are
        // ignored.
        generation.incrementAndGet();
        sdk.closePort();
        connectedDevice = null;
    }

    @Override
    public synchronized JsonObject getStatus() {
        JsonObject status = new JsonObject();
        String configuredDevice = prefs.getString("device_name", null);
        // CONNECTED needs both an open port and a known name; otherwise the answer depends on the
        // stored configuration.
        if (sdk.isOpened() && connectedDevice != null && !connectedDevice.isEmpty()) {
            status.addProperty("status", "CONNECTED");
            status.addProperty("deviceName", connectedDevice);
            status.addProperty("brand", "HPRT");
            status.addProperty("model", "E3 Plus");
        } else if (configuredDevice == null || configuredDevice.isEmpty()) {
            status.addProperty("status", "UNCONFIGURED");
            status.add("deviceName", JsonNull.INSTANCE);
            status.addProperty("brand", "HPRT");
            status.addProperty("model", "E3 Plus");
        } else {
            status.addProperty("status", "DISCONNECTED");
            status.addProperty("deviceName", configuredDevice);
            status.addProperty("brand", "HPRT");
            status.addProperty("model", "E3 Plus");
        }
        return status;
    }

    @Override
    public synchronized boolean isBoundTo(String deviceName) {
        return sdk.isOpened() && deviceName != null && deviceName.equals(connectedDevice);
    }

    @Override
    public synchronized void release() {
        // Idempotent; afterwards connect fails with SDK_INIT_FAILED, and pending attempts are
        // dropped by the generation bump and the executor shutdown.
        if (released) return;
        released = true;
        generation.incrementAndGet();
        deviceDiscovery.cancelPendingTask();
        sdk.setDisconnectListener(null);
        connectExecutor.shutdownNow();
        timeoutScheduler.shutdownNow();
    }

    private void discoverAndConnect(long token, String name, ConnectListener listener) {
        deviceDiscovery.findByName(name, new BluetoothScanner.ScanCallback() {
            @Override
            public void onDeviceFound(String address) {
                // allowDiscovery is false, so a scanned address that fails ends in an error rather
                // than another scan.
                connectWithTimeout(token, name, address, false, listener);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (token == generation.get()) listener.onFailure(errorCode, message);
            }
        });
    }

    private void connectWithTimeout(long token, String name, String address, boolean allowDiscovery,
                                    ConnectListener listener) {
        if (released || token != generation.get()) return;
        AtomicBoolean completed = new AtomicBoolean(false);
        try {
            // The timer starts before the open is queued, so the 8 seconds also cover time spent
            // waiting behind an earlier open on the single connect thread.
            timeoutScheduler.schedule(() ->
                    onConnectTimeout(token, completed, listener), 8, TimeUnit.SECONDS);
            connectExecutor.execute(() ->
                    onConnectResult(token, name, address, completed, listener, allowDiscovery));
        } catch (RejectedExecutionException ignored) {
            // Executors are already shut down by release().
        }
    }

    private void onConnectTimeout(long token, AtomicBoolean completed, ConnectListener listener) {
        // Does nothing for stale attempts or ones the open task already answered; otherwise it
        // closes the port while openPort may still be blocking.
        if (token != generation.get() || !completed.compareAndSet(false, true)) return;
        sdk.closePort();
        listener.onFailure("CONNECT_TIMEOUT", "汉印打印机连接超时，请重试");
    }

    private void onConnectResult(long token, String logicalDeviceName, String address,
                                 AtomicBoolean completed, ConnectListener listener, boolean allowDiscovery) {
        int status = sdk.openPort(app, address);
        if (token != generation.get() || !completed.compareAndSet(false, true)) {
            // A port that opens after the timeout reported is closed again.
            if (status == 0 && token == generation.get()) sdk.closePort();
            return;
        }
        // A zero status without an open port falls through to the failure branches.
        if (status == 0 && sdk.isOpened()) {
            connectedDevice = logicalDeviceName;
            prefs.edit().putString("device_address", address).apply();
            listener.onSuccess();
        } else if (allowDiscovery) {
            // Keeps the same token. Example: the cached address fails, the scan finds the device,
            // the open runs with allowDiscovery false, and a -3 result reports CONNECT_FAILED.
            prefs.edit().remove("device_address").apply();
            discoverAndConnect(token, logicalDeviceName, listener);
        } else if (status == -3) {
            listener.onFailure("CONNECT_FAILED", "该设备不是受支持的汉印打印机");
        } else if (status == -1) {
            listener.onFailure("CONNECT_TIMEOUT", "汉印打印机连接超时，请重试");
        } else {
            listener.onFailure("CONNECT_FAILED", "汉印打印机连接失败");
        }
    }

    private void clearConnectedDevice() {
        connectedDevice = null;
    }
}
