/*
 * A Runnable that ends one BluetoothScanner scan without reporting to its callback. It passes its
 * stored per-scan state to BluetoothScanner.runCancelTask, which reaches finishScan with
 * notifyCallback false. findByName builds one per scan and stores it in pendingTask and cancelRef,
 * and cancelPendingTask runs it. Once the scan has ended, the shared done flag makes a run do
 * nothing.
 */
package app.label.printer;

import android.content.BroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class CancelTask implements Runnable {
    public final BluetoothScanner scanner;
    public final AtomicBoolean done;
    public final BroadcastReceiver receiver;
    public final AtomicReference discoveryRef;
    public final AtomicReference timeoutRef;
    public final BluetoothScanner.ScanCallback callback;
    public final AtomicReference cancelRef;

    public CancelTask(BluetoothScanner scanner, AtomicBoolean done, BroadcastReceiver receiver, AtomicReference discoveryRef, AtomicReference timeoutRef, BluetoothScanner.ScanCallback callback, AtomicReference cancelRef) {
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
        BluetoothScanner.runCancelTask(this.scanner, this.done, this.receiver, this.discoveryRef, this.timeoutRef, this.callback, this.cancelRef);
    }
}
