/*
 * A process-wide singleton that keeps the application context of whatever context init last
 * received, so no activity is held.
 */
package peripheral;

import android.content.Context;

/** Holds the application context for the attached peripherals (printers, scales). */
public class PeripheralManager {
    private static final PeripheralManager INSTANCE = new PeripheralManager();
    private Context context;

    public static PeripheralManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
