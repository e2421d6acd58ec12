/*
 * A plain holder with getters only; Gson fills the fields by matching JSON keys to their names.
 */
package quality;

/**
 * Face image quality thresholds for one quality level (see QualityType), read from
 * assets/quality_config.json.
 */
public class QualityConfig {
    /**
     * A key missing from the JSON leaves its field at 0.
     */
    private float blurness, minBrightness, maxBrightness;
    private float leftEyeOcclusion, rightEyeOcclusion, noseOcclusion, mouthOcclusion;
    private float leftContourOcclusion, rightContourOcclusion, chinOcclusion;
    /**
     * The head angles are whole numbers; a fractional JSON value here makes Gson fail, and
     * QualityConfigManager then keeps no config.
     */
    private int headPitch, headYaw, headRoll;

    public float getBlurness() { return blurness; }
    public float getMinBrightness() { return minBrightness; }
    public float getMaxBrightness() { return maxBrightness; }
    public float getLeftEyeOcclusion() { return leftEyeOcclusion; }
    public float getRightEyeOcclusion() { return rightEyeOcclusion; }
    public float getNoseOcclusion() { return noseOcclusion; }
    public float getMouthOcclusion() { return mouthOcclusion; }
    public float getLeftContourOcclusion() { return leftContourOcclusion; }
    public float getRightContourOcclusion() { return rightContourOcclusion; }
    public float getChinOcclusion() { return chinOcclusion; }
    public int getHeadPitch() { return headPitch; }
    public int getHeadYaw() { return headYaw; }
    public int getHeadRoll() { return headRoll; }
}
