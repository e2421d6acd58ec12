package cc.dormerex.lib_douyin.dyapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;

import androidx.annotation.Keep;

/**
 * Entry activity the Douyin app returns to after an authorization request. Every callback goes to
 * the static douYinApiUtils, so that field must be set before a result arrives.
 */
@Keep
public class DouYinEntryActivity extends Activity implements IApiEventHandler {
    // 抖音开放平台api
    DouYinOpenApi douYinOpenApi;

    /**
     * Set by DouYinApiUtils each time it gets its API object. It stays null if no request went
     * through that class (as in a process started for the answer); the answer is then dropped.
     */
    public static DouYinApiUtils douYinApiUtils;

    public static void setDouYinApiUtils(DouYinApiUtils douYinApiUtils) {
        DouYinEntryActivity.douYinApiUtils = douYinApiUtils;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        douYinOpenApi = DouYinOpenApiFactory.create(this);

        douYinOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        douYinApiUtils.eventHandler.onReq(baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (douYinApiUtils != null) douYinApiUtils.eventHandler.onResp(baseResp);
        // Finish once the response has been handed on, so this activity does not stay on the back
        // stack.
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        if (douYinApiUtils != null) douYinApiUtils.eventHandler.onErrorIntent(intent);
        finish();
    }
}
