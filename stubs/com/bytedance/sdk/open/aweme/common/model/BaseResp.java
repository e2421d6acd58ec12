package com.bytedance.sdk.open.aweme.common.model;

/** Stand-in for the Douyin open SDK (sign-in, not served): an answer the Douyin app returns; 0 is success. */
public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
