package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

/**
 * Stand-in for the Douyin open SDK's API object (sign-in, not served). There is no Douyin app here:
 * authorize starts nothing. An answer arrives only when an intent is delivered to the entry activity,
 * with the int extra "type" (2 = authorization) and the extras Authorization.Response reads.
 */
public class DouYinOpenApi {

    public void authorize(Authorization.Request request) {
    }

    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || intent.getIntExtra("type", 0) != Authorization.Response.TYPE) {
            handler.onErrorIntent(intent);
            return false;
        }
        handler.onResp(new Authorization.Response(intent.getExtras()));
        return true;
    }
}
