package com.baidu.idl.face.platform;

/** Stand-in for the face SDK's liveness actions (the SDK is not served). */
public enum LivenessTypeEnum {
    Eye, Mouth, HeadUp, HeadDown, HeadLeft, HeadRight
}
