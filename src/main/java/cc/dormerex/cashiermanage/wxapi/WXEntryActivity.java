/*
 * Exists only long enough to pass its launching intent to the shared WeChat API with the shared
 * event handler, then closes.
 */
package cc.dormerex.cashiermanage.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_wechat.WxApiManager;

/** WeChat starts this activity with its answer (login, share); it hands it to WxApiHelper. */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxApiHelper helper = WxApiManager.instance();
        helper.api.handleIntent(getIntent(), helper.eventHandler);
        // Finishes at once, because the activity shows no content of its own.
        finish();
    }
}
