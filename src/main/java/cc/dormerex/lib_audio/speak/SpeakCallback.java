/*
 * Receives the outcome of one SpeakTask; a task built with a null callback tells no one.
 */
package cc.dormerex.lib_audio.speak;

/**
 * Told once when the engine has spoken a task's text, or could not.
 */
public interface SpeakCallback {

    void onSuccess();

    void onError();

}
