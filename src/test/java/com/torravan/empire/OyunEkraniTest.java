/*
 * Robolectric tests for the game screen. SahteMotor records every native call as a string in
 * CAGRILAR. Each test builds a fresh TorraVanActivity and locates the root FrameLayout, the
 * LinearLayout input bar and its EditText. It then drives the static entry points the engine would
 * call, plus the views themselves, and compares the recorded calls. Judging by the assertions, the
 * bar's children are: 0 the label, 1 the text field, 2 the counter, 3 close, 4 send. The tests
 * also cover keyboard insets, KeyboardHeightProvider's popup-based measurement and the
 * keep-screen-on timer.
 */
package com.torravan.empire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import motor.SahteMotor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OyunEkraniTest {
    private ActivityController<TorraVanActivity> ac;
    private TorraVanActivity a;
    private FrameLayout kok;
    private LinearLayout cubuk;
    private EditText yazi;

    @Before public void ac() {
        // CAGRILAR is static and outlives each test, so it is cleared before setup; the new
        // activity's init call is then the first entry.
        SahteMotor.CAGRILAR.clear();
        ac = Robolectric.buildActivity(TorraVanActivity.class).setup();
        a = ac.get();
        kok = (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < kok.getChildCount(); i++)
            if (kok.getChildAt(i) instanceof LinearLayout) cubuk = (LinearLayout) kok.getChildAt(i);
        yazi = (EditText) cubuk.getChildAt(1);
    }

    /**
     * Skipped when a test has already destroyed the activity itself.
     */
    @After public void kapat() { if (!a.isDestroyed()) ac.pause().stop().destroy(); }

    /**
     * Returns a copy and clears the list, so each assertion sees only the calls since the previous
     * read.
     */
    private List<String> cagrilar() { List<String> l = new ArrayList<>(SahteMotor.CAGRILAR); SahteMotor.CAGRILAR.clear(); return l; }
    /**
     * Advances the main looper's clock so delayed posts, such as the screen release, fire.
     */
    private void bekle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    private boolean acik() { return cubuk.getVisibility() == View.VISIBLE; }
    private TextView dugme(int i) { return (TextView) cubuk.getChildAt(i); }
    private boolean ekranAcik() { return shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    @Test public void motorVeriKlasoruYuzeyVeGirdiAlir() {
        SurfaceView yuzey = (SurfaceView) kok.getChildAt(0);
        SurfaceHolder h = yuzey.getHolder();
        // The fake holder's callbacks are fired by hand, giving one surfaceCreated and one
        // surfaceDestroyed entry.
        for (SurfaceHolder.Callback c : shadowOf(yuzey).getFakeSurfaceHolder().getCallbacks()) { c.surfaceCreated(h); c.surfaceDestroyed(h); }
        // A single-pointer ACTION_DOWN (0) at 10,20 is recorded as "touch 0 0 10 20".
        yuzey.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        yuzey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Iptal iki parmagi da birakir
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = 10 + 20 * i; pc[i].y = 20;
        }
        // ACTION_CANCEL (3) with two pointers sends both: id 0 at x 10 and id 1 at x 10+20*1=30.
        yuzey.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(Arrays.asList("init \"" + new File(a.getExternalFilesDir(null), "Content") + "\"",
            "surfaceCreated", "surfaceDestroyed", "touch 0 0 10 20", "key 0 29 97", "touch 3 0 10 20", "touch 3 1 30 20"), cagrilar());
        // The touch and key above count as player actions.
        assertTrue(ekranAcik());
    }

    @Test public void cubukYazarIletirVeKapanir() {
        // Drains the init and surface calls left from setup.
        cagrilar();
        // With serial 7 and no send label, the send button shows the default "Git" and the hint
        // appears as the label.
        TorraVanActivity.showTextInput("ab", 16, InputBarOverlay.MODE_TEXT, InputBarOverlay.ACTION_GO, "Say", null, -1, -1, 7);
        assertTrue(acik());
        assertEquals("Say", dugme(0).getText().toString());
        assertEquals("Git", dugme(4).getText().toString());
        // Each edit reports the whole text with the serial. Appending "c" to "ab" gives one
        // textSet2 7 "abc".
        yazi.append("c");
        // The send button, the IME action and a hardware Enter down/up pair each report the text
        // and then textReturn2, three pairs in all. The bar stays open after sending.
        dugme(4).performClick();
        yazi.onEditorAction(EditorInfo.IME_ACTION_GO);
        yazi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        yazi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(acik());
        // Close reports textClosed2 once and returns focus to the surface.
        dugme(3).performClick();
        assertFalse(acik());
        assertEquals(Arrays.asList("textSet2 7 \"abc\"", "textSet2 7 \"abc\"", "textReturn2 7 3", "textSet2 7 \"abc\"",
            "textReturn2 7 3", "textSet2 7 \"abc\"", "textReturn2 7 3", "textClosed2 7"), cagrilar());
        assertTrue(kok.getChildAt(0).isFocused());

        // Seri numarasi yoksa numarasiz cagrilar; geri tusu kapatir
        TorraVanActivity.showTextInput(null, 0, InputBarOverlay.MODE_TEXT);
        // A null text starts the field empty, so appending "x" reports exactly "x" through the
        // unnumbered methods.
        yazi.append("x");
        dugme(4).performClick();
        // Back is caught before the IME; down plus up closes the bar and reports textClosed once.
        yazi.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        yazi.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(acik());
        assertEquals(Arrays.asList("textSet \"x\"", "textSet \"x\"", "textReturn", "textClosed"), cagrilar());
    }

    @Test public void motorGizlerMetinVeSecimDegistirir() {
        TorraVanActivity.showTextInput("hello", 0, InputBarOverlay.MODE_TEXT, InputBarOverlay.ACTION_NONE, null, null, 1, 3, 5);
        assertEquals(1, yazi.getSelectionStart());
        // A reversed range (4, 1) is applied as start 1, end 4. An end past the text, 99 on
        // "hello", is clamped to length 5.
        TorraVanActivity.selectTextInput(4, 1);
        assertEquals(1, yazi.getSelectionStart());
        assertEquals(4, yazi.getSelectionEnd());
        TorraVanActivity.selectTextInput(2, 99);
        assertEquals(5, yazi.getSelectionEnd());
        cagrilar();
        // An engine-side text change records no callback, and the caret moves to the end of "zz",
        // position 2.
        TorraVanActivity.syncTextInput("zz");
        assertEquals("zz", yazi.getText().toString());
        assertEquals(2, yazi.getSelectionStart());

        // The engine's hide is delayed: the bar is still open after 200 ms. A show before it fires
        // cancels it, since the bar is still open 300 ms after that show. Only a fresh hide closes
        // the bar within 300 ms. None of this reports back, so the call list stays empty.
        TorraVanActivity.hideTextInput();
        bekle(200);
        assertTrue(acik());
        TorraVanActivity.showTextInput("q", 0, InputBarOverlay.MODE_TEXT);
        bekle(300);
        assertTrue(acik());
        TorraVanActivity.hideTextInput();
        bekle(300);
        assertFalse(acik());
        assertEquals(Arrays.asList(), cagrilar());
    }

    @Test public void sifreVeSayac() {
        TorraVanActivity.showTextInput("abc", 16, InputBarOverlay.MODE_PASSWORD);
        // Password mode masks each character, and a limit of 16 gives the counter "3 / 16".
        assertEquals("\u2022\u2022\u2022", yazi.getTransformationMethod().getTransformation(yazi.getText(), yazi).toString());
        assertEquals("3 / 16", dugme(2).getText().toString());
        assertEquals(View.VISIBLE, dugme(2).getVisibility());
        // Number mode with a 511 limit has no masking and hides the counter.
        TorraVanActivity.showTextInput("abc", 511, InputBarOverlay.MODE_NUMBER);
        assertNull(yazi.getTransformationMethod());
        assertEquals(View.GONE, dugme(2).getVisibility());
    }

    private void klavye(int h) {
        // Dispatches insets with the IME at the bottom, h pixels tall, marked visible only when h
        // > 0.
        kok.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, h)).setVisible(WindowInsets.Type.ime(), h > 0).build());
    }

    @Test public void cubukKlavyeyeBinerKlavyeInerseKapanir() {
        TorraVanActivity.showTextInput("", 0, InputBarOverlay.MODE_TEXT, InputBarOverlay.ACTION_NONE, null, null, -1, -1, 9);
        cagrilar();
        klavye(800);
        int dp6 = (int) (6 * a.getResources().getDisplayMetrics().density);
        // The bar sits 6 dp above the keyboard's top edge.
        assertEquals(800 + dp6, ((FrameLayout.LayoutParams) cubuk.getLayoutParams()).bottomMargin);
        // A keyboard dropping right after the bar opened does not close it. After 601 ms, a
        // keyboard rising and then falling closes the bar and reports textClosed2 with serial 9.
        klavye(0);
        assertTrue(acik());
        bekle(601);
        klavye(800);
        klavye(0);
        assertFalse(acik());
        assertEquals(Arrays.asList("textClosed2 9"), cagrilar());
    }

    @Test public void eskiSurumKlavyeYuksekligi100dpAltindaSifir() {
        // Exercises the path that measures the keyboard through a popup's visible frame rather
        // than insets.
        KeyboardHeightProvider khp = new KeyboardHeightProvider(a);
        List<Integer> boylar = new ArrayList<>();
        khp.observer = boylar::add;
        khp.start();
        PopupWindow p = shadowOf(a.getApplication()).getLatestPopupWindow();
        View v = p.getContentView();
        Rect r = new Rect();
        v.getWindowVisibleDisplayFrame(r);
        float dp = a.getResources().getDisplayMetrics().density;
        for (int bosluk : new int[]{(int) (99 * dp), (int) (300 * dp)}) {
            // The gap between display height and frame bottom is taken as the keyboard height. A
            // 99 dp gap is reported as 0 and a 300 dp gap as is.
            a.getResources().getDisplayMetrics().heightPixels = r.bottom + bosluk;
            v.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        assertEquals(Arrays.asList(0, (int) (300 * dp)), boylar);
        khp.stop();
    }

    @Test public void oyuncuHareketiEkraniAcikTutar() {
        assertTrue(TorraVanActivity.oyunAcik());
        // The flag starts off until the first player action.
        assertFalse(ekranAcik());
        TorraVanActivity.showTextInput("", 0, InputBarOverlay.MODE_TEXT);
        // Typing counts as a player action. The flag holds for BOSTA_KALMA_MS minus 1000 ms and is
        // gone once the last 1000 ms have passed.
        yazi.append("k");
        assertTrue(ekranAcik());
        bekle(TorraVanActivity.BOSTA_KALMA_MS - 1000);
        assertTrue(ekranAcik());
        bekle(1000);
        assertFalse(ekranAcik());
        // After destroy sEtkin is null, so the later showTextInput is dropped and the field keeps
        // "k".
        ac.pause().stop().destroy();
        assertFalse(TorraVanActivity.oyunAcik());
        TorraVanActivity.showTextInput("yeni", 0, InputBarOverlay.MODE_TEXT);
        assertEquals("k", yazi.getText().toString());
    }
}
