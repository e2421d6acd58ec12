/*
 * Runs the page's Audio calls through MainActivity's bridge and plays the engines' side with
 * Robolectric shadows. A Page object issues each call by id and reads its answer. setUp takes the
 * TextToSpeech made during create() before start() runs. After start(),
 * getLastTextToSpeechInstance would return the other engine made in onStart. Each test issues
 * calls, fires the callbacks the plugin registered on the engine or recognizer, and then checks
 * two things: what reached the engine, and what the page was answered.
 */
package cc.dormerex.lib_audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.IRecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import cc.dormerex.cashiermanage.MainActivity;
import cc.dormerex.lib_webview.Page;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The page's "Audio" calls through the real bridge, with Android's speech engines as Robolectric plays them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCapPluginTest {
    private MainActivity activity;
    private Page page;
    private TextToSpeech tts;

    @Before
    public void setUp() {
        // Both static settings are made before the activity is built, so its creation sees them.
        Page.offline();
        MainActivity.baseUrl = "https://ls.cashier.example/m";
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance(); // the plugin's; the "Assistant" of onStart makes its own
        activity = screen.start().postCreate(null).resume().visible().get();
        page = new Page(activity.getBridge());
    }

    @Test
    public void speakReachesTheEngineWithItsVoiceAndEndsAsTheEngineReports() throws Exception {
        String id = page.call("Audio", "speak", "{\"text\":\"12.50\",\"rate\":1.5,\"pitch\":0.8,\"volume\":0.6}");
        // The call is still pending: the text reaches the engine only after the onInit below, as
        // getLastSpokenText then shows, so speak waits for initialisation rather than failing.
        assertNull(page.answer(id));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("12.50", shadowOf(tts).getLastSpokenText());
        // Volume travels in the per-utterance params, not in the engine's own settings.
        assertEquals(0.6f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
        // Rate and pitch sit in the engine's mParams bundle, scaled by 100: rate 1.5 becomes 150
        // and pitch 0.8 becomes 80.
        Bundle engine = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, engine.getInt("rate"));
        assertEquals(80, engine.getInt("pitch"));
        // Once init succeeds, the shadow's finished utterance reaches the progress listener and
        // the pending call resolves.
        assertTrue(page.answer(id).getBoolean("success"));

        String failing = page.call("Audio", "speak", "{\"text\":\"12.50\"}");
        // The call id serves as the utterance id: onError(failing) rejects exactly this call.
        shadowOf(tts).getUtteranceProgressListener().onError(failing);
        assertRejected("语音合成失败", page.answer(failing));
    }

    @Test
    public void speakRejectsWhenTheEngineFailsToStart() throws Exception {
        String id = page.call("Audio", "speak", "{\"text\":\"12.50\"}");
        // A failed init rejects the waiting call with the same message as a failed utterance.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertRejected("语音合成失败", page.answer(id));
    }

    @Test
    public void speechResultsAndEndReachThePageAndStopAndCancelReachTheRecognizer() throws Exception {
        // Listeners are calls too; their ids collect every later event, which page.answers lists.
        String results = page.call("Audio", "addListener", "{\"eventName\":\"onResultOfSpeech\"}");
        String end = page.call("Audio", "addListener", "{\"eventName\":\"onEndOfSpeech\"}");
        // speechStart's own language overrides the stored en_us, and an underscore becomes a
        // hyphen (zh_cn becomes zh-cn). The stored vadEos of 1500 still becomes the silence
        // length.
        assertTrue(page.answer(page.call("Audio", "setSpeechOptions", "{\"language\":\"en_us\",\"vadEos\":1500}")).getBoolean("success"));
        page.call("Audio", "speechStart", "{\"language\":\"zh_cn\"}");
        page.evaluated();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        Intent intent = shadow.getLastRecognizerIntent();
        assertEquals("zh-cn", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(1500L, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));

        // Partial results arrive with isLast false and final results with isLast true.
        // onEndOfSpeech goes only to the end listener, so the results listener gets exactly two
        // events.
        shadow.triggerOnPartialResults(recognized("十二"));
        shadow.triggerOnEndOfSpeech();
        shadow.triggerOnResults(recognized("十二块五"));
        List<JSONObject> events = page.answers(results);
        assertEquals(2, events.size());
        assertEquals("十二", events.get(0).getJSONObject("data").getString("text"));
        assertFalse(events.get(0).getJSONObject("data").getBoolean("isLast"));
        assertEquals("十二块五", events.get(1).getJSONObject("data").getString("text"));
        assertTrue(events.get(1).getJSONObject("data").getBoolean("isLast"));
        assertTrue(page.answer(end).getBoolean("success"));

        // Wraps the recognizer's service in a proxy that records each method name and still
        // forwards the call, so the order in which stop and cancel reach it can be checked.
        Object impl = ReflectionHelpers.getField(recognizer, "mDelegate");
        IRecognitionService service = ReflectionHelpers.getField(impl, "mService");
        List<String> sent = new ArrayList<>();
        ReflectionHelpers.setField(impl, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IRecognitionService.class}, (p, method, args) -> {
                    sent.add(method.getName());
                    return method.invoke(service, args);
                }));
        page.call("Audio", "speechStop", "{}");
        page.call("Audio", "speechCancel", "{}");
        page.evaluated();
        // stopListening must be sent before cancel; the recorded names are the failure message.
        assertTrue(sent.toString(), sent.contains("stopListening") && sent.indexOf("stopListening") < sent.indexOf("cancel"));
    }

    @Test
    public void speakStopStopsTheEngine() throws Exception {
        // Initialising first lets the speak go straight to the engine, so stop has an utterance to
        // end.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.call("Audio", "speak", "{\"text\":\"12.50\"}");
        assertFalse(shadowOf(tts).isStopped());
        assertTrue(page.answer(page.call("Audio", "speakStop", "{}")).getBoolean("success"));
        assertTrue(shadowOf(tts).isStopped());
    }

    /** A lexicon's words bias the next recognition; a lexicon needs a name or contents. */
    @Test
    public void updateLexiconBiasesTheRecognizerAndNeedsAValue() throws Exception {
        // Contents are split on commas and newlines and trimmed, so this value yields three words.
        assertTrue(page.answer(page.call("Audio", "updateLexicon", "{\"lexiconName\":\"goods\",\"lexiconContents\":\"苹果, 香蕉\\n收款\"}")).getBoolean("success"));
        // The stored lexicon applies to the next start, even one with no options.
        page.call("Audio", "speechStart", "{}");
        page.evaluated();
        Intent intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals(Arrays.asList("苹果", "香蕉", "收款"), intent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
        // Neither a name nor contents means a rejection.
        assertRejected("请传入正确的参数", page.answer(page.call("Audio", "updateLexicon", "{}")));
    }

    @Test
    public void getPermissionsNeedsATypeAndTellsTheGrant() throws Exception {
        // Without a type, the call is rejected before any permission is checked.
        assertRejected("请传入权限类型", page.answer(page.call("Audio", "getPermissions", "{}")));
        // The RECORD_AUDIO type maps to this manifest permission, so granting it makes granted
        // true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject answer = page.answer(page.call("Audio", "getPermissions", "{\"type\":\"RECORD_AUDIO\"}"));
        assertTrue(answer.getJSONObject("data").getBoolean("granted"));
    }

    /**
     * Shapes a recognizer result: one candidate under RESULTS_RECOGNITION.
     */
    private static Bundle recognized(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    /**
     * A rejected answer has success false and its text in error.message.
     */
    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }
}
