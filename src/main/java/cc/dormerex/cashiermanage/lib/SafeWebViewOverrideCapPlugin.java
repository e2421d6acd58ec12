/*
 * Adds two checks in front of the common URL routing for pages shown in the safe web view. An
 * AliPay URL that AlipayInterceptor claims counts as handled, with nothing more done here. A
 * trusted host requested with __target=_activity opens a new SafeWebViewActivity with navigation
 * extras. Every other URL falls back to CommonOverrideCapPlugin.shouldOverrideLoad.
 */
package cc.dormerex.cashiermanage.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import alipay.AlipayInterceptor;

import androidx.annotation.Keep;

import cc.dormerex.cashiermanage.view.SafeWebViewActivity;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import app.core.DomainUtils;

@CapacitorPlugin
@Keep
public class SafeWebViewOverrideCapPlugin extends CommonOverrideCapPlugin {


    // 阿里支付
    private boolean interceptedByAliPay(Uri uri) {
        // Hands the activity, the bridge's web view and the URL string to AlipayInterceptor. A
        // true result means the interceptor took the URL and the load is stopped.
        return AlipayInterceptor.intercept(getActivity(), this.bridge.getWebView(), uri.toString());
    }


    // 跳转活动里的web-view
    private boolean interceptedBySafeWebView(Uri uri) {
        try {
            String host = uri.getHost();
            String target = uri.getQueryParameter("__target");
            if(host != null && host.equals("")) {
                return true;
            }
            // The _activity target is honoured only for trusted hosts. An untrusted one returns
            // false here and may then be opened in NoSafeWebViewActivity by the common chain.
            if(target != null && target.equals("_activity")) {
                return DomainUtils.isTrustedDomain(host);
            }
        } catch (Exception exception) {

        }
        return false;
    }


    // 使用安全web-view
    private void openSafeWebView(Uri uri) {
        Intent intent = new Intent(getActivity(), SafeWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_URL", uri.toString());
        // getQueryParameter returns null when a parameter is absent, so the navigation extras may
        // be stored as null and the receiving activity has to handle that.
        bundle.putString("EXTRA_ACTIONBAR_STYLE", uri.getQueryParameter("__navigationStyle"));
        bundle.putString("EXTRA_NAVIGATION_MODE", uri.getQueryParameter("__navigationMode"));

        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        if(interceptedByAliPay(url)) {
            return true;
        }


        if(interceptedBySafeWebView(url)) {
            openSafeWebView(url);
            return true;
        }


        // Falls back to the weixin, tel, browser and no-address-bar checks of the parent.
        return super.shouldOverrideLoad(url);
    }

}
