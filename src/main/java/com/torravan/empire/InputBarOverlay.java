/*
 * Builds a floating single-line input bar near the bottom of the activity's root FrameLayout, and
 * moves it with the soft keyboard so it sits just above it. The game opens it with show; from then
 * on every edit is posted to the native side, send passes the text together with the session's
 * action, and closeByUser hides the bar and reports the close. Keyboard height comes from window
 * insets and IME animation callbacks on API 30 and up, and from KeyboardHeightProvider below that;
 * both feed applyKeyboardHeight. A nonzero serial from show routes every native call to the
 * serial-bound variants. The flag mSuppress keeps text set by code from being echoed back to the
 * game.
 */
package com.torravan.empire;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// Ekranın altında duran, klavye açılınca onunla birlikte yukarı kayan ince yazı
// çubuğu. Her tuş anında oyuna akar; Enter/➤ metni iletir, X ya da geri tuşu kapatır.
final class InputBarOverlay {
    private static final String TAG = "TorraVan";

    // InputType modları: TEXT = yazı klavyesi, PASSWORD = maskeli, NUMBER = rakam,
    // PHONE = telefon klavyesi.
    static final int MODE_TEXT = 0;
    static final int MODE_PASSWORD = 1;
    static final int MODE_NUMBER = 2;
    static final int MODE_PHONE = 3;

    // IME aksiyon id'leri.
    static final int ACTION_NONE = -1;
    static final int ACTION_SEND = 0;
    static final int ACTION_DONE = 1;
    static final int ACTION_NEXT = 2;
    static final int ACTION_GO = 3;
    static final int ACTION_SEARCH = 4;

    /**
     * Fallback hint for the edit field when show gets no hint; in that case the label plaque stays
     * hidden.
     */
    private static final String HINT = "Yazınız...";

    private final Activity mActivity;
    private final FrameLayout mRoot;
    /**
     * Bound to the main looper. It only carries the delayed hide that engineHide posts, which
     * show, hideNow and destroy cancel.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float mDp;
    private final int mMinBottomPx;

    private final LinearLayout mContainer;
    private final TextView mLabel;
    private final EditText mEdit;
    private final TextView mCounter;
    private final TextView mCloseBtn;
    private final TextView mSendBtn;

    private KeyboardHeightProvider mKhp;          // yalnız API 30 altında
    private boolean mVisible;
    /**
     * Action of the current session. It picks the IME action button and the default send label,
     * and it is passed to the game on send when a serial is set.
     */
    private int mAction = ACTION_NONE;
    /**
     * Serial of the session from show. Zero selects the plain native calls, and any other value
     * selects the serial-bound calls.
     */
    private int mSerial;
    /**
     * Character limit of the session. Zero or a negative value means no length filter and no
     * counter.
     */
    private int mMaxChars;
    /**
     * True while code, not the user, changes the text (show, syncFromEngine), so afterTextChanged
     * does not post it to the game.
     */
    private boolean mSuppress;

    /**
     * True between onPrepare and onEnd of an IME inset animation; a keyboard-closed report that
     * arrives meanwhile is not treated as confirmed.
     */
    private boolean mImeAnimating;
    private boolean mKeyboardEverShown;  // açılmış bir klavye kapandı mı ayırt et
    private long mLastShowMs;            // açılıştaki geçici sarsıntıyı yok say

    InputBarOverlay(Activity activity, FrameLayout root) {
        mActivity = activity;
        mRoot = root;
        // Pixels per dp; every size below is a dp value multiplied by this.
        mDp = activity.getResources().getDisplayMetrics().density;
        mMinBottomPx = (int) (16 * mDp); // klavye yokken kutunun alt boşluğu

        final int gold = Color.rgb(224, 178, 108);
        final int bg = Color.argb(235, 28, 22, 14);

        mContainer = new LinearLayout(activity);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(16 * mDp);
        shape.setColor(bg);
        shape.setStroke((int) (2 * mDp), gold);
        mContainer.setBackground(shape);
        mContainer.setPadding((int) (14 * mDp), (int) (4 * mDp), (int) (6 * mDp), (int) (4 * mDp));
        mContainer.setElevation(20 * mDp);
        mContainer.setClickable(true); // dokunuşlar altta kalan tam ekran yüzeye sızmasın

        // İpucu metnini gösteren etiket plaketi.
        mLabel = new TextView(activity);
        mLabel.setTextColor(gold);
        mLabel.setTextSize(13);
        mLabel.setTypeface(Typeface.DEFAULT_BOLD);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setSingleLine(true);
        mLabel.setPadding((int) (8 * mDp), (int) (3 * mDp), (int) (8 * mDp), (int) (3 * mDp));
        GradientDrawable labelBg = new GradientDrawable();
        labelBg.setShape(GradientDrawable.RECTANGLE);
        labelBg.setCornerRadius(10 * mDp);
        labelBg.setColor(Color.argb(70, 224, 178, 108));
        mLabel.setBackground(labelBg);
        mLabel.setVisibility(View.GONE);

        // onKeyPreIme sees the back key before the keyboard handles it. While the bar is visible,
        // both DOWN and UP are swallowed and the close runs once, on UP; when hidden, back falls
        // through to default handling.
        mEdit = new EditText(activity) {
            // Geri tuşu: çubuğu kapat + oyuna kapandı de.
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && mVisible) {
                    if (event.getAction() == KeyEvent.ACTION_UP) closeByUser();
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        mEdit.setTextColor(Color.rgb(245, 240, 230));
        mEdit.setHintTextColor(Color.argb(150, 224, 178, 108));
        mEdit.setHint(HINT);
        mEdit.setTextSize(17);
        mEdit.setBackground(null);
        mEdit.setSingleLine(true);
        // varsayılan: enter=gönder, tam ekran/extract düzenleme yok
        mEdit.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME'nin eylem düğmeleri ve donanım Enter metni iletir.
                // Newer platforms (API 35 here) pass a hardware Enter's UP with the IME action too;
                // that UP is consumed without sending.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
                // Any of these five IME actions sends, whichever action the session configured,
                // and the bar stays open.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    send();
                    return true;
                }
                // A hardware Enter that arrives without one of those actions sends only on DOWN,
                // so one press sends once while the matching UP is still consumed.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) send();
                    return true;
                }
                return false; // diğer eylemler: IME davransın
            }
        });
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Runs for suppressed changes too, so the counter also matches text that show or
                // syncFromEngine set.
                updateCounter();
                // Her tuş anında oyuna akıt.
                if (!mSuppress && mVisible) {
                    // Yazmak da kullanıcı hareketidir.
                    TorraVanActivity.markUserAction();
                    // Posts the whole current text each time, not just the change.
                    postText(s.toString());
                }
            }
        });

        mCounter = new TextView(activity);
        mCounter.setTextColor(Color.argb(150, 224, 178, 108));
        mCounter.setTextSize(11);
        mCounter.setGravity(Gravity.CENTER);
        mCounter.setSingleLine(true);
        mCounter.setVisibility(View.GONE);

        mCloseBtn = new TextView(activity);
        mCloseBtn.setText("\u2715"); // X: çubuğu kapatır
        mCloseBtn.setTextColor(Color.argb(200, 224, 178, 108));
        mCloseBtn.setTextSize(16);
        mCloseBtn.setTypeface(Typeface.DEFAULT_BOLD);
        mCloseBtn.setGravity(Gravity.CENTER);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeByUser(); }
        });

        // ➤ "İlet": metni oyuna gönderir, çubuk açık kalır.
        mSendBtn = new TextView(activity);
        mSendBtn.setText("\u27A4");
        mSendBtn.setTextColor(gold);
        mSendBtn.setTextSize(16);
        mSendBtn.setTypeface(Typeface.DEFAULT_BOLD);
        mSendBtn.setGravity(Gravity.CENTER);
        mSendBtn.setSingleLine(true);
        mSendBtn.setPadding((int) (12 * mDp), 0, (int) (12 * mDp), 0);
        mSendBtn.setMinWidth((int) (42 * mDp));
        GradientDrawable sendBg = new GradientDrawable();
        sendBg.setShape(GradientDrawable.RECTANGLE);
        sendBg.setCornerRadius(12 * mDp);
        sendBg.setColor(Color.argb(60, 224, 178, 108));
        sendBg.setStroke((int) (1.2f * mDp), gold);
        mSendBtn.setBackground(sendBg);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { send(); }
        });

        // Side of the square close button, 34dp.
        int btnSize = (int) (34 * mDp);
        LinearLayout.LayoutParams lpL = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpL.rightMargin = (int) (6 * mDp);
        mContainer.addView(mLabel, lpL);

        mContainer.addView(mEdit, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); // yazı kalanı doldursun

        LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpC.leftMargin = (int) (4 * mDp);
        mContainer.addView(mCounter, lpC);

        LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(btnSize, btnSize);
        lpX.leftMargin = (int) (4 * mDp);
        mContainer.addView(mCloseBtn, lpX);

        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (42 * mDp));
        lpS.leftMargin = (int) (8 * mDp);
        mContainer.addView(mSendBtn, lpS);

        // Ekranın 7/10'u kadar geniş — ortalı, altta.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                (int) (w * 0.7f), ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        flp.bottomMargin = mMinBottomPx;
        mContainer.setLayoutParams(flp);
        // Starts hidden; only show makes it visible.
        mContainer.setVisibility(View.GONE);
        mRoot.addView(mContainer);

        // Only one tracker is set up, so mKhp stays null on API 30 and up, which destroy checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setupImeTracking30();
        else setupLegacyKeyboardHeight();
    }

    boolean isVisible() { return mVisible; }

    // --- klavye yüksekliği ---
    // API 30 altı: PopupWindow ile klavye yüksekliği ölçümü.
    private void setupLegacyKeyboardHeight() {
        // Heights from the popup measurer always count as confirmed, so on this path only the 600
        // ms window after show filters out spurious closes.
        mKhp = new KeyboardHeightProvider(mActivity);
        mKhp.observer = new KeyboardHeightProvider.Observer() {
            @Override public void onKeyboardHeight(int heightPx) { applyKeyboardHeight(heightPx, true); }
        };
        // Posted so start runs after the root is attached; start returns without showing the popup
        // while the decor view has no window token.
        mRoot.post(new Runnable() {
            @Override public void run() { mKhp.start(); }
        });
    }

    @TargetApi(Build.VERSION_CODES.R)
    private void setupImeTracking30() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        // Applies the insets and then still returns the view's own onApplyWindowInsets result, so
        // default inset handling is kept.
        mRoot.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                applyInsets30(insets);
                return v.onApplyWindowInsets(insets);
            }
        });

        // IME animasyonu boyunca çubuğu klavyeyle birlikte kaydır; animasyon
        // sürerken kapanış onaylanmaz.
        mRoot.setWindowInsetsAnimationCallback(
            new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                @Override
                public void onPrepare(WindowInsetsAnimation animation) {
                    // Only animations that include the IME set the flag; system-bar animations
                    // leave it alone.
                    if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) mImeAnimating = true;
                }
                @Override
                public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
                    // Called each animation frame, so the bar follows the keyboard as it slides.
                    applyInsets30(insets);
                    return insets;
                }
                @Override
                public void onEnd(WindowInsetsAnimation animation) {
                    if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
                        mImeAnimating = false;
                        // animasyon bitti: son insets'i uygula
                        WindowInsets cur = mRoot.getRootWindowInsets();
                        if (cur != null) applyInsets30(cur);
                    }
                }
            });
    }

    @TargetApi(Build.VERSION_CODES.R)
    private void applyInsets30(WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        boolean visible = insets.isVisible(WindowInsets.Type.ime());
        int h = insets.getInsets(WindowInsets.Type.ime()).bottom;
        // Görünür ama yüksekliği 0 bildirilen klavye de açık sayılsın; animasyon
        // sürerken kapanış onaylanmaz.
        // A keyboard that is not visible counts as 0 even if a bottom inset remains.
        applyKeyboardHeight(visible ? Math.max(h, 1) : 0, !mImeAnimating);
    }

    private void applyKeyboardHeight(int h, boolean confirmed) {
        boolean open = h > 0;
        // Set on any open report and reset by show, so a close counts only after a keyboard was
        // seen in this session; a bar shown before its keyboard appears is not closed by the
        // initial zero height.
        if (open) mKeyboardEverShown = true;

        FrameLayout.LayoutParams flp =
                (FrameLayout.LayoutParams) mContainer.getLayoutParams();
        // Example with density 3: keyboard 800 px gives a margin of 818 px, and a closed keyboard
        // gives 48 px (16dp).
        int target = open ? (h + (int) (6 * mDp)) : mMinBottomPx;
        // Layout params are reapplied only on change, which avoids a relayout on frames where the
        // height is unchanged.
        if (flp.bottomMargin != target) {
            flp.bottomMargin = target;
            mContainer.setLayoutParams(flp);
        }
        // Açılıştan sonraki ilk 600ms içindeki kapanışlar geçici sarsıntı sayılır.
        boolean settled = confirmed && SystemClock.uptimeMillis() - mLastShowMs > 600;

        // All four must hold: keyboard now closed, bar open, keyboard seen since show, and the
        // report settled.
        if (!open && mVisible && mKeyboardEverShown && settled) {
            // Açılmış klavye kullanıcı tarafından indirildi: çubuğu da kapat.
            Log.i(TAG, "yazi cubugu: klavye kullanici tarafindan kapatildi");
            closeByUser();
        }
    }

    // --- göster / gizle ---
    void show(String initialText, int maxChars, int inputMode) {
        // Plain session: no serial, no action, the default hint and label, and the cursor placed
        // at the end of the text.
        show(initialText, maxChars, inputMode, ACTION_NONE, null, null, -1, -1, 0);
    }
    void show(String initialText, int maxChars, int inputMode, int action, String hint,
              String sendLabel, int selStart, int selEnd, int serial) {
        // Cancels a hide still pending from engineHide, so it cannot close the session that is
        // opening now.
        mHandler.removeCallbacks(mHideRunnable);
        mKeyboardEverShown = false; // yeni oturum, yeni klavye
        mLastShowMs = SystemClock.uptimeMillis();
        // Captured before mVisible is set, so it tells whether to restart input on an already open
        // bar.
        boolean wasVisible = mVisible;

        int inputType;
        if (inputMode == MODE_PASSWORD) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (inputMode == MODE_NUMBER) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (inputMode == MODE_PHONE) {
            inputType = InputType.TYPE_CLASS_PHONE;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        mSerial = serial;
        mAction = action;
        mMaxChars = maxChars;
        // Held from here until after applySelection, so the initial text and selection are not
        // echoed to the game.
        mSuppress = true;
        // Rebuilt for each session; ACTION_NONE maps to the send action.
        mEdit.setImeOptions(imeActionOf(action) | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                              | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mEdit.setInputType(inputType);
        // Password mode masks every character; other modes pass null so the text shows as typed.
        mEdit.setTransformationMethod(inputMode == MODE_PASSWORD ? NoEchoPassword.INSTANCE : null);
        // Example: maxChars 20 truncates longer input to 20 chars; 0 installs an empty filter
        // array, which drops a limit left by an earlier session.
        mEdit.setFilters(maxChars > 0
            ? new InputFilter[]{new InputFilter.LengthFilter(maxChars)}
            : new InputFilter[0]);
        boolean hasHint = hint != null && !hint.isEmpty();
        mEdit.setHint(hasHint ? hint : HINT);
        mLabel.setText(hasHint ? hint : "");
        mLabel.setVisibility(hasHint ? View.VISIBLE : View.GONE);
        // A non-empty sendLabel overrides the per-action default.
        mSendBtn.setText(sendLabel != null && !sendLabel.isEmpty()
            ? sendLabel : defaultActionLabel(action));
        mEdit.setText(initialText != null ? initialText : "");

        // Oyunun verdiği başlangıç seçimi.
        applySelection(selStart, selEnd);

        mSuppress = false;
        updateCounter();

        // Raised above the root's other children so the bar is not drawn under them.
        mContainer.setVisibility(View.VISIBLE);
        mContainer.bringToFront();
        mVisible = true;
        mEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager)
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Çubuk zaten açıksa yeni ayarların (tip, aksiyon) IME'ye geçmesi için girişi yeniden başlat.
            if (wasVisible) imm.restartInput(mEdit);
            // Asks for the keyboard on every show; whether it appears and at what height is then
            // tracked through applyKeyboardHeight.
            imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Başlangıç seçimi (oyun değeri): geçersizse imleç sona.
    private void applySelection(int selStart, int selEnd) {
        // Example: text length 5 with selection (7, 2) clamps to (5, 2) and selects 2..5; any
        // negative bound puts the cursor at the end.
        int len = mEdit.getText().length();
        int s = selStart, e = selEnd;
        if (s < 0 || e < 0) { mEdit.setSelection(len); return; }
        s = Math.min(Math.max(s, 0), len);
        e = Math.min(Math.max(e, 0), len);
        mEdit.setSelection(Math.min(s, e), Math.max(s, e));
    }

    // Oyun seçimi taşıdı: açık alanda bizim tarafımızdaki metinde aynala.
    void selectFromEngine(int selStart, int selEnd) {
        // Ignored while the bar is closed.
        if (!mVisible) return;
        applySelection(selStart, selEnd);
    }

    private void updateCounter() {
        // The text watcher is attached before mCounter is assigned in the constructor, so an early
        // text change would otherwise find it null.
        if (mCounter == null) return;
        // The counter is shown only for limits from 1 to 510.
        if (mMaxChars > 0 && mMaxChars < 511) {
            int len = mEdit.getText().length();
            mCounter.setText(len + " / " + mMaxChars);
            mCounter.setVisibility(View.VISIBLE);
        } else {
            mCounter.setVisibility(View.GONE);
        }
    }

    // Metni oyuna postala: seri numarası varsa oturuma bağlı yol, yoksa düz yol.
    private void postText(String text) {
        // Nonzero serial ties the text to the session.
        if (mSerial != 0) TorraVanActivity.nativeTextSet2(mSerial, text);
        else TorraVanActivity.nativeTextSet(text);
    }

    // Oyun kendi yolundan bu alanı kapattı: kısa bir gecikmeyle gizle.
    void engineHide() {
        // Does nothing when already hidden, so no hide is queued.
        if (!mVisible) return;
        mHandler.removeCallbacks(mHideRunnable);
        // The 250 ms delay is cancelled by a show, hideNow or destroy that comes within it; a
        // second engineHide restarts the delay.
        mHandler.postDelayed(mHideRunnable, 250);
    }
    private final Runnable mHideRunnable = new Runnable() {
        @Override public void run() { hideNow(); }
    };

    // Oyunun ilettiği güncel metni göster. Aynı metinse dokunma (imleci yerinden oynatma).
    void syncFromEngine(String s) {
        if (!mVisible) return;
        if (s == null) s = "";
        // Identical text returns early, so the cursor and selection stay as the user left them.
        if (mEdit.getText().toString().equals(s)) return;
        mSuppress = true;
        mEdit.setText(s);
        // Replaced text leaves the cursor at its end.
        mEdit.setSelection(mEdit.getText().length());
        mSuppress = false;
    }

    // --- İLET: metni ve aksiyonu oyuna gönder, çubuğu kapatma ---
    private void send() {
        TorraVanActivity.markUserAction();
        String text = mEdit.getText().toString();
        // The text is set before the return call, so the game has the final text when it handles
        // the action.
        if (mSerial != 0) {
            TorraVanActivity.nativeTextSet2(mSerial, text);
            TorraVanActivity.nativeTextReturn2(mSerial, mAction);
        } else {
            TorraVanActivity.nativeTextSet(text);
            TorraVanActivity.nativeTextReturn();
        }
    }

    // --- KULLANICI KAPATIYOR (geri tuşu, X ya da klavyenin inmesi): çubuğu gizle +
    // oyuna "kapandı" de. ---
    void closeByUser() {
        // Read before hideNow clears mVisible; a second close, e.g. back key followed by the
        // keyboard dropping, finds the bar hidden and reports nothing.
        boolean wasVisible = mVisible;
        hideNow();
        if (wasVisible) {
            if (mSerial != 0) TorraVanActivity.nativeTextClosed2(mSerial);
            else TorraVanActivity.nativeTextClosed();
        }
    }

    void hideNow() {
        // Bekleyen gecikmeli gizlemeyi iptal et.
        mHandler.removeCallbacks(mHideRunnable);
        if (!mVisible) return; // yalnız biz açıksak dokun
        // Cleared before hiding the keyboard, so the resulting keyboard-closed report finds the
        // bar hidden and does not call closeByUser again.
        mVisible = false;
        try {
            InputMethodManager imm = (InputMethodManager)
                    mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
            mEdit.clearFocus();
            mContainer.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
        // Odağı oyun yüzeyine geri ver.
        TorraVanActivity.restoreSurfaceFocus();
    }

    /**
     * Stops the legacy popup measurer, if any, and drops a pending delayed hide.
     */
    void destroy() {
        mHandler.removeCallbacks(mHideRunnable);
        if (mKhp != null) mKhp.stop();
    }

    // Gönder düğmesinin aksiyona göre varsayılan yazısı.
    private static String defaultActionLabel(int action) {
        // Used when show gets no send label; ACTION_NONE and unknown ids get the arrow glyph.
        switch (action) {
            case ACTION_SEND: return "Gönder";
            case ACTION_DONE: return "Tamam";
            case ACTION_NEXT: return "İleri";
            case ACTION_GO: return "Git";
            case ACTION_SEARCH: return "Ara";
            default: return "\u27A4";
        }
    }

    /**
     * ACTION_NONE and unknown ids fall back to the send action.
     */
    private static int imeActionOf(int action) {
        switch (action) {
            case ACTION_SEND: return EditorInfo.IME_ACTION_SEND;
            case ACTION_DONE: return EditorInfo.IME_ACTION_DONE;
            case ACTION_NEXT: return EditorInfo.IME_ACTION_NEXT;
            case ACTION_GO: return EditorInfo.IME_ACTION_GO;
            case ACTION_SEARCH: return EditorInfo.IME_ACTION_SEARCH;
            default: return EditorInfo.IME_ACTION_SEND;
        }
    }

    // Şifre nokta (•) göster — yazılan harfler açığa çıkmasın.
    static final class NoEchoPassword extends PasswordTransformationMethod {
        /**
         * Holds no state, so one shared instance serves every show.
         */
        static final NoEchoPassword INSTANCE = new NoEchoPassword();
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Keeps the source length, so cursor and selection positions match the real text
            // one-to-one while every character is drawn as a bullet.
            return new CharSequence() {
                @Override public int length() { return source.length(); }
                @Override public char charAt(int index) { return '\u2022'; }
                @Override public CharSequence subSequence(int start, int end) {
                    StringBuilder b = new StringBuilder(end - start);
                    for (int i = start; i < end; i++) b.append('\u2022');
                    return b.toString();
                }
                // Built from subSequence, so the string form is bullets as well.
                @Override public String toString() { return subSequence(0, length()).toString(); }
            };
        }
        /**
         * Empty on purpose, so the base class's handling of newly typed characters does not run
         * and every character stays a bullet.
         */
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
