/*
 * Runs the native game engine inside an Android screen. The static initializer loads the library,
 * and onCreate builds a full-screen SurfaceView with an InputBarOverlay above it. It hands the
 * engine its data folder, then forwards surface lifecycle, touches and keys through the native
 * methods. The engine calls the static methods from its own thread. The static sEtkin holds the
 * live instance, and calistir replays those calls on the UI thread against that instance, or drops
 * them when no screen is alive. Every player action keeps FLAG_KEEP_SCREEN_ON set and restarts the
 * idle timer that clears it.
 */
package com.torravan.empire;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;

/**
 * OYUN EKRANI — oyun motorunu (yerel kutuphane) veri klasoru ve yuzeyiyle baslatir,
 * oyuncunun dokunus ve tuslarini ona iletir, yazi cubugunu motor adina acar/kapatir.
 */
public class TorraVanActivity extends Activity {

    static { System.loadLibrary("torravan"); }

    // Motorun baslatilmasi ve beslenmesi
    static native void nativeInit(String dataPath);
    static native void nativeSurfaceCreated(Surface surface);
    static native void nativeSurfaceDestroyed();
    static native void nativeTouch(int action, int pointerId, float x, float y);
    static native void nativeKey(int action, int keyCode, int unicodeChar);

    // Yazi cubugu -> motor
    static native void nativeTextSet(String text);
    /**
     * The numbered variants carry the serial passed to the nine-argument showTextInput; the
     * shorter showTextInput leads to the variants without a serial.
     */
    static native void nativeTextSet2(int serial, String text);
    static native void nativeTextReturn();
    static native void nativeTextReturn2(int serial, int action);
    static native void nativeTextClosed();
    static native void nativeTextClosed2(int serial);

    /** Oyuncu bu kadar sure hicbir sey yapmazsa ekran uyuyabilir. */
    static final long BOSTA_KALMA_MS = 5 * 60 * 1000;

    // Yasayan oyun ekrani (onCreate'ten onDestroy'a kadar); yoksa null
    private static volatile TorraVanActivity sEtkin;

    /**
     * Bound to the main looper, so the release Runnable always runs on the UI thread, where window
     * flags may be changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceView mYuzey;
    private InputBarOverlay mCubuk;

    /**
     * Kept as a single instance so removeCallbacks can cancel the pending release before a new one
     * is posted; otherwise earlier timers would still clear the flag early.
     */
    private final Runnable mEkranBirak = () ->
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The surface is added first, so it is child 0 of this root, and the overlay draws above
        // it; the tests and the launcher helper find the surface by that index.
        FrameLayout kok = new FrameLayout(this);
        mYuzey = new SurfaceView(this);
        // Focusable even in touch mode, so the key listener below still receives keys after the
        // player has touched the screen.
        mYuzey.setFocusable(true);
        mYuzey.setFocusableInTouchMode(true);
        mYuzey.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) { nativeSurfaceCreated(h.getSurface()); }
            // Size and format changes are not forwarded; the engine only hears of creation and
            // destruction.
            @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) { nativeSurfaceDestroyed(); }
        });
        mYuzey.setOnTouchListener((v, e) -> {
            markUserAction();
            // getActionMasked strips the pointer index. With ACTION_POINTER_DOWN for a second
            // finger, only the pointer at getActionIndex is sent. With ACTION_CANCEL and two
            // fingers, two calls go out, one per pointer id.
            int a = e.getActionMasked();
            // MOVE ve CANCEL her parmagi tasir; digerleri yalniz olayin parmagini
            for (int i = 0; i < e.getPointerCount(); i++)
                if (a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_CANCEL || i == e.getActionIndex())
                    nativeTouch(a, e.getPointerId(i), e.getX(i), e.getY(i));
            // Consuming the event keeps the rest of the gesture coming to this listener.
            return true;
        });
        mYuzey.setOnKeyListener((v, kod, e) -> {
            markUserAction();
            // Non-character keys give unicodeChar 0. A down press of A is sent as action 0, key
            // code 29, char 97.
            nativeKey(e.getAction(), kod, e.getUnicodeChar());
            // Ses tuslari sistemde kalsin
            return kod != KeyEvent.KEYCODE_VOLUME_UP && kod != KeyEvent.KEYCODE_VOLUME_DOWN;
        });
        // -1 is MATCH_PARENT for both width and height.
        kok.addView(mYuzey, new FrameLayout.LayoutParams(-1, -1));
        setContentView(kok);
        // The overlay must exist before sEtkin is published, because every queued job may touch
        // mCubuk.
        mCubuk = new InputBarOverlay(this, kok);
        // Publishing the instance before nativeInit means engine calls that arrive during or after
        // init find this screen instead of being dropped.
        sEtkin = this;
        // The path is the app's external files directory plus "Content". getExternalFilesDir can
        // return null, and File then treats "Content" as a relative path.
        nativeInit(new File(getExternalFilesDir(null), "Content").getAbsolutePath());
        mYuzey.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when still pointing at this instance, so a newer screen created before this
        // one is destroyed stays registered.
        if (sEtkin == this) sEtkin = null;
        // Cancels a pending release so it cannot run against a destroyed window.
        mHandler.removeCallbacks(mEkranBirak);
        mCubuk.destroy();
        super.onDestroy();
    }

    /** Bir oyun ekrani yasiyor mu? */
    static boolean oyunAcik() { return sEtkin != null; }

    /** Oyuncu bir sey yapti: ekran acik kalsin, bosta kalma suresi bastan baslasin. */
    static void markUserAction() {
        // Safe to call from any thread because the work is posted to the UI thread. Each call sets
        // the flag and pushes the release to BOSTA_KALMA_MS (300000 ms) after the latest action.
        calistir(a -> {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            a.mHandler.removeCallbacks(a.mEkranBirak);
            a.mHandler.postDelayed(a.mEkranBirak, BOSTA_KALMA_MS);
        });
    }

    /** Odak oyun yuzeyine doner. */
    static void restoreSurfaceFocus() { calistir(a -> a.mYuzey.requestFocus()); }

    // --- Motorun kendi is parcacigindan cagirdiklari ---
    static void showTextInput(String text, int maxChars, int mode) {
        // The short form passes no serial, so the overlay later reports through the unnumbered
        // text methods.
        calistir(a -> a.mCubuk.show(text, maxChars, mode));
    }
    static void showTextInput(String text, int maxChars, int mode, int action, String hint,
                              String sendLabel, int selStart, int selEnd, int serial) {
        calistir(a -> a.mCubuk.show(text, maxChars, mode, action, hint, sendLabel, selStart, selEnd, serial));
    }
    /**
     * Only asks the overlay to hide; the overlay decides when it actually closes.
     */
    static void hideTextInput() { calistir(a -> a.mCubuk.engineHide()); }
    static void syncTextInput(String text) { calistir(a -> a.mCubuk.syncFromEngine(text)); }
    static void selectTextInput(int selStart, int selEnd) { calistir(a -> a.mCubuk.selectFromEngine(selStart, selEnd)); }

    /**
     * A unit of work run with the live screen as its argument.
     */
    private interface Is { void yap(TorraVanActivity a); }

    // UI is parcaciginda, o an yasayan oyun ekranina karsi calistirir; ekran yoksa hicbir sey yapmaz.
    private static void calistir(Is is) {
        // The volatile field is read once, so the null check and the posted job refer to the same
        // instance.
        TorraVanActivity a = sEtkin;
        // The check is repeated on the UI thread. If the screen was destroyed or replaced after
        // posting, the job is dropped rather than touching a dead activity.
        if (a != null) a.runOnUiThread(() -> { if (sEtkin == a) is.yap(a); });
    }
}
