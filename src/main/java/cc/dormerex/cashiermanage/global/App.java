/*
 * Sets up process-wide services for the cashier app in two phases. onCreate checks the package
 * signature and ends the process if the check fails; otherwise it pre-initialises Umeng and hands
 * the application context to the hardware, peripheral and scale singletons. Later an activity
 * calls initAll, which runs initAnalytics (Sentry, Umeng, the identity provider and WeChat) and
 * then initLibraries (core libraries, face liveness, audio and the download service). Each of
 * these two phases has its own static flag, so repeated calls do nothing. Every Sentry event
 * passes through filterEvent before it is sent.
 */
package cc.dormerex.cashiermanage.global;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.cashiermanage.security.SignatureVerifier;
import cc.dormerex.cashiermanage.service.DahuaBarCodeScale;
import cc.dormerex.lib_app.app.AppIdentity;
import cc.dormerex.lib_audio.AudioEngine;
import cc.dormerex.lib_auth.face.FaceLivenessHelper;
import cc.dormerex.lib_auth.face.config.DeviceType;
import cc.dormerex.lib_utils.download.DownloadClient;
import cc.dormerex.lib_wechat.WxApiManager;

import channel.ChannelUtils;

import com.umeng.commonsdk.UMConfigure;

import core.CoreLibrary;

import hardware.HardwareManager;

import io.sentry.Hint;
import io.sentry.SentryEvent;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.Message;

import peripheral.PeripheralManager;

import startup.StartupInitializer;

import thirdparty.ThirdPartyConfig;

public class App extends Application {

    /**
     * Guards initAnalytics. It is set before any work starts, so a first call that throws partway
     * through is never retried by a later call.
     */
    private static Boolean coreInitialized = false;
    /**
     * Guards initLibraries in the same set-first way. It is public, so other code can check
     * whether the libraries phase has already run.
     */
    public static Boolean servicesInitialized = false;

    /**
     * Returns a fixed string: a leading semicolon, then three vendor tags joined by ", ", giving
     * ";vendor:app, vendor:cashiermanageapp, vendor:androidcashiermanageapp". The argument is
     * never read.
     */
    public static String getAppTagList(Application ctx) {
        StringBuilder tags = new StringBuilder();

        tags.append(";");
        tags.append("vendor:app");
        tags.append(", ");
        tags.append("vendor:cashiermanageapp");
        tags.append(", ");
        tags.append("vendor:androidcashiermanageapp");
        return tags.toString();
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the running package's ApplicationInfo flags, so the result
     * follows the built package rather than any runtime setting.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Runs at most once per process. The activity is used only to reach the Application, which
     * every library here receives.
     */
    public static void initLibraries(AppCompatActivity activity) {
        if (servicesInitialized) return;
        servicesInitialized = true;

        final Application application = activity.getApplication();
        // 引入公共库
        CoreLibrary.init(application);
        StartupInitializer.init(application);

        // 初始人脸识别
        FaceLivenessHelper.initLicense(
            application,
            "YOUR_FACE_LICENSE_ID",
            "idl-license.face-android",
            new FaceLivenessHelper.InitCallback() {
                @Override
                public void initSuccess() {
                    Log.i("", "人脸识别初始化成功");
                }
                @Override
                public void initFailure(int errorCode, String msg) {
                    Log.i("", msg + "");
                }
            }
        );
        FaceLivenessHelper.setFaceConfig(3);
        FaceLivenessHelper.setDeviceType(DeviceType.Mobile);

        // 人脸识别初始化结束


        // 启动语音
        AudioEngine.Credentials credentials = new AudioEngine.Credentials();
        credentials.appId = "";
        credentials.apiKey = "";
        credentials.secretKey = "";
        AudioEngine.init(application, new AudioEngine.Config(new AudioEngine.Config.Builder()
            .setInfo(credentials)
            .build()));


        // Binds the download service with the application context, not the activity, so the
        // binding is not tied to that activity's lifecycle.
        DownloadClient.getInstance().bindService(application);

    }

    /**
     * Runs at most once per process. The Sentry options are applied through configureSentry, which
     * also installs the beforeSend filter.
     */
    public static void initAnalytics(Application application) {
        if(coreInitialized) return;
        coreInitialized = true;

        SentryAndroid.init(application, options -> {
            configureSentry(options);
        });

        // Completes the Umeng setup that preInitUmeng began in onCreate, passing the same channel
        // from ChannelUtils.
        UMConfigure.init(application, "", ChannelUtils.getChannel(application), UMConfigure.DEVICE_TYPE_PHONE, "");


        // 获取umid
        AppIdentity.setIdProvider(new AppIdentity.IdProvider() {
            @Override
            protected String getId() {
                // Reads the UMID each time getId is called rather than caching it, so the provider
                // always returns Umeng's current value.
                return UMConfigure.getUMIDString(application);
            }
        });

        // 初始化微信
        WxApiManager.init(application, "");
        ThirdPartyConfig.setAppId("");
    }

    /**
     * Runs analytics before libraries. Each step keeps its own guard, so initAll can be called
     * from several activities without repeating work.
     */
    public static void initAll(AppCompatActivity activity) {
        initAnalytics(activity.getApplication());
        initLibraries(activity);
        Log.i("","");
    }

    /**
     * Gives the process-wide singletons the Application context. DahuaBarCodeScale needs it for
     * isAvailable and getLocalIpAddress, and those return nothing useful until this has run.
     */
    private void initDeviceModules() {
        HardwareManager.getInstance().init(this);

        PeripheralManager.getInstance().init(this);
        DahuaBarCodeScale.getInstance().setContext(this);
    }

    private void preInitUmeng() {
        // Turns Umeng logging off before preInit, so preInit itself produces no log output.
        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(this, "", ChannelUtils.getChannel(this));
    }

    /**
     * Lets events whose formatted message equals "CustomLog", in any case, through unchanged with
     * all their breadcrumbs. Other events keep only their first 150 breadcrumbs; an event with 400
     * keeps entries 0 to 149. Such an event is then sent about half the time, and returning null
     * drops it.
     */
    private static SentryEvent filterEvent(SentryEvent e, Hint h) {
        // 如果是用户自定义上报,则不过滤
        Message message = e.getMessage();
        if(message != null) {
            String messageFormatted = message.getFormatted();
            if(messageFormatted != null) {
                if (messageFormatted.equalsIgnoreCase("CustomLog")) {
                    return e;
                }
            }
        }

        if(e.getBreadcrumbs() != null) {
           // Math.min keeps subList in range when fewer than 150 breadcrumbs exist.
           e.setBreadcrumbs(e.getBreadcrumbs().subList(0, Math.min(150, e.getBreadcrumbs().size())));
        }

        // Math.random returns a value in [0, 1), so this keeps roughly one non-custom event in two
        // on top of the sample rate of 1.0.
        return Math.random() > 0.5 ? e : null;
    }

    private static void configureSentry(SentryAndroidOptions options) {
        options.setEnvironment("production");
        // Up to 600 breadcrumbs are collected, but filterEvent trims non-custom events to 150
        // before sending.
        options.setMaxBreadcrumbs(600);
        options.setSampleRate(1.0); // 上报事件的概率
        options.setProfilesSampleRate(0.5); // 上报性能策略概率
        options.setAttachViewHierarchy(false); // 禁用视图数据

        options.setAttachScreenshot(true); // 发送崩溃截图

        options.setEnableNdk(false); // 不监测JNI的C++崩溃

        // 禁止以下类型的自动化监控

        options.setEnableAppLifecycleBreadcrumbs(false);
        options.setEnableNetworkEventBreadcrumbs(false);
        options.setEnableUserInteractionBreadcrumbs(false);
        // Every event, after sampling, goes through filterEvent, which may trim it or drop it.
        options.setBeforeSend((e, h) -> {
            return filterEvent(e, h);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Verify the app's signature to prevent tampering.
        if (!SignatureVerifier.verify(this)) {
            // Exits before preInitUmeng and initDeviceModules, so nothing else starts when verify
            // returns false.
            System.exit(0);
            return;
        }

        preInitUmeng();
        initDeviceModules();
    }
}
