/*
 * The engine starts asynchronously, so speak calls made before onInit are queued as runnables and
 * replayed once it reports. A task with an id stays in speaking until the progress listener
 * reports that id done or failed; it is then removed and told. QUEUE_ADD plays texts in order
 * instead of interrupting. SpeakType never changes how the text is spoken.
 */
package cc.dormerex.lib_audio.speak;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 语音合成: speaks text on the device's TextToSpeech engine. Texts given before the engine is ready wait
 * for it; each task is told when the engine reports its text done or failed. Every type speaks on this
 * one engine.
 */
public class Speak {

    public enum SpeakType {
        TTS(0), NUMBER(1), BAIDU(2);

        public final int value;

        SpeakType(int value) {
            this.value = value;
        }

        /**
         * Falls back when value is null or matches no constant; e.g. 1 gives NUMBER, and 5 gives
         * the fallback.
         */
        public static SpeakType fromValue(Integer value, SpeakType fallback) {
            for (SpeakType type : values()) {
                if (value != null && type.value == value) return type;
            }
            return fallback;
        }
    }

    private final TextToSpeech tts;
    /** null until the engine reports its start */
    private Boolean ready;
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * A concurrent map, because progress callbacks may arrive on another thread while speak adds
     * entries under the lock.
     */
    private final Map<String, SpeakTask> speaking = new ConcurrentHashMap<>();

    public Speak(Context context) {
        tts = new TextToSpeech(context, this::onInit);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finish(utteranceId, true);
            }

            @Override
            public void onError(String utteranceId) {
                finish(utteranceId, false);
            }
        });
    }

    /**
     * Synchronized with speak, so nothing can be queued once the replay has begun. Replayed calls
     * re-enter speak on the same reentrant lock and now see ready set.
     */
    private synchronized void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        for (Runnable r : waiting) r.run();
        waiting.clear();
    }

    private void finish(String utteranceId, boolean success) {
        // A task without an id is never found here, so it is told only through the not-ready path
        // in speak.
        SpeakTask task = utteranceId == null ? null : speaking.remove(utteranceId);
        if (task != null) task.finish(success);
    }

    /**
     * type is ignored; null settings become 1 in SpeakTask.
     */
    public SpeakTask buildTask(SpeakType type, Float rate, Float pitch, Float volume, String id, SpeakCallback callback) {
        return new SpeakTask(rate, pitch, volume, id, callback);
    }

    public void speak(String text, SpeakType type) {
        speak(text, type, buildTask(type, null, null, null, null, null));
    }

    public synchronized void speak(String text, SpeakType type, SpeakTask task) {
        if (ready == null) {
            waiting.add(() -> speak(text, type, task));
            return;
        }
        if (!ready) {
            task.finish(false);
            return;
        }
        // Rate and pitch are engine-wide settings, set just before this text is queued.
        tts.setSpeechRate(task.rate);
        tts.setPitch(task.pitch);
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, task.volume);
        // Stored before speak is called, so an early onDone can still find the task.
        if (task.id != null) speaking.put(task.id, task);
        // A rejected speak removes the task at once and reports it as failed.
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, params, task.id) != TextToSpeech.SUCCESS) {
            finish(task.id, false);
        }
    }

    public void stop() {
        tts.stop();
    }

    public void release() {
        tts.shutdown();
    }

}
