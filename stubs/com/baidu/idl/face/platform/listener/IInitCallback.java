package com.baidu.idl.face.platform.listener;

/** Stand-in for the face SDK's licence-check callback (the SDK is not served). */
public interface IInitCallback {
    void initSuccess();

    void initFailure(int errCode, String errMsg);
}
