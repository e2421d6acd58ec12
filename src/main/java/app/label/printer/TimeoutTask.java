/*
 * A Runnable that BluetoothScanner.findByName posts on the main-thread handler 13 seconds after a
 * scan starts. It passes its stored per-scan state to runTimeoutTask, which ends the scan with
 * DEVICE_NOT_FOUND through finishScan. finishScan removes it from the handler when the scan ends
 * sooner, and the shared done flag turns any later run into a no-op.
 */
package app.label.printer;

import android.content.BroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class TimeoutTask implements Runnable {
    public final BluetoothScanner scanner;
    public final AtomicBoolean done;
    public final BroadcastReceiver receiver;
    public final AtomicReference discoveryRef;
    public final AtomicReference timeoutRef;
    public final BluetoothScanner.ScanCallback callback;
    public final AtomicReference cancelRef;

    public TimeoutTask(BluetoothScanner scanner, AtomicBoolean done, BroadcastReceiver receiver, AtomicReference discoveryRef, AtomicReference timeoutRef, BluetoothScanner.ScanCallback callback, AtomicReference cancelRef) {
        this.scanner = scanner;
        this.done = done;
        this.receiver = receiver;
        this.discoveryRef = discoveryRef;
        this.timeoutRef = timeoutRef;
        this.callback = callback;
        this.cancelRef = cancelRef;
    }

    @Override
    public final void run() {
        BluetoothScanner.runTimeoutTask(this.scanner, this.done, this.receiver, this.discoveryRef, this.timeoutRef, this.callback, this.cancelRef);
    }
}
