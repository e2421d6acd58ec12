/*
 * Builds the RecognizerIntent that Asr starts with. It asks for a free-form model with partial
 * results on and passes the lexicon words as biasing strings. Language and end-of-speech silence
 * come from this object or the shared defaults.
 */
package cc.dormerex.lib_audio.asr;

import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Options of one recognition; those left null take the ones given to setOptions. Android's recognizer has
 * counterparts for the language and the end-of-speech silence (vadEos, ms) only; the others have none.
 */
public class AsrOptions {

    /**
     * Shared by all instances; setOptions replaces it wholesale, so a field left null there clears
     * the earlier default.
     */
    private static AsrOptions defaults = new AsrOptions(null, null, null, null, null, null, null, null);

    private final String language;
    private final Integer vadEos;

    public AsrOptions(String returnType, String language, String accent, Integer vadBos, Integer vadEos,
                      Integer vadEnable, Integer timeout, Integer asrPtt) {
        this.language = language;
        this.vadEos = vadEos;
    }

    public static void setOptions(String returnType, String language, String accent, Integer vadBos, Integer vadEos,
                                  Integer vadEnable, Integer timeout, Integer asrPtt) {
        defaults = new AsrOptions(returnType, language, accent, vadBos, vadEos, vadEnable, timeout, asrPtt);
    }

    Intent toIntent(ArrayList<String> words) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, words);
        // The fallback is per field: e.g. a null language here with "zh_CN" in the defaults sends
        // "zh-CN", since the intent takes hyphenated language tags.
        String lang = language != null ? language : defaults.language;
        if (lang != null) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang.replace('_', '-'));
        Integer eos = vadEos != null ? vadEos : defaults.vadEos;
        // Widened to long because this extra is read as a long; e.g. vadEos 1500 sends 1500L.
        if (eos != null) intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, (long) eos);
        return intent;
    }

}
