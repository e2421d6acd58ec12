/*
 * Holds one static provider for the device id. getId asks that provider on every call, so a later
 * setIdProvider changes the source at once.
 */
package cc.dormerex.lib_app.app;

/**
 * The device id the App plugin reports (getDeviceID, getInfo). The application sets where it comes
 * from (App.initAnalytics: the analytics SDK's id); until then it is null.
 */
public class AppIdentity {
    private static IdProvider idProvider;

    public static void setIdProvider(IdProvider provider) {
        idProvider = provider;
    }

    public static String getId() {
        return idProvider == null ? null : idProvider.getId();
    }

    public abstract static class IdProvider {
        protected abstract String getId();
    }
}
