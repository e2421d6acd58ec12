package com.bytedance.sdk.open.aweme.common.model;

/** Stand-in for the Douyin open SDK (sign-in, not served): a request to the Douyin app. */
public abstract class BaseReq {
}
