/*
 * Collects the bridge settings through a Builder whose setters write straight into a single
 * config, and build returns that same object. By default the loading and error pages are shown,
 * html5Mode is on and navigation is "custom". isAllowed is the only method with logic, deciding
 * which hosts the WebView loads itself.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;

/** The settings of a WebViewBridge, one name each. */
public class BridgeConfig {
    private String startUrl;
    private String[] whitelist;
    private String appTags;
    private boolean loggingEnabled;
    private boolean webDebugEnabled;
    private boolean showLoading = true;
    private boolean showErrorPage = true;
    private boolean html5Mode = true;
    private String navigationMode = "custom";

    public String getStartUrl() {
        return startUrl;
    }

    public String getAppTags() {
        return appTags;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isWebDebugEnabled() {
        return webDebugEnabled;
    }

    public boolean isShowErrorPage() {
        return showErrorPage;
    }

    public boolean isHtml5Mode() {
        return html5Mode;
    }

    public String getNavigationMode() {
        return navigationMode;
    }

    /**
     * Whether the WebView may load a URL itself: its host (or host:port) matches a whitelist pattern
     * ("*" any host, "*.a.example" a.example and its subdomains) or is the start URL's host. No
     * whitelist allows every host.
     */
    public boolean isAllowed(Uri url) {
        String host = url.getHost();
        // String.valueOf turns a null startUrl into "null", whose parsed host is null, so it
        // matches no host.
        if (whitelist == null || (host != null && host.equals(Uri.parse(String.valueOf(startUrl)).getHost()))) {
            return true;
        }
        // getPort gives -1 when the URL names no port, e.g. "a.example:-1".
        String hostPort = host + ":" + url.getPort();
        for (String pattern : whitelist) {
            // E.g. "*.a.example" ends as (..*\.)?a\.example, which matches a.example and
            // x.a.example; "*" alone ends as .*. matches() requires the whole host to match.
            String regex = pattern.replace(".", "\\.").replace("*\\.", "(.*\\.)?").replace("*", ".*");
            // Both the bare host and host:port are tried, so a pattern can pin a port.
            if (host != null && (host.matches(regex) || hostPort.matches(regex))) {
                return true;
            }
        }
        // With a whitelist set, URLs with no host and unmatched hosts are refused.
        return false;
    }

    public static class Builder {
        private final BridgeConfig config = new BridgeConfig();

        public Builder(Context context) {
        }

        public Builder setStartUrl(String startUrl) {
            config.startUrl = startUrl;
            return this;
        }

        public Builder setWhitelist(String[] whitelist) {
            config.whitelist = whitelist;
            return this;
        }

        /** Appended to the WebView's user agent, so the page knows it runs in this app. */
        public Builder setAppTags(String appTags) {
            config.appTags = appTags;
            return this;
        }

        /** Logs each plugin call (AppLogger). */
        public Builder setLoggingEnabled(boolean enabled) {
            config.loggingEnabled = enabled;
            return this;
        }

        public Builder setWebDebugEnabled(boolean enabled) {
            config.webDebugEnabled = enabled;
            return this;
        }

        public Builder setShowLoading(boolean showLoading) {
            config.showLoading = showLoading;
            return this;
        }

        public Builder setShowErrorPage(boolean showErrorPage) {
            config.showErrorPage = showErrorPage;
            return this;
        }

        /** On (default): a page navigation under the offline bundle falls back to its index.html (NetworkInterceptor). */
        public Builder setHtml5Mode(boolean html5Mode) {
            config.html5Mode = html5Mode;
            return this;
        }

        /** "auto": back walks the WebView history, then closes; "custom" (default): back goes to the page's listeners. */
        public Builder setNavigationMode(String navigationMode) {
            config.navigationMode = navigationMode;
            return this;
        }

        /**
         * Returns the same instance every time, so setter calls made after build still change the
         * returned config.
         */
        public BridgeConfig build() {
            return config;
        }
    }
}
