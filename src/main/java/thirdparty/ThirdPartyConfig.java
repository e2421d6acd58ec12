package thirdparty;

/** The third-party app id the app was set up with. */
public class ThirdPartyConfig {
    private static String appId = "";

    public static void setAppId(String id) {
        appId = id;
    }
}
