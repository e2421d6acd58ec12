/*
 * Keeps the Application given to init in a static field; a later init replaces it.
 */
package core;

import android.app.Application;

/** Holds the application for the shared libraries, once consent is given. */
public class CoreLibrary {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }
}
