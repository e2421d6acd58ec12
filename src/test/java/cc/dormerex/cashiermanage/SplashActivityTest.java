/*
 * Drives the app's cold start under Robolectric: launch() builds SplashActivity from the package's
 * launcher intent, the consent dialog is answered by clicking its buttons, and awaitNextScreen
 * drains the main looper until the splash starts its next screen. The first test accepts consent.
 * It then checks the stored flag, that MainActivity is started exactly once, and that its WebView
 * loads baseUrl plus homePath. The second test declines, then seeds the preferences so that a
 * later launch skips the dialog.
 */
package cc.dormerex.cashiermanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_webview.Page;

import app.core.KernelPrefs;
import app.core.KernelType;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start as Android makes it: the launcher intent to SplashActivity, privacy consent, the WebView kernel, then
 * MainActivity once. The first test is also the README's start command: it prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // Runs before any activity is built, because building MainActivity already loads a page
        // into its WebView.
        Page.noInternet();
        // A static field MainActivity reads; the first test compares the loaded URL against this
        // value plus homePath.
        MainActivity.baseUrl = "https://ls.cashier.example/m";
    }

    private static ActivityController<SplashActivity> launch() {
        // The intent is the one the package manager returns for the launcher, so the splash
        // receives what a home-screen start gives it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, resume and visible, so the consent dialog is already showing
        // when this returns.
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        // Reads title, message, positive and negative button in that order and skips ids the
        // dialog lacks, so a dialog without a title gives e.g. " [m] [a] [b]".
        for (int id : new int[] {androidx.appcompat.R.id.alertTitle, android.R.id.message, android.R.id.button1, android.R.id.button2}) {
            TextView view = dialog.findViewById(id);
            if (view != null) out.append(" [").append(view.getText()).append(']');
        }
        return out.toString();
    }

    /** Runs the main looper until the splash has started another screen (X5 answers from its own thread). */
    private static Intent awaitNextScreen(SplashActivity splash) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            // Draining each round runs whatever the kernel's thread posted to the main queue, and
            // the sleep gives that thread time; neither alone starts the next screen.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity consumes the intent, so each start is returned once; the
            // first test relies on this to prove no second start follows.
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        throw new AssertionError("MainActivity was not started");
    }

    @Test
    public void firstStartAsksConsentChoosesTheKernelAndOpensTheCashierOnce() throws Exception {
        ActivityController<SplashActivity> controller = launch();
        SplashActivity splash = controller.get();
        System.out.println("screen: " + splash.getClass().getSimpleName());
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        System.out.println("dialog:" + texts(consent));
        // The click stores consent and begins the kernel choice; nothing more happens until
        // awaitNextScreen drains the looper.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("tap: " + consent.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        Intent next = awaitNextScreen(splash);
        assertTrue(KernelPrefs.getPrivacyAccepted(splash));
        System.out.println("kernel: " + KernelPrefs.getKernel(splash));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A further second plus a drain lets a late duplicate start surface, so the null check
        // below proves MainActivity was started only once.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Built from the very intent the splash sent, so any extras it set reach the cashier
        // screen as in a real start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The bridge's view is cast to android.webkit.WebView so its Robolectric shadow can report
        // the last URL loaded.
        ShadowWebView web = shadowOf((android.webkit.WebView) main.getBridge().getWebView().getView());
        System.out.println("screen: " + main.getClass().getSimpleName() + " (kernel " + KernelPrefs.getKernel(main) + ")");
        System.out.println("loaded: " + web.getLastLoadedUrl());
        assertEquals(MainActivity.baseUrl + MainActivity.homePath, web.getLastLoadedUrl());
    }

    @Test
    public void disagreeLeavesAndALaterStartSkipsTheDialog() throws Exception {
        SplashActivity first = launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        // Writing consent and a kernel directly gives the state an accepted start leaves, so the
        // next launch starts MainActivity with no looper draining.
        KernelPrefs.setPrivacyAccepted(first, true);
        KernelPrefs.setKernel(first, KernelType.WEBKIT);
        // Forgets the first launch's dialog so the null check sees only dialogs from the second
        // launch.
        ShadowDialog.reset();
        SplashActivity again = launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
