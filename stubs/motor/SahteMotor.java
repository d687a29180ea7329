/*
 * STAND-IN for the game engine (the native library that TorraVanActivity loads), which can't run on
 * the JVM. A Robolectric shadow of TorraVanActivity's native methods: it replaces the library load,
 * records each call it gets, in order, and prints one line per call. It gives no answers of its own.
 * Registered in src/test/resources/robolectric.properties, so tests and the start both use it.
 */
package motor;

import android.view.Surface;

import com.torravan.empire.TorraVanActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TorraVanActivity.class)
public class SahteMotor extends ShadowActivity {

    /** Every call, in order, as the line printed for it. */
    public static final List<String> CAGRILAR = new ArrayList<>();

    private static void kaydet(String satir) {
        synchronized (CAGRILAR) { CAGRILAR.add(satir); }
        System.out.println("engine: " + satir);
    }

    private static String q(String s) { return s == null ? "null" : '"' + s + '"'; }

    /**
     * The empty body replaces the class's static initializer, so System.loadLibrary("torravan")
     * never runs and no native library is loaded.
     */
    @Implementation protected static void __staticInitializer__() {}

    /**
     * Like every method here, it only records and prints the call and returns nothing to the app;
     * no engine receives it.
     */
    @Implementation protected static void nativeInit(String dataPath) { kaydet("init " + q(dataPath)); }
    @Implementation protected static void nativeSurfaceCreated(Surface surface) { kaydet("surfaceCreated"); }
    @Implementation protected static void nativeSurfaceDestroyed() { kaydet("surfaceDestroyed"); }
    @Implementation protected static void nativeTouch(int action, int pointerId, float x, float y) {
        kaydet(String.format(Locale.ROOT, "touch %d %d %.0f %.0f", action, pointerId, x, y));
    }
    @Implementation protected static void nativeKey(int action, int keyCode, int unicodeChar) {
        kaydet("key " + action + " " + keyCode + " " + unicodeChar);
    }
    @Implementation protected static void nativeTextSet(String text) { kaydet("textSet " + q(text)); }
    @Implementation protected static void nativeTextSet2(int serial, String text) { kaydet("textSet2 " + serial + " " + q(text)); }
    @Implementation protected static void nativeTextReturn() { kaydet("textReturn"); }
    @Implementation protected static void nativeTextReturn2(int serial, int action) { kaydet("textReturn2 " + serial + " " + action); }
    @Implementation protected static void nativeTextClosed() { kaydet("textClosed"); }
    @Implementation protected static void nativeTextClosed2(int serial) { kaydet("textClosed2 " + serial); }
}
