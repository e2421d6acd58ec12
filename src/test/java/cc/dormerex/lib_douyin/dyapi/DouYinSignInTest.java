/*
 * Starts an authorization with a state flag through DouYinApiProvider, then builds
 * DouYinEntryActivity with hand-made answer intents. Each callback outcome is recorded in answers
 * as one string, so the order of outcomes can be checked. authorize must come before deliver so
 * that a request is waiting for the answer.
 */
package cc.dormerex.lib_douyin.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import douyin.DouYinApiProvider;

/** Douyin sign-in's answers through DouYinEntryActivity (the page's call itself: WebAppInterfaceTest). */
@RunWith(RobolectricTestRunner.class)
public class DouYinSignInTest {

    private final List<String> answers = new ArrayList<>();

    private void authorize(boolean state) {
        // The activity only hosts the provider. The flag goes out with the request and comes back
        // as a string extra.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DouYinApiUtils.AuthCallback callback = new DouYinApiUtils.AuthCallback() {
            @Override
            public void onAuthSuccess(String code, boolean state) {
                answers.add(code + " " + state);
            }

            @Override
            public void onAuthFailure(int errorCode, String errorMsg) {
                answers.add(errorCode + " " + errorMsg);
            }
        };
        DouYinApiProvider.create(activity).authorizeWithState(callback, state);
    }

    /** What the Douyin app returns: type 2 is an authorization answer. */
    private boolean deliver(Intent answer) {
        // Creating the entry screen is enough for it to handle the intent. Finishing shows that it
        // closed itself.
        return Robolectric.buildActivity(DouYinEntryActivity.class, answer).create().get().isFinishing();
    }

    private static Intent answer(int errorCode, String errorMsg, String code, String state) {
        return new Intent().putExtra("type", 2).putExtra("error_code", errorCode)
                .putExtra("error_msg", errorMsg).putExtra("auth_code", code).putExtra("state", state);
    }

    @Test
    public void stateTravelsBackAndFailuresReachTheCallback() {
        authorize(true);
        // "TRUE" comes back to the callback as true.
        assertTrue(deliver(answer(0, null, "dy-code-2", "TRUE")));
        authorize(false);
        deliver(answer(-2, "cancel", null, "false"));
        // An intent with no extras still reaches the waiting callback as a -1 failure.
        assertTrue(deliver(new Intent()));
        assertEquals(List.of("dy-code-2 true", "-2 cancel", "-1 intent出错啦"), answers);
    }

    /** The app's process ended while Douyin was open: the answer starts a new one, with no request in it. */
    @Test
    public void anAnswerWithNoRequestWaitingEndsTheEntryScreen() {
        // Clearing the stored utils gives the state of a fresh process with no request pending.
        DouYinEntryActivity.setDouYinApiUtils(null);
        assertTrue(deliver(answer(0, null, "dy-code-3", "false")));
        assertTrue(deliver(new Intent()));
    }
}
