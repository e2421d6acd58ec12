/*
 * Holds the process-wide face SDK setup as static state. initLicense stores the application
 * context, initialises the image encryptor and starts the SDK licence check. setFaceConfig then
 * loads the low-quality thresholds, builds a random list of liveness actions and writes both, with
 * fixed detection settings, into the SDK's face config; setDeviceType re-runs it with the stored
 * action count. setRandomLivenessList later rebuilds only the action list, with a given chance.
 * FaceLiveness reads the shared action list to choose its activity, and setFaceConfig needs
 * initLicense to have run first for the stored context.
 */
package cc.dormerex.lib_auth.face;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_auth.face.config.DeviceType;
import cc.dormerex.lib_auth.face.config.QualityType;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.listener.IInitCallback;

import androidx.annotation.Keep;

import crypto.ImageEncryptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quality.QualityConfig;
import quality.QualityConfigManager;

public class FaceLivenessHelper {
    /**
     * Not changed here, so the SDK is told not to randomise the order; the choice of actions is
     * still random through buildLivenessList.
     */
    private static boolean randomLiveness = false;
    /**
     * Raw list of LivenessTypeEnum values, cleared and refilled in place; the same list object
     * goes to the SDK config and is returned by getLivenessList.
     */
    private static List livenessTypes = new ArrayList();
    /**
     * buildLivenessList picks one action fewer than this count, so the default of 2 yields one
     * action.
     */
    private static int livenessCount = 2;
    private static DeviceType deviceType = DeviceType.Mobile;
    private static Context appContext;
    private static final LivenessTypeEnum[] allLivenessTypes = {
            LivenessTypeEnum.Eye,
            LivenessTypeEnum.Mouth,
            LivenessTypeEnum.HeadUp,
            LivenessTypeEnum.HeadDown,
            LivenessTypeEnum.HeadLeft,
            LivenessTypeEnum.HeadRight
    };

    @Keep
    public interface InitCallback {
        /**
         * 初始化成功
         */
        void initSuccess();

        /**
         * 初始化失败
         *
         * @param errCode      错误码
         * @param errorMessage 失败的具体描述。
         */
        void initFailure(int errCode, String errorMessage);
    }

    /**
     * Picks needNum - 1 distinct actions without replacement, and 0 or 1 leaves the list empty.
     * Example: for needNum 3 the first draw is an index in 0..5, say 2 (HeadUp); HeadRight moves
     * into slot 2 and the array shrinks to five, and the second draw comes from 0..4.
     */
    private static void buildLivenessList(int needNum) {
        livenessTypes.clear();

        if(needNum <= 1){
            return;
        }

        LivenessTypeEnum[] rolls = Arrays.copyOf(allLivenessTypes,allLivenessTypes.length);

        while (livenessTypes.size() < needNum - 1) {
            int index = (int) (Math.random() * rolls.length) ;

            if(rolls[index] == null){
                continue;
            }

            livenessTypes.add(rolls[index]);

            // Swap-remove: the last entry fills the chosen slot and the copy drops the last slot,
            // so no action is picked twice.
            rolls[index] = rolls[rolls.length - 1];

            rolls = Arrays.copyOf(rolls,rolls.length - 1);
        }
    }

    public static List getLivenessList(){
        // Returns the live list, not a copy, so callers see later rebuilds.
        return livenessTypes;
    }

    @Keep
    public static DeviceType getDeviceType(){
        return deviceType;
    }

    @Keep
    public static FaceLiveness getFaceLiveness(AppCompatActivity activity){
        return new FaceLiveness(activity);
    }

    @Keep
    public static void initLicense(Context context,String licenseID, String licenseFileName,InitCallback callback){
        // Stored for setFaceConfig, which loads the quality thresholds with it.
        FaceLivenessHelper.appContext = context;

        ImageEncryptor.init(context);

        // The callback is forwarded unchanged; FaceLiveness checks the SDK's init flag before each
        // launch.
        FaceSDKManager.getInstance().initialize(context, licenseID, licenseFileName,new IInitCallback() {
            @Override
            public void initSuccess() {
                callback.initSuccess();
            }

            @Override
            public void initFailure(int errCode, String errMsg) {
                callback.initFailure(errCode, errMsg);
            }
        });
    }

    @Keep
    public static void setDeviceType(DeviceType newDeviceType){
        deviceType = newDeviceType;

        // Re-applies the whole config so the device-dependent sizes and ratios take effect; this
        // also redraws the random actions.
        FaceLivenessHelper.setFaceConfig(livenessCount);
    }

    @Keep
    public static void setFaceConfig(int newLivenessCount) {
        livenessCount = newLivenessCount;

        // Always loads the low-quality preset; if the manager returns no config, the SDK config
        // stays untouched although livenessCount has already been updated.
        QualityConfigManager.getInstance().load(FaceLivenessHelper.appContext,QualityType.QUALITY_LOW);

        QualityConfig params = QualityConfigManager.getInstance().getConfig();

        if(params == null){
            return;
        }

        // 获取传入的检测参数，并设置到sdk中
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        // 设置活体动作，通过设置list，LivenessTypeEunm.Eye, LivenessTypeEunm.Mouth,
        // LivenessTypeEunm.HeadUp, LivenessTypeEunm.HeadDown, LivenessTypeEunm.HeadLeft,
        // LivenessTypeEunm.HeadRight
        FaceLivenessHelper.buildLivenessList(livenessCount);
        // The SDK gets the same list object that getLivenessList returns.
        config.setLivenessTypeList(FaceLivenessHelper.livenessTypes);

        // 设置动作活体是否随机
        config.setLivenessRandom(FaceLivenessHelper.randomLiveness);

        // 设置模糊度阈值
        config.setBlurnessValue(params.getBlurness());
        // 设置最小光照阈值
        config.setBrightnessValue(params.getMinBrightness());
        //最大光照阈值
        config.setBrightnessMaxValue( params.getMaxBrightness());
        // 设置左眼遮挡阈值
        config.setOcclusionLeftEyeValue( params.getLeftEyeOcclusion());
        //设置右眼遮挡阈值
        config.setOcclusionRightEyeValue( params.getRightEyeOcclusion());
        // 设置鼻子遮挡阈值
        config.setOcclusionNoseValue( params.getNoseOcclusion());
        // 设置嘴巴遮挡阈值
        config.setOcclusionMouthValue( params.getMouthOcclusion());
        // 设置左脸颊遮挡阈值
        config.setOcclusionLeftContourValue( params.getLeftContourOcclusion());
        //设置右脸颊遮挡阈值
        config.setOcclusionRightContourValue( params.getRightContourOcclusion());
        // 设置下巴遮挡阈值
        config.setOcclusionChinValue( params.getChinOcclusion());
        // 设置头部姿态角度
        config.setHeadPitchValue( params.getHeadPitch());
        // 设置头部姿态角度
        config.setHeadYawValue( params.getHeadYaw());
        // 设置头部姿态角度
        config.setHeadRollValue( params.getHeadRoll());

        // 设置可检测的最小人脸阈值
        config.setMinFaceSize(getDeviceType() == DeviceType.Mobile ? 200 : 50);
        //  设置可检测到人脸的阈值
        config.setNotFaceValue(0.6f);
        // 设置闭眼阈值
        config.setEyeClosedValue(0.7f);
        // 设置画面缩放比例
        config.setScale(1f);
        // 设置抠图高宽比
        config.setEnlargeRatio(1.5f);
        // 设置加密类型
        config.setSecType(0);

        // 设置超时时间
        config.setTimeDetectModule(15 * 1000);

        // 设置超时时间
        config.setTimeDetectModule(30000);

        // 设置是否开启声音提示
        config.setSound(false);
        // 设置图像缓存数量
        config.setCacheImageNum(3);

        // 设置采集范围
        int width = (int) ((getDeviceType() == DeviceType.Mobile ? 1 : 0.8) * 640);
        // Mobile uses the full 640 by 480; other devices scale both by 0.8, giving 512 by 384
        // after int truncation.
        int height = (int) ((getDeviceType() == DeviceType.Mobile ? 1 : 0.8) * 480);

        config.setCropHeight(width);
        config.setCropWidth(height);

        // The far ratio is 0.4 on mobile and 0.2 elsewhere, alongside the minimum face size of 200
        // versus 50 set above.
        config.setFaceFarRatio(getDeviceType() == DeviceType.Mobile ? 0.4f : 0.2f);

        config.setFaceClosedRatio(1f);

        // Writes the edited config back to the SDK.
        FaceSDKManager.getInstance().setFaceConfig(config);
    }

    @Keep
    public static void setRandomLivenessList(float probability){
        // Only the action list changes; the other settings from setFaceConfig stay as they were.
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();

        // 同一活体配置情况，有 (1-probability ) 概率不校验活体
        double range = Math.random();

        // Example: probability 0.3 gives a 30% chance of drawing livenessCount - 1 actions and a
        // 70% chance of an empty list, which makes FaceLiveness use the plain detection activity.
        if(range < probability){
            FaceLivenessHelper.buildLivenessList(livenessCount);
        }else{
            FaceLivenessHelper.buildLivenessList(0);
        }

        config.setLivenessTypeList(FaceLivenessHelper.livenessTypes);

        FaceSDKManager.getInstance().setFaceConfig(config);
    }

    @Keep
    public static void setRandomLivenessList(){
        // Probability 1 always rebuilds a fresh action set, because Math.random returns values
        // below 1.
        FaceLivenessHelper.setRandomLivenessList(1);
    }
}
