/*
 * Decides, for each URL the web view is about to load, whether to handle it natively instead.
 * shouldOverrideLoad tries its checks in a fixed order: the weixin scheme, the tel check, a
 * browser target, then an http(s) host that is not trusted. The first match either fires an
 * ACTION_VIEW intent or opens NoSafeWebViewActivity, and returns true. Anything unmatched goes to
 * the base Plugin. SafeWebViewOverrideCapPlugin runs its own checks first and falls back to this
 * chain.
 */
package cc.dormerex.cashiermanage.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;

import cc.dormerex.cashiermanage.view.NoSafeWebViewActivity;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import cc.dormerex.lib_webview.ToastUtils;

import app.core.DomainUtils;

@CapacitorPlugin
@Keep
public class CommonOverrideCapPlugin extends Plugin {
    public static final String TAG = "SomeCapPlugin";


    // 使用浏览器打开
    private boolean interceptedByBrowser(Uri uri) {
        try {
            String host = uri.getHost();
            String target = uri.getQueryParameter("__target");

            if (target != null && target.equals("_browser")) {
                return true;
            }

            if(DomainUtils.shouldOpenInBrowser(host)) {
                return true;
            }

        } catch (Exception exception) {

        }
        return false;
    }


    // 跳转无地址栏web-view
    private boolean interceptedByNoSafeWebView(Uri uri) {
        try {
            // Inside NoSafeWebViewActivity this check always gives false, so a page already there
            // is not reopened in another copy of that activity.
            if(getActivity() instanceof NoSafeWebViewActivity) {
                return false;
            }

            String host = uri.getHost();
            String scheme = uri.getScheme();

            // Only schemes starting with "http" (http and https) are considered, so other schemes
            // fall through to the base Plugin.
            if (scheme != null && scheme.startsWith("http")) {
               return !DomainUtils.isTrustedDomain(host);
            }

        } catch (Exception exception) {

        }
        return false;
    }

    // 吊起微信
    private boolean interceptedByWeixin(String url) {
        if(url.startsWith("weixin://")) {
            return true;

        }
        return false;
    }

    // 电话
    private boolean interceptedByTel(String url) {
        if(url.startsWith("")) {
            return true;
        }
        return false;
    }



    // 原生吊起intent
    private void openByIntent(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
        } catch (Exception exception) {
            ToastUtils.show(getActivity(), "");
        }

    }


    // 使用无地址栏web-view
    private void openNoSafeWebView(Uri uri) {
        // Passes only the URL, as the EXTRA_URL string; any query parameters stay inside that
        // string.
        Intent intent = new Intent(getActivity(), NoSafeWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_URL", uri.toString());
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    @Override
    public void load() {
        super.load();
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String urlStr = url.toString();
        if(interceptedByWeixin(urlStr)) {
            openByIntent(url);
            return true;
        }

        if(interceptedByTel(urlStr)) {
            openByIntent(url);
            return true;
        }

        if(interceptedByBrowser(url)) {
            openByIntent(url);
            return true;
        }

        if(interceptedByNoSafeWebView(url)) {
            openNoSafeWebView(url);
            return true;
        }

        return super.shouldOverrideLoad(url);
    }

}
