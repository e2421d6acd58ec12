/*
 * A process-wide singleton holding the application context of whatever context init last received,
 * so no activity is kept alive.
 */
package hardware;

import android.content.Context;

/** Holds the application context for the device's own hardware (scanner keys, display). */
public class HardwareManager {
    private static final HardwareManager INSTANCE = new HardwareManager();
    private Context context;

    public static HardwareManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
