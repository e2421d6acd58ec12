/*
 * Finds the Bluetooth address of a classic or dual-mode device whose name equals a given name. It
 * looks among bonded devices first and otherwise runs a discovery. For a discovery, findByName
 * registers a receiver for found, started and finished broadcasts, posts a discovery start and a
 * 13 second timeout on the main-thread handler, and records a CancelTask in pendingTask. Every way
 * a discovery scan can end goes through finishScan. There the scan's own done flag lets only the
 * first ending clean up and report.
 */
package app.label.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class BluetoothScanner {

    interface ScanCallback {
        void onDeviceFound(String address);

        void onFailure(String code, String message);
    }

    private final Application application;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the cancel task of the scan in progress, or null. Only one scan is tracked, so a new
     * findByName first cancels the previous one.
     */
    private final AtomicReference<Runnable> pendingTask = new AtomicReference<Runnable>();

    BluetoothScanner(Application application) {
        this.application = application;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    // stops a running scan without notifying its callback
    void cancelPendingTask() {
        // getAndSet hands the task to at most one caller, so a cancel and finishScan's
        // compareAndSet never both claim it.
        Runnable pending = pendingTask.getAndSet(null);
        if (pending != null) {
            pending.run();
        }
    }

    void findByName(final String targetName, final ScanCallback callback) {
        cancelPendingTask();
        if (adapter == null) {
            callback.onFailure("BLUETOOTH_UNAVAILABLE", "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259");
            return;
        }
        if (!adapter.isEnabled()) {
            callback.onFailure("BLUETOOTH_DISABLED", "\u8bf7\u5148\u5f00\u542f\u84dd\u7259");
            return;
        }

        // A bonded match is answered at once, without registering a receiver or touching
        // discovery.
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                if (isPrinterDevice(device) && targetName.equals(device.getName())) {
                    callback.onDeviceFound(device.getAddress());
                    return;
                }
            }
        }

        // done is shared by every path that ends this scan. finishScan flips it from false to true
        // once, so later broadcasts, the timeout or a cancel become no-ops.
        final AtomicBoolean done = new AtomicBoolean(false);
        // Set once this scan's discovery has started, so the finished broadcast of a discovery
        // cancelled before it is ignored.
        final AtomicBoolean started = new AtomicBoolean(false);
        // The task references are filled in after the receiver and tasks are built, because each
        // task needs the others in order to remove them. They are read with get() at the moment
        // they are used, and finishScan accepts null discovery and timeout tasks.
        final AtomicReference<Runnable> discoveryRef = new AtomicReference<Runnable>();
        final AtomicReference<Runnable> timeoutRef = new AtomicReference<Runnable>();
        final AtomicReference<Runnable> cancelRef = new AtomicReference<Runnable>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                    } else {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    if (device != null && isPrinterDevice(device) && targetName.equals(device.getName())) {
                        finishScan(done, this, discoveryRef.get(), timeoutRef.get(), callback, device.getAddress(), null, null, true, cancelRef.get());
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    started.set(true);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && started.get()) {
                    finishScan(done, this, discoveryRef.get(), timeoutRef.get(), callback, null, "DEVICE_NOT_FOUND", "\u672a\u641c\u7d22\u5230\u7ed1\u5b9a\u7684\u4ef7\u7b7e\u6253\u5370\u673a", true, cancelRef.get());
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(receiver, intentFilter);
        }
        Runnable discoveryTask = new Runnable() {
            @Override
            public void run() {
                startDiscoveryOrFail(done, receiver, discoveryRef, timeoutRef, callback, cancelRef);
            }
        };
        Runnable timeoutTask = new TimeoutTask(this, done, receiver, discoveryRef, timeoutRef, callback, cancelRef);
        discoveryRef.set(discoveryTask);
        timeoutRef.set(timeoutTask);
        Runnable cancelTask = new CancelTask(this, done, receiver, discoveryRef, timeoutRef, callback, cancelRef);
        cancelRef.set(cancelTask);
        pendingTask.set(cancelTask);

        // A discovery already running is cancelled and the new start is delayed by 400 ms. The old
        // discovery's finished broadcast is ignored because started stays false until this scan's
        // own STARTED broadcast arrives.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            handler.postDelayed(discoveryTask, 400L);
        } else {
            handler.post(discoveryTask);
        }
        // The 13000 ms timeout counts from now, so any 400 ms start delay comes out of it. When it
        // fires, the scan ends with DEVICE_NOT_FOUND.
        handler.postDelayed(timeoutTask, 13000L);
    }

    /**
     * Only classic and dual-mode devices count. A Low Energy-only or unknown device is skipped
     * even when its name matches.
     */
    private boolean isPrinterDevice(BluetoothDevice device) {
        int type = device.getType();
        return type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    /**
     * Ends one scan at most once. pendingTask is cleared only if it still holds this scan's cancel
     * task, which leaves a newer scan's task in place. Removing the posted runnables stops a
     * delayed start or the timeout from firing later. The callback runs last, after all cleanup,
     * and is skipped for a cancel.
     */
    private void finishScan(AtomicBoolean done, BroadcastReceiver receiver, Runnable discoveryTask, Runnable timeoutTask, ScanCallback callback, String deviceAddress, String errorCode, String errorMessage, boolean notifyCallback, Runnable cancelTask) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        pendingTask.compareAndSet(cancelTask, null);
        if (discoveryTask != null) {
            handler.removeCallbacks(discoveryTask);
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        try {
            application.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
        if (!notifyCallback) {
            return;
        }
        if (deviceAddress != null) {
            callback.onDeviceFound(deviceAddress);
        } else {
            callback.onFailure(errorCode, errorMessage);
        }
    }

    /**
     * These static entry points let CancelTask and TimeoutTask, which are separate classes, reach
     * the private methods that end a scan.
     */
    public static void runCancelTask(BluetoothScanner scanner, AtomicBoolean done, BroadcastReceiver receiver, AtomicReference discoveryRef, AtomicReference timeoutRef, ScanCallback callback, AtomicReference cancelRef) {
        scanner.cancelScan(done, receiver, discoveryRef, timeoutRef, callback, cancelRef);
    }

    public static void runTimeoutTask(BluetoothScanner scanner, AtomicBoolean done, BroadcastReceiver receiver, AtomicReference discoveryRef, AtomicReference timeoutRef, ScanCallback callback, AtomicReference cancelRef) {
        scanner.failDeviceNotFound(done, receiver, discoveryRef, timeoutRef, callback, cancelRef);
    }

    private void startDiscoveryOrFail(AtomicBoolean done, BroadcastReceiver receiver, AtomicReference discoveryRef, AtomicReference timeoutRef, ScanCallback callback, AtomicReference cancelRef) {
        // A start that runs after the scan has already ended does nothing. A false return from
        // startDiscovery ends the scan with BLUETOOTH_SCAN_FAILED.
        if (!done.get() && !adapter.startDiscovery()) {
            finishScan(done, receiver, (Runnable) discoveryRef.get(), (Runnable) timeoutRef.get(), callback, null, "BLUETOOTH_SCAN_FAILED", "\u84dd\u7259\u641c\u7d22\u542f\u52a8\u5931\u8d25", true, (Runnable) cancelRef.get());
        }
    }

    private void failDeviceNotFound(AtomicBoolean done, BroadcastReceiver receiver, AtomicReference discoveryRef, AtomicReference timeoutRef, ScanCallback callback, AtomicReference cancelRef) {
        finishScan(done, receiver, (Runnable) discoveryRef.get(), (Runnable) timeoutRef.get(), callback, null, "DEVICE_NOT_FOUND", "\u672a\u641c\u7d22\u5230\u7ed1\u5b9a\u7684\u4ef7\u7b7e\u6253\u5370\u673a", true, (Runnable) cancelRef.get());
    }

    private void cancelScan(AtomicBoolean done, BroadcastReceiver receiver, AtomicReference discoveryRef, AtomicReference timeoutRef, ScanCallback callback, AtomicReference cancelRef) {
        finishScan(done, receiver, (Runnable) discoveryRef.get(), (Runnable) timeoutRef.get(), callback, null, null, null, false, (Runnable) cancelRef.get());
    }
}
