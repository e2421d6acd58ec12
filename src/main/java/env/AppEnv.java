/*
 * Two static strings, both empty until their setters run; each setter just replaces the value.
 */
package env;

/** The server address and app tags that MainActivity settles on, for the rest of the process. */
public class AppEnv {
    private static String baseUrl = "";
    private static String appTags = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setAppTags(String tags) {
        appTags = tags;
    }
}
