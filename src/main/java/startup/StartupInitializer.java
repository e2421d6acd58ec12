package startup;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

/** Starts what must run once per process after consent: the process lifecycle the web screens observe. */
public class StartupInitializer {

    public static void init(Application application) {
        ProcessLifecycleOwner.get();
    }
}
