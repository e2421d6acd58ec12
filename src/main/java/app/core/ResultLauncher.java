/*
 * Registers one StartActivityForResult launcher on the host activity at construction and sends
 * each result to the callback passed with the latest launch call.
 */
package app.core;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

/** Lightweight wrapper around ActivityResultLauncher that forwards each result to the callback of the last launch. */
public class ResultLauncher {
  private ResultCallback callback;
  private AppCompatActivity activity;
  private final ActivityResultLauncher launcher;

  public ResultLauncher(AppCompatActivity host) {
    activity = host;
    // AndroidX requires registration before the activity reaches STARTED, so this object must be
    // built during the host's setup.
    launcher =
        host.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
              @Override
              public void onActivityResult(ActivityResult result) {
                // A result that arrives with no callback set is dropped.
                if (callback != null) callback.onResult(result);
              }
            });
  }

  public void launch(Intent intent, ResultCallback cb) {
    // Only one callback is kept. A second launch before the first result replaces it, so the
    // earlier result reaches the newer callback.
    this.callback = cb;
    launcher.launch(intent);
  }

  public interface ResultCallback {
    void onResult(ActivityResult result);
  }
}
