/*
 * Measures the soft keyboard height with an invisible popup placed over the activity: it has zero
 * width, full height and a window that resizes for the input method. On each global layout it
 * compares the bottom of the visible frame with the largest bottom seen so far and converts the
 * gap to dp. After a 200 ms debounce it reports that height, or 0, to one HeightListener. The
 * popup is shown from a post on the decor view, and detach followed by dismiss undoes it.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

    public class KeyboardPopup extends PopupWindow {
    /**
     * Bound to the looper of the thread that constructs the popup, so every height dispatch runs
     * on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private final View contentView;
    private int maxDisplayHeight;
    private HeightListener heightListener;

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    public KeyboardPopup(Activity activity) {
        super(activity);
        contentView = new View(activity);
        setContentView(contentView);
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ADJUST_RESIZE together with INPUT_METHOD_NEEDED lets the keyboard shrink this popup's
        // visible frame, which is what the layout listener measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setUp(activity);
    }

    private void installLayoutListener(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                // While no height listener is set, the baseline and the last height are not
                // updated either.
                if (heightListener == null) {
                    return;
                }
                Rect rect = new Rect();
                contentView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.bottom;
                // maxDisplayHeight keeps the largest frame bottom seen and serves as the
                // keyboard-closed baseline.
                if (displayHeight > maxDisplayHeight) {
                    maxDisplayHeight = displayHeight;
                }
                // Dividing by density gives dp. With density 2.0, a baseline of 2000 and a frame
                // bottom of 1200, height is 400, which is above 100 and differs from a last height
                // of 0, so 400 is scheduled. When the bottom returns to 2000, height is 0 and 400
                // - 0 exceeds 100, so 0 is scheduled. Changes of 100 dp or less are not reported.
                int height = (int) ((maxDisplayHeight - displayHeight) / density);
                if (height > 100 && height != lastHeight) {
                    scheduleHeight(height);
                } else if (height != lastHeight && lastHeight - height > 100) {
                    scheduleHeight(0);
                }
                lastHeight = height;
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void setUp(Activity activity) {
        if (!isShowing()) {
            View decorView = activity.getWindow().getDecorView();
            // Showing is posted to the decor view's queue instead of done during construction; if
            // the decor view is not shown when the post runs, the popup is never shown.
            decorView.post(() -> {
                showPopup(decorView);
            });
        }

        installLayoutListener(activity);
    }

    private void showPopup(View decorView) {
        if (decorView.isShown()) {
            showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    private void dispatchHeight(int height) {
        if (heightListener != null) {
            heightListener.onHeightChanged(height);
        }
    }

    private void scheduleHeight(int height) {
        // Cancel any pending height dispatches
        handler.removeCallbacksAndMessages(null);
        // Because pending dispatches are cleared first, only the last height scheduled within 200
        // ms is delivered.
        handler.postDelayed(() -> {
            dispatchHeight(height);
        }, 200);
    }

    public void detach() {
        // Failures, such as a content view that has no parent, are printed instead of thrown.
        try {
        	contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        	((ViewGroup)contentView.getParent()).removeView(contentView);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Returns this so the call can be chained.
     */
    public KeyboardPopup setHeightListener(HeightListener heightListener) {
        this.heightListener = heightListener;
        return this;
    }
}
