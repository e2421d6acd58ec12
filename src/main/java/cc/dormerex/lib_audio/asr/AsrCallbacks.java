/*
 * Groups the callback interfaces Asr reports to; LexiconCallback declares no methods.
 */
package cc.dormerex.lib_audio.asr;

public class AsrCallbacks {

    public interface AsrListener {

        /**
         * The recognizer's RMS level in dB, truncated to int.
         */
        void onVolumeChanged(int volume);

        void onError(Exception e);

        void onBeginOfSpeech();

        void onResult(String text, boolean isLast);

        void onEndOfSpeech();

    }

    public interface LexiconCallback {
    }

}
