/*
 * Groups one synthesis engine and one recognition engine built from an activity, plus process-wide
 * configuration stored by the static init. init only saves the config and sets the flag. getConfig
 * returns null before init, and release frees both engines.
 */
package cc.dormerex.lib_audio;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.speak.Speak;

public class AudioEngine {

    public static class Credentials {

        /**
         * Defaults to empty strings, so unset credentials are never null.
         */
        public String appId = "";
        public String apiKey = "";
        public String secretKey = "";

    }

    public static class Config {

        public Credentials info;

        /**
         * Copies the builder's credentials reference; because build returns the builder itself, a
         * Config is made by passing that builder here.
         */
        public Config(Builder builder) {
            this.info = builder.info;
        }

        public static class Builder {

            public Credentials info;

            public Builder setInfo(Credentials info) {
                this.info = info;
                return this;
            }

            public Builder build() {
                return this;
            }

        }

    }

    /**
     * 语音合成引擎
     */
    public Speak speak;

    /**
     * 语音识别引擎
     */
    public Asr asr;

    private static boolean initialized = false;
    private static Config config = null;

    public AudioEngine(AppCompatActivity activity) {
        speak = new Speak(activity);
        asr = new Asr(activity);
    }

    public static void init(Application application, Config config) {
        AudioEngine.config = config;
        initialized = true;
    }

    public static Boolean isInitialized() {
        return initialized;
    }

    public static Config getConfig() {
        return config;
    }

    public void release() {
        speak.release();
        asr.release();
    }

}
