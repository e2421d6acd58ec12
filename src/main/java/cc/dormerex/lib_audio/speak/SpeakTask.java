/*
 * Built through Speak.buildTask. Null settings become 1, the engine's normal rate, pitch and
 * volume, and finish passes the outcome on to the callback if there is one.
 */
package cc.dormerex.lib_audio.speak;

/**
 * One text to speak: its voice settings, the id the engine reports it under, and who is told when it ends.
 */
public class SpeakTask {

    final float rate;
    final float pitch;
    final float volume;
    /**
     * With a null id the engine cannot report this task back.
     */
    final String id;
    private final SpeakCallback callback;

    SpeakTask(Float rate, Float pitch, Float volume, String id, SpeakCallback callback) {
        this.rate = rate == null ? 1f : rate;
        this.pitch = pitch == null ? 1f : pitch;
        this.volume = volume == null ? 1f : volume;
        this.id = id;
        this.callback = callback;
    }

    void finish(boolean success) {
        if (callback == null) return;
        if (success) callback.onSuccess();
        else callback.onError();
    }

}
