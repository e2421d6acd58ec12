package com.bytedance.sdk.open.aweme.authorize.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

/** Stand-in for the Douyin open SDK (sign-in, not served): the authorization request and its answer (type 2). */
public class Authorization {

    public static class Request extends BaseReq {
        public String scope;
        public String state;
        public String callerLocalEntry;
    }

    public static class Response extends BaseResp {
        public static final int TYPE = 2;
        public String authCode;
        public String state;

        /** Reads the extras of the intent the Douyin app returns: error_code, error_msg, auth_code, state. */
        public Response(Bundle extras) {
            errorCode = extras.getInt("error_code");
            errorMsg = extras.getString("error_msg");
            authCode = extras.getString("auth_code");
            state = extras.getString("state");
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
