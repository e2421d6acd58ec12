/*
 * Collects lexicon words and, on start, posts to the main thread to create the one
 * SpeechRecognizer if needed. That posted task attaches a listener that turns its callbacks into
 * AsrListener calls and starts listening with an intent built from the options and words. stop,
 * cancel and release are posted the same way, so they run after any earlier start. The AsrType
 * argument is accepted by every method but never changes behaviour.
 */
package cc.dormerex.lib_audio.asr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 语音识别: listens on the device's SpeechRecognizer (used on the main thread, as it requires). Partial
 * results come with isLast false, the final one with isLast true. Lexicon words bias the recognition.
 * Every type listens on this one recognizer.
 */
public class Asr {

    public enum AsrType {
        BAIDU
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A LinkedHashMap keeps lexicons in the order they were first added, and putting an existing
     * name again keeps its place, so the biasing words keep a stable order.
     */
    private final Map<String, List<String>> lexicons = new LinkedHashMap<>();
    private SpeechRecognizer recognizer;

    public Asr(Context context) {
        this.context = context;
    }

    public void start(AsrType type, AsrCallbacks.AsrListener listener, AsrOptions options) {
        // Words are copied on the caller's thread before posting, so lexicon changes made after
        // start do not affect that recognition.
        ArrayList<String> words = new ArrayList<>();
        for (List<String> list : lexicons.values()) words.addAll(list);
        main.post(() -> {
            // Created once and reused across starts; release nulls it, so the next start makes a
            // new recognizer.
            if (recognizer == null) recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            // Each start replaces the listener, so the recognizer's callbacks always go to the
            // most recent AsrListener.
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                }

                @Override
                public void onBeginningOfSpeech() {
                    listener.onBeginOfSpeech();
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    // The dB level is truncated to int, e.g. 7.8 becomes 7.
                    listener.onVolumeChanged((int) rmsdB);
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                    listener.onEndOfSpeech();
                }

                @Override
                public void onError(int error) {
                    // The SpeechRecognizer error code is carried only in the message text.
                    listener.onError(new Exception("语音识别失败: " + error));
                }

                @Override
                public void onResults(Bundle results) {
                    listener.onResult(text(results), true);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    listener.onResult(text(partialResults), false);
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });
            recognizer.startListening(options.toIntent(words));
        });
    }

    private static String text(Bundle results) {
        // Takes the top candidate; a missing or empty list gives "", so onResult never receives
        // null.
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    public void stop(AsrType type) {
        main.post(() -> {
            if (recognizer != null) recognizer.stopListening();
        });
    }

    public void cancel(AsrType type) {
        main.post(() -> {
            if (recognizer != null) recognizer.cancel();
        });
    }

    /**
     * Keeps the lexicon's words (its contents split at line breaks and commas) under its name; empty
     * contents drop it.
     */
    public void updateLexicon(AsrType type, String lexiconName, String lexiconContents, AsrCallbacks.LexiconCallback callback) {
        // The regex also trims spaces around separators and accepts the full-width comma; e.g.
        // "apple, pear\n桃" gives apple, pear, 桃.
        if (lexiconContents.isEmpty()) lexicons.remove(lexiconName);
        else lexicons.put(lexiconName, Arrays.asList(lexiconContents.split("\\s*[\\n,，]+\\s*")));
    }

    public void release() {
        main.post(() -> {
            // Runs on the main thread after any pending start, so a start queued before release
            // still runs first.
            if (recognizer != null) recognizer.destroy();
            recognizer = null;
        });
    }

}
