/*
 * Starts a Douyin authorization for the user_info scope and hands the result to an AuthCallback.
 * authorizeWithState stores the callback, writes the boolean into the request's state string and
 * registers this object with DouYinEntryActivity before sending. That activity forwards the SDK's
 * answer to eventHandler, which reports either the auth code with the flag read back from state,
 * or the error. Only the object that most recently sent a request receives answers.
 */
package cc.dormerex.lib_douyin.dyapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;

public class DouYinApiUtils {
    private Activity activity;
    // 抖音开放平台api
    private DouYinOpenApi openApi;
    private AuthCallback callback;

    public DouYinApiUtils(Activity activity) {
        this.activity = activity;
    }

    public IApiEventHandler eventHandler = new IApiEventHandler() {
        @Override
        public void onReq(BaseReq baseReq) {
        }

        @Override
        public void onResp(BaseResp baseResp) {
            // type为2时是授权回调
            if (baseResp.getType() == 2) {
                Authorization.Response response = (Authorization.Response) baseResp;
                if (baseResp.isSuccess()) {
                    boolean state = false;
                    // Only a non-empty state that parses as true, ignoring case, gives true. For
                    // example, "true" from authorizeWithState(cb, true) comes back true, while
                    // "false", "null" or no state give false.
                    if (!TextUtils.isEmpty(response.state) && Boolean.parseBoolean(response.state)) {
                        state = true;
                    }
                    if (callback != null) {
                        callback.onAuthSuccess(response.authCode, state);
                    }
                } else {
                    if (callback != null) {
                        callback.onAuthFailure(baseResp.errorCode, baseResp.errorMsg);
                    }
                }
            }
        }

        @Override
        public void onErrorIntent(Intent intent) {
            if (callback != null) {
                // -1 marks an intent the SDK could not read, as opposed to an error code carried
                // by a response.
                callback.onAuthFailure(-1,"intent出错啦");
            }
        }
    };

    private DouYinOpenApi ensureOpenApi() {
        if (openApi == null) {
            openApi = DouYinOpenApiFactory.create(activity);
        }
        // 让DouYinEntryActivity的回调走到当前对象
        DouYinEntryActivity.setDouYinApiUtils(this);
        return openApi;
    }


    public void authorize(AuthCallback callback) {
        authorizeWithState(callback,false);
    }

    public void authorizeWithState(AuthCallback callback,Boolean state) {
        this.callback = callback;
        Authorization.Request request = new Authorization.Request();
        request.scope = "user_info";
        // A null Boolean becomes the string "null", which onResp reads back as false.
        request.state = String.valueOf(state);
        request.callerLocalEntry = DouYinEntryActivity.class.getName();
        ensureOpenApi().authorize(request);
    }


    public interface AuthCallback {
        public void onAuthSuccess(String code, boolean state);
        public void onAuthFailure(int errorCode,String errorMsg);
    }
}
