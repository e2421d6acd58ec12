/*
 * Gates app start on privacy consent, then prepares the web kernel before launching MainActivity.
 * onCreate first turns off the X5 SDK's device-data access. It then either shows the privacy
 * dialog or, when consent is stored, goes straight to initWebViewKernel. That method launches at
 * once for a saved WEBKIT choice or a ready TBS environment. Otherwise it may install a bundled
 * core and start X5 init, whose two callbacks each set a flag and call checkX5Load.
 * startMainActivity runs at most once and finishes this activity.
 */
package cc.dormerex.cashiermanage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.cashiermanage.global.App;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsPrivacyAccess;

import app.core.KernelPrefs;
import app.core.KernelType;

import dialog.PrivacyDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends AppCompatActivity {
    private final String tag = "SplashActivity";
    /**
     * Set by the SDK callbacks. checkX5Load launches only when both flags are true, whichever
     * order the callbacks arrive in.
     */
    private Boolean coreInitialized = false;
    private Boolean viewInitialized = false;
    /**
     * Both the fast paths and the X5 callbacks can reach startMainActivity, so this flag keeps it
     * to a single launch.
     */
    private boolean mainStarted = false;

    private PrivacyDialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Log.i(tag, "start");
        // Called before any SDK initialization, so the switches are in place before the kernel
        // starts.
        disablePrivacyAccess();
        if (KernelPrefs.getPrivacyAccepted(this)) {
            initWebViewKernel();
        } else {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        Log.i(tag, "show dialog");
        privacyDialog = new PrivacyDialog(this);
        privacyDialog.setListener(new PrivacyDialog.Listener() {
            @Override
            public void onDisagree() {
                // Declining closes the splash without launching. Consent is not stored, so the
                // dialog appears again next time.
                finish();
            }

            @Override
            public void onAgree() {
                // Consent is stored before kernel init, so later launches skip the dialog.
                KernelPrefs.setPrivacyAccepted(SplashActivity.this, true);
                initWebViewKernel();
            }
        });
        privacyDialog.show();
    }


    // 禁止X5内核获取设备隐私信息
    private void disablePrivacyAccess() {
        TbsPrivacyAccess.DeviceId.setEnabled(false);

        TbsPrivacyAccess.Imsi.setEnabled(false);

        TbsPrivacyAccess.AndroidId.setEnabled(false);

        TbsPrivacyAccess.AndroidVersion.setEnabled(false);

        TbsPrivacyAccess.MacAddress.setEnabled(false);

        TbsPrivacyAccess.AppList.setEnabled(false);

        TbsPrivacyAccess.DeviceId.setEnabled(false);

        TbsPrivacyAccess.DeviceModel.setEnabled(false);
    }


    private void initWebViewKernel() {
        Log.i(tag, "init webview kernel");
        // A saved WEBKIT choice forces the system WebView and launches without any X5 init.
        if (KernelPrefs.getKernel(SplashActivity.this) == KernelType.WEBKIT) {
            Log.i(tag, "kernel webkit");
            QbSdk.forceSysWebView();
            KernelPrefs.setKernel(SplashActivity.this, KernelType.WEBKIT);
            startMainActivity();
            return;
        }

        // Launches at once when TBS is saved and the SDK reports its environment as already
        // initialized.
        if (KernelPrefs.getKernel(SplashActivity.this) == KernelType.TBS && QbSdk.getIsInitX5Environment()) {
            startMainActivity();
            return;
        }

        // UNKNOWN is the state before any init has saved a choice.
        if (KernelPrefs.getKernel(SplashActivity.this) == KernelType.UNKNOWN)
            // 首次进行X5内核的初始化
            QbSdk.setNeedInitX5FirstTime(true);

        // A version of 0 means no core is installed. The SDK is reset and given the bundled core,
        // copied from assets to a file because installLocalTbsCore takes a path.
        if (QbSdk.getTbsVersion(this) == 0) {
            Log.i(tag, "load x5 from local");
            QbSdk.reset(this);
            String tbsPath = copyAssetToCache("tbs_core_046247_20230317115214_nolog_fs_obfs_arm64-v8a_release.tbs.apk");
            QbSdk.installLocalTbsCore(this, 46247, tbsPath);
        }

        Log.i(tag, "init x5: ");
        // onViewInitFinished saves TBS or WEBKIT depending on its result, so the next launch takes
        // one of the fast paths above.
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                coreInitialized = true;
                checkX5Load();
            }

            @Override
            public void onViewInitFinished(boolean result) {
                Log.i("abc", "内核: " + result);
                if (result) {
                    KernelPrefs.setKernel(SplashActivity.this, KernelType.TBS);
                } else {
                    KernelPrefs.setKernel(SplashActivity.this, KernelType.WEBKIT);
                }
                viewInitialized = true;
                checkX5Load();
            }
        });

        // Runs right after X5 init is requested, without waiting for the callbacks. The fast paths
        // return before reaching it.
        App.initAnalytics(getApplication());
    }

    public void checkX5Load() {
        Log.i(tag, "start checkX5Load");
        if (coreInitialized && viewInitialized) {
            startMainActivity();
        }
    }

    public String copyAssetToCache(String assetName) {
        File cacheFile = new File(getCacheDir(), assetName);
        // Copies in 1 KB chunks until read returns -1. On an IOException the trace is printed and
        // the path is still returned, possibly to an incomplete file.
        try (InputStream is = getAssets().open(assetName); FileOutputStream fos = new FileOutputStream(cacheFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheFile.getAbsolutePath();
    }

    public void startMainActivity() {
        if (mainStarted) {
            return;
        }
        mainStarted = true;
        Log.i(tag, "start main activity");
        Intent intent = new Intent(this, MainActivity.class);
        // The transition animation is turned off, and finish removes the splash from the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
