package com.baidu.idl.face.platform;

/** Stand-in for the face SDK's detection outcomes (the SDK is not served). */
public enum FaceStatusNewEnum {
    /**
     * Only two outcomes here; the SDK's enum has many more.
     */
    OK, DetectRemindCodeTimeout
}
