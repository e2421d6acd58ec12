/*
 * Process-wide registry that maps string labels to lists of DataRunnable listeners. dispatch runs
 * each listener for a label synchronously on the calling thread, in registration order, after
 * handing it the params map. Instance methods lock the single instance, so registering waits until
 * a running dispatch finishes.
 */
package cc.dormerex.lib_app.sqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventBus {

    private static EventBus instance;

    private HashMap listeners;

    private EventBus() {
        listeners = new HashMap();
    }

    public synchronized static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void addListener(String label, DataRunnable listener) {
        ArrayList targets = (ArrayList) listeners.get(label);
        if (targets == null) {
            targets = new ArrayList();
            listeners.put(label, targets);
        }
        // Duplicates are not checked, so adding the same listener twice makes it run twice per
        // dispatch.
        targets.add(listener);
    }

    public synchronized void dispatch(String label, Map params) {
        ArrayList targets = (ArrayList) listeners.get(label);
        if (targets != null) {
            for (DataRunnable target : new ArrayList<DataRunnable>(targets)) { // To prevent ConcurrentModificationException
                // Every listener receives the same map object, so changes made by one listener are
                // visible to the next.
                target.setParams(params);
                target.run();
            }
        }
    }

}
