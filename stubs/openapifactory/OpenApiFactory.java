package openapifactory;

import android.app.Activity;

import openapi.OpenApi;

/** Stand-in for the Douyin open SDK's factory (sign-in, not served). */
public class OpenApiFactory {

    public static OpenApi create(Activity activity) {
        return new OpenApi();
    }
}
