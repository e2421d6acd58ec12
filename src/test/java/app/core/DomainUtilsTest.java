package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host rules the web screens use to decide which links stay in the app. */
@RunWith(RobolectricTestRunner.class)
public class DomainUtilsTest {

    @Test
    public void appAndTrustedDomainsNeedADotBeforeTheSuffix() {
        assertTrue(DomainUtils.isAppDomain("shop-one.example"));
        assertTrue(DomainUtils.isAppDomain("a.shop-two.example"));
        assertFalse(DomainUtils.isAppDomain("xshop-one.example"));
        assertFalse(DomainUtils.isAppDomain(""));
        assertTrue(DomainUtils.isTrustedDomain("mapi.alipay.com"));
        assertFalse(DomainUtils.isTrustedDomain("alipay.com.evil.example"));
        assertFalse(DomainUtils.isTrustedDomain(null));
    }

    @Test
    public void appHostIsAnExactMatch() {
        assertTrue(DomainUtils.isAppHost("d.shop-one.example"));
        assertFalse(DomainUtils.isAppHost("D.shop-one.example"));
        assertFalse(DomainUtils.isAppHost(null));
    }
}
