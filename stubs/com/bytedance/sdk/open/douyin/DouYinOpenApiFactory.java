package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/** Stand-in for the Douyin open SDK's factory (sign-in, not served). */
public class DouYinOpenApiFactory {

    /**
     * The activity is ignored here; the SDK launches Douyin from it.
     */
    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi();
    }
}
