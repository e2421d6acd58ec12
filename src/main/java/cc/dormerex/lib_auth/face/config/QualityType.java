package cc.dormerex.lib_auth.face.config;

import androidx.annotation.Keep;

/**
 * 图片质量类型：包括1：低质量，2：中等质量，3:高质量
 */
@Keep
public class QualityType {

    /**
     * 低质量
     */
    public static final int QUALITY_LOW = 1;

    /**
     * 中等质量
     */
    public static final int QUALITY_NORMAL = 2;

    /**
     * 高质量
     */
    public static final int QUALITY_HIGH = 3;
}
