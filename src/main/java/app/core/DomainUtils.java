package app.core;

import android.text.TextUtils;

/** Utility class for domain-related checks and operations. */
public abstract class DomainUtils {

  /**
   * Check if a host is exactly the app's main host.
   *
   * @param host The host to check
   * @return true if the host is "d.shop-one.example", false otherwise
   */
  public static boolean isAppHost(String host) {
    // This is an exact, case-sensitive match, so any other subdomain returns false.
    return host != null && host.equals("d.shop-one.example");
  }

  /**
   * Check if a link to this host leaves the app for the browser (the app's main host).
   *
   * @param host The host to check
   * @return true if the host is the app's main host
   */
  public static boolean shouldOpenInBrowser(String host) {
    return isAppHost(host);
  }

  /**
   * Check if a host belongs to the app's domains.
   *
   * @param host The host to check
   * @return true if the host is one of the app's domains, false otherwise
   */
  public static boolean isAppDomain(String host) {
    if (TextUtils.isEmpty(host)) {
      return false;
    }
    // Check both app domains
    return matchesDomain(host, "shop-one.example") || matchesDomain(host, "shop-two.example");
  }

  private static boolean matchesDomain(String host, String domain) {
    // The suffix check needs a leading dot. "xshop-one.example" fails, while "a.shop-one.example"
    // passes. Comparison is case-sensitive.
    return host.equals(domain) || host.endsWith("." + domain);
  }

  /**
   * Check if a host is trusted (app domains + alipay.com).
   *
   * @param host The host to check
   * @return true if the domain is trusted, false otherwise
   */
  public static boolean isTrustedDomain(String host) {
    if (TextUtils.isEmpty(host)) {
      return false;
    }
    // Check for the app domains and alipay.com
    return isAppDomain(host) || matchesDomain(host, "alipay.com");
  }

  /**
   * Get the whitelisted host patterns.
   *
   * @return Array of whitelisted domain patterns
   */
  public static String[] getWhitelistPatterns() {
    // isAppDomain and isTrustedDomain do not consult these wildcard patterns, and one of them
    // carries a port. A new array is returned on every call.
    return new String[] {
      "*.shop-one.example", "*.shop-two.example", "*.alipay.com", "*.shop-two.example:3009"
    };
  }
}
