/*
 * Exposes audio features to web code as a plugin named Audio: permission checks, text-to-speech
 * and speech recognition. load builds an AudioEngine from the bridge activity, and handleOnDestroy
 * releases it. Every method except the two permission methods and setSpeechOptions reaches that
 * engine through its speak or asr member, so those methods depend on load having run first.
 * Synthesis settles each call through a SpeakCallback, while recognition methods return nothing
 * and report progress as named listener events.
 */
package cc.dormerex.lib_audio;

import android.Manifest;
import android.text.TextUtils;

import androidx.annotation.Keep;
import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.asr.AsrCallbacks;
import cc.dormerex.lib_audio.asr.AsrOptions;
import cc.dormerex.lib_audio.speak.Speak;
import cc.dormerex.lib_audio.speak.SpeakCallback;
import cc.dormerex.lib_audio.speak.SpeakTask;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "Audio",
    permissions = {
        @Permission(
            alias = AudioCapPlugin.RECORD_AUDIO,
            strings = { Manifest.permission.RECORD_AUDIO }
        ),
    }
)
@Keep
public class AudioCapPlugin extends Plugin {

    // Event names pushed by speechStart; web listeners must subscribe under exactly these strings.
    private static final String EVENT_ASR_BEGIN_OF_SPEECH = "onBeginOfSpeech";
    private static final String EVENT_ASR_END_OF_SPEECH = "onEndOfSpeech";
    private static final String EVENT_ASR_ERROR_OF_SPEECH = "onErrorOfSpeech";
    private static final String EVENT_ASR_RESULT_OF_SPEECH = "onResultOfSpeech";
    private static final String EVENT_ASR_VOLUME_OF_SPEECH = "onVolumeChanged";

    // Alias that the permission annotation maps to the record-audio permission; getPermissions
    // expects callers to pass this string as type.
    public static final String RECORD_AUDIO = "RECORD_AUDIO";

    // Null until load runs and released in handleOnDestroy.
    private AudioEngine audio;

    @PluginMethod
    @Keep
    public void getPermissions(PluginCall call) {
        // The type value is used directly as the permission alias for the state check and the
        // request.
        String type = call.getString("type");
        // A missing or empty type rejects at once without touching permission state.
        if (type == null || TextUtils.isEmpty(type)) {
            call.reject("请传入权限类型");
            return;
        }
        if (getPermissionState(type) != PermissionState.GRANTED) {
            // The callback is named by string, so renaming getPermissionsPermissionsCallback
            // breaks the link; the call is settled there rather than here.
            requestPermissionForAlias(type, call, "getPermissionsPermissionsCallback");
        } else {
            JSObject data = new JSObject();
            data.put("granted", true);
            call.resolve(data);
        }
    }

    @PermissionCallback
    @Keep
    public void getPermissionsPermissionsCallback(PluginCall call) {
        // Re-reads the same type after the user answers and resolves with granted true or false;
        // this path never rejects.
        String type = call.getString("type");
        JSObject data = new JSObject();
        data.put("granted", getPermissionState(type) == PermissionState.GRANTED);
        call.resolve(data);
    }

    // Maps the numeric type option to a speech type, falling back to TTS as the default.
    private Speak.SpeakType getSpeakType(PluginCall call) {
        return Speak.SpeakType.fromValue(call.getInt("type"), Speak.SpeakType.TTS);
    }

    // Ignores the call and always selects BAIDU, so callers cannot choose the recognizer.
    private Asr.AsrType getAsrType(PluginCall call) {
        return Asr.AsrType.BAIDU;
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // The null check covers a destroy that arrives before load has created the engine.
        if (audio != null) audio.release();
    }

    @Override
    public void load() {
        super.load();
        audio = new AudioEngine(getBridge().getActivity());
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void setSpeechOptions(PluginCall call) {
        // Stores options through a static setter instead of starting anything; nothing is
        // resolved, matching returnType none.
        AsrOptions.setOptions(
            call.getString("returnType"),
            call.getString("language"),
            call.getString("accent"),
            call.getInt("vadBos"),
            call.getInt("vadEos"),
            call.getInt("vadEnable"),
            call.getInt("timeout"),
            call.getInt("asrPtt")
        );
    }

    @PluginMethod
    @Keep
    public void speak(PluginCall call) {
        String text = call.getString("text");
        Float rate = call.getFloat("rate");
        Float pitch = call.getFloat("pitch");
        Float volume = call.getFloat("volume");
        Speak.SpeakType type = getSpeakType(call);
        // The call is settled only when the SpeakCallback fires, so the web promise stays pending
        // until synthesis finishes or fails.
        SpeakTask speakTask = audio.speak.buildTask(type, rate, pitch, volume, call.getCallbackId(), new SpeakCallback() {
            @Override
            public void onSuccess() {
                call.resolve();
            }

            @Override
            public void onError() {
                call.reject("语音合成失败");
            }
        });
        audio.speak.speak(text, type, speakTask);
    }

    @PluginMethod
    @Keep
    public void speakStop(PluginCall call) {
        // Resolves right after stopping, separately from whatever callback a pending speak call
        // receives.
        audio.speak.stop();
        call.resolve();
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void speechCancel(PluginCall call) {
        Asr.AsrType type = getAsrType(call);
        audio.asr.cancel(type);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void speechStart(PluginCall call) {
        String returnType = call.getString("returnType");
        String language = call.getString("language");
        String accent = call.getString("accent");
        Integer vadBos = call.getInt("vadBos");
        Integer vadEos = call.getInt("vadEos");
        Integer vadEnable = call.getInt("vadEnable");
        Integer timeout = call.getInt("timeout");
        Integer asrPtt = call.getInt("asrPtt");
        // Options are built per call from the same keys setSpeechOptions reads.
        AsrOptions options = new AsrOptions(returnType, language, accent, vadBos, vadEos, vadEnable, timeout, asrPtt);
        Asr.AsrType type = getAsrType(call);
        // Each recognizer callback becomes a listener event instead of settling the call. Errors
        // send the exception's toString as message. Results carry text plus isLast, so the page
        // can tell when the final chunk has arrived.
        audio.asr.start(type, new AsrCallbacks.AsrListener() {
            @Override
            public void onVolumeChanged(int volume) {
                JSObject data = new JSObject();
                data.put("volume", volume);
                notifyListeners(EVENT_ASR_VOLUME_OF_SPEECH, data);
            }

            @Override
            public void onError(Exception e) {
                JSObject data = new JSObject();
                data.put("message", e.toString());
                notifyListeners(EVENT_ASR_ERROR_OF_SPEECH, data);
            }

            @Override
            public void onBeginOfSpeech() {
                // Begin and end events carry no data object.
                notifyListeners(EVENT_ASR_BEGIN_OF_SPEECH, null);
            }

            @Override
            public void onResult(String text, boolean isLast) {
                JSObject data = new JSObject();
                data.put("text", text);
                data.put("isLast", isLast);
                notifyListeners(EVENT_ASR_RESULT_OF_SPEECH, data);
            }

            @Override
            public void onEndOfSpeech() {
                notifyListeners(EVENT_ASR_END_OF_SPEECH, null);
            }
        }, options);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void speechStop(PluginCall call) {
        Asr.AsrType type = getAsrType(call);
        audio.asr.stop(type);
    }

    @PluginMethod
    @Keep
    public void updateLexicon(PluginCall call) {
        Asr.AsrType type = getAsrType(call);
        // Both values default to empty, and the check rejects only when both are empty, so either
        // one alone is accepted.
        String lexiconName = call.getString("lexiconName", "");
        String lexiconContents = call.getString("lexiconContents", "");
        if (TextUtils.isEmpty(lexiconName) && TextUtils.isEmpty(lexiconContents)) {
            call.reject("请传入正确的参数");
            return;
        }
        // The empty LexiconCallback drops the outcome, so the call resolves immediately whether or
        // not the update succeeds.
        audio.asr.updateLexicon(type, lexiconName, lexiconContents, new AsrCallbacks.LexiconCallback() {});
        call.resolve();
    }

}
