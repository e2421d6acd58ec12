/*
 * Builds and shows an alert whose two buttons call onAgree or onDisagree on the listener.
 */
package dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** The privacy consent asked on first start: agree goes on, disagree leaves. */
public class PrivacyDialog {
    private final Activity activity;
    private Listener listener;

    public PrivacyDialog(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("隐私政策")
                .setMessage("请您阅读并同意隐私政策后使用本应用。我们将按照隐私政策收集和使用必要的信息。")
                .setCancelable(false)
                .setPositiveButton("同意", (d, w) -> listener.onAgree())
                .setNegativeButton("不同意", (d, w) -> listener.onDisagree())
                .show();
    }

    public interface Listener {
        void onDisagree();

        void onAgree();
    }
}
