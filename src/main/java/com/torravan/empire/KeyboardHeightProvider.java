/*
 * Measures soft keyboard height on older platforms with a zero-width, full-height popup over the
 * decor view, whose window is resized when the keyboard opens. After each layout of the popup
 * view, it compares the bottom of the visible display frame with the screen height and reports the
 * gap to the observer, but only when the gap changes. start needs the decor view to have a window
 * token, and stop dismisses the popup.
 */
package com.torravan.empire;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

// PopupWindow numarasi: pencereye yerlesen gorunmez bir popup ile klavye
// yuksekligini olcer. API 30 altinda kullanilir.
final class KeyboardHeightProvider {
    interface Observer { void onKeyboardHeight(int heightPx); }

    private final PopupWindow mPopup;
    private final View mPopupView;
    private final View mParent;
    private final Activity mActivity;
    private final int mMinKeyboardPx;
    /**
     * Starts at -1, so the first layout is always reported, even a height of 0.
     */
    private int mLastHeight = -1;
    /**
     * Set by the owner; when null, heights are still measured but nobody is told.
     */
    Observer observer;

    KeyboardHeightProvider(Activity activity) {
        mActivity = activity;
        mPopupView = new View(activity);
        mPopup = new PopupWindow(activity);
        mParent = activity.getWindow().getDecorView();

        float dp = activity.getResources().getDisplayMetrics().density;
        mMinKeyboardPx = (int) (100 * dp);

        mPopup.setContentView(mPopupView);
        mPopup.setWidth(0);
        mPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT); // tam boy
        // Zero width, no focus and no touch, so the popup cannot take input from the app.
        mPopup.setFocusable(false);                            // klavyeyi çalma
        mPopup.setTouchable(false);
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
        // klavye açılınca popup yeniden boyutlansın
        mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() { handleLayout(); }
        });
    }

    void start() {
        if (mPopup.isShowing()) return;
        // Not yet attached: nothing is shown and the call does not retry.
        if (mParent.getWindowToken() == null) return;
        try { mPopup.showAtLocation(mParent, Gravity.NO_GRAVITY, 0, 0); }
        catch (Exception ignored) {}
    }

    void stop() {
        try { mPopup.dismiss(); } catch (Exception ignored) {}
    }

    private void handleLayout() {
        Rect r = new Rect();
        mPopupView.getWindowVisibleDisplayFrame(r);
        int screenH = mActivity.getResources().getDisplayMetrics().heightPixels;
        // Example: screen 2400 px and frame bottom 1500 give 900 px.
        int keyboardH = screenH - r.bottom;
        // Gaps under 100dp count as no keyboard, e.g. with density 2.75 anything below 275 px is
        // reported as 0.
        if (keyboardH < mMinKeyboardPx) keyboardH = 0;
        if (keyboardH != mLastHeight) {
            mLastHeight = keyboardH;
            if (observer != null) observer.onKeyboardHeight(keyboardH);
        }
    }
}
