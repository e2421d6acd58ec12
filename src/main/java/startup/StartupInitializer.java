package startup;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

/** Run once after consent. The process lifecycle the web screens observe is started by the manifest's androidx-startup provider; this only looks it up. */
public class StartupInitializer {

    public static void init(Application application) {
        ProcessLifecycleOwner.get();
    }
}
