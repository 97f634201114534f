/*
 * The scrolling container of the two native dialogs. bind lets the dialog window resize above the
 * soft keyboard and scrolls a focused field back into view when the visible height changes;
 * release unhooks it and drops the body.
 */
package se.pelridex.app;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

final class NativeOcrViewport extends ScrollView {
    private final View.OnLayoutChangeListener keepFocusVisible =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                View focused = view.findFocus();
                if (bottom - top != oldBottom - oldTop && focused != null) {
                    view.post(() -> focused.requestRectangleOnScreen(
                            new Rect(0, 0, focused.getWidth(), focused.getHeight())));
                }
            };

    NativeOcrViewport(Context context) {
        super(context);
        setFillViewport(true);
    }

    void bind(Window window) {
        window.setSoftInputMode((window.getAttributes().softInputMode
                & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        addOnLayoutChangeListener(keepFocusVisible);
    }

    void release() {
        removeOnLayoutChangeListener(keepFocusVisible);
        removeAllViews();
    }
}
