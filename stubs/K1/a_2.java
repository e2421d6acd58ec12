/*
 * Stand-in for the Alipay SDK's H5 pay result model (a billing service, not served by a registry), under
 * the name its callers use: a() is the result code, b() the return page.
 */
package K1;

public class a_2 {
    private final String resultCode;
    private final String returnUrl;

    public a_2(String resultCode, String returnUrl) {
        this.resultCode = resultCode;
        this.returnUrl = returnUrl;
    }

    public String a() {
        return resultCode;
    }

    public String b() {
        return returnUrl;
    }
}
