/*
 * Drives the app's launch end to end under Robolectric, standing in for the device. yamaEkrani
 * reports the host disk's real free space through ShadowStatFs, then opens PatchActivity from a
 * launcher intent and can echo its four text lines whenever they change. calistir turns the main
 * looper in step with wall-clock time until one of four things happens: PatchActivity starts
 * TorraVanActivity, shows buttons, finishes, or runs out of time. oyunEkrani then builds the game
 * screen and fires its surface callbacks by hand. YamaTest reuses these static helpers, and
 * sonOyun keeps the last game controller so callers can tear it down. The view lookups rely on
 * fixed child positions in PatchActivity's layout.
 */
package com.torravan.empire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * BASLAT — uygulamayi kullanicinin actigi gibi acar; Robolectric'te cihazin (ana bilgisayarin)
 * isini yapar: ana donguyu dondurur, diskin gercek bos alanini bildirir, baslatilan oyun ekranina
 * gecer ve oyun yuzeyini motora verir. Ekranda degisen her satiri ve cikan dugmeleri yazar; oyun
 * ekrani acilinca ya da dugmeler kullaniciyi bekleyince biter.
 *
 *   mvn -q test -Dtest=Baslat -Dyama.adres=http://127.0.0.1:8765/
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    /** En son acilan oyun ekrani (kapatmak icin). */
    static ActivityController<TorraVanActivity> sonOyun;

    /**
     * Names in the same order that satirlar returns the TextViews.
     */
    static final String[] ADLAR = {"status", "detail", "percent", "version"};

    @Test
    public void baslat() {
        // Ten-minute limit (600000 ms) for a full first install.
        Activity son = calistir(yamaEkrani(true), 600_000);
        System.out.println(son instanceof TorraVanActivity ? "game screen: up" : "waiting for the user");
    }

    /**
     * Baslaticinin niyetiyle yama ekranini acar; once diskin bos alanini bildirir. yaz ise ekranin
     * satirlari (durum, ayrinti, yuzde, surum) her degistikce yazilir.
     */
    static PatchActivity yamaEkrani(boolean yaz) {
        File dis = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Usable bytes are divided into blocks and capped at Integer.MAX_VALUE before the int
        // cast, so a very large disk reports 2147483647 blocks instead of overflowing to a
        // negative count.
        int blok = (int) Math.min(Integer.MAX_VALUE, dis.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        // The same count is given as total, free and available, so PatchActivity's space check
        // sees the host disk.
        ShadowStatFs.registerStats(dis, blok, blok, blok);
        // An explicit component plus the launcher action and category mimics the user tapping the
        // app icon.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PatchActivity.class));
        ActivityController<PatchActivity> c = Robolectric.buildActivity(PatchActivity.class, i).create();
        // PatchActivity may already be finishing after create, as it is when a game screen is
        // open; no lines are read then.
        if (yaz && !c.get().isFinishing()) {
            TextView[] s = satirlar(c.get());
            for (int k = 0; k < s.length; k++) {
                String ad = ADLAR[k];
                // A one-element array, because the anonymous watcher must update the last printed
                // value and can only capture effectively final locals.
                String[] son = {s[k].getText().toString()};
                System.out.println(ad + ": " + son[0]);
                s[k].addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence t, int a, int b, int n) {}
                    @Override public void onTextChanged(CharSequence t, int a, int b, int n) {}
                    @Override public void afterTextChanged(Editable t) {
                        // Prints only real changes, so setting the same text again produces no
                        // line.
                        if (!t.toString().equals(son[0])) System.out.println(ad + ": " + (son[0] = t.toString()));
                    }
                });
            }
        }
        // The controller is not kept; the returned activity is all callers need.
        return c.start().postCreate(null).resume().visible().get();
    }

    private static ViewGroup panel(PatchActivity a) {
        // The content frame's first child is PatchActivity's root, and the panel is that root's
        // last child.
        ViewGroup kok = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) kok.getChildAt(kok.getChildCount() - 1);
    }

    /** Ekranin satirlari, arayuz() sirasiyla: durum, ayrinti, yuzde, surum. */
    static TextView[] satirlar(PatchActivity a) {
        // Panel child 1 holds status and percent; child 3 holds detail and version. They are
        // reordered to status, detail, percent, version to match ADLAR.
        ViewGroup baslik = (ViewGroup) panel(a).getChildAt(1), detay = (ViewGroup) panel(a).getChildAt(3);
        return new TextView[]{(TextView) baslik.getChildAt(0), (TextView) detay.getChildAt(0),
            (TextView) baslik.getChildAt(1), (TextView) detay.getChildAt(1)};
    }

    static ViewGroup dugmeler(PatchActivity a) { return (ViewGroup) panel(a).getChildAt(0); }

    /** Bekleyen dugmeler, orn. "RETRY / EXIT"; yoksa bos. */
    static String dugmeYazisi(PatchActivity a) {
        ViewGroup d = dugmeler(a);
        StringBuilder b = new StringBuilder();
        // A hidden button group ends the loop at once and yields an empty string. Two visible
        // buttons "RETRY" and "EXIT" give "RETRY / EXIT".
        for (int i = 0; d.getVisibility() == View.VISIBLE && i < d.getChildCount(); i++)
            b.append(i > 0 ? " / " : "").append(((TextView) d.getChildAt(i)).getText());
        return b.toString();
    }

    /**
     * Ana donguyu gercek zamanla dondurur. Baslatilan oyun ekranini acip yuzeyini verir ve onu
     * dondurur; dugmeler beklerse, yama ekrani kapanirsa ya da sure dolarsa yama ekranini dondurur.
     */
    static Activity calistir(PatchActivity a, long sinirMs) {
        // gercek is the last real time the looper was advanced to. Each round advances the looper
        // by the real elapsed milliseconds, so delayed posts fire on their real schedule.
        long gercek = System.currentTimeMillis(), bitis = gercek + sinirMs;
        while (System.currentTimeMillis() < bitis) {
            long simdi = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(simdi - gercek));
            gercek = simdi;
            // getNextStartedActivity removes the intent it returns. Any other started intent is
            // dropped here, one per round. It is checked before isFinishing because PatchActivity
            // may start the game and finish in the same round.
            Intent oyun = shadowOf(a).getNextStartedActivity();
            if (oyun != null && TorraVanActivity.class.getName().equals(oyun.getComponent().getClassName()))
                return oyunEkrani(oyun);
            if (a.isFinishing()) return a;
            String d = dugmeYazisi(a);
            if (!d.isEmpty()) {
                System.out.println("buttons: " + d);
                return a;
            }
            // Short sleep so the loop tracks real time without spinning.
            try { Thread.sleep(20); } catch (InterruptedException ie) { return a; }
        }
        System.out.println("timed out");
        return a;
    }

    /** Oyun ekranini acar ve oyun yuzeyinin olustugunu ona bildirir. */
    static TorraVanActivity oyunEkrani(Intent niyet) {
        // setup runs the whole lifecycle to visible; the controller is stored so YamaTest can
        // destroy it later.
        sonOyun = Robolectric.buildActivity(TorraVanActivity.class, niyet).setup();
        TorraVanActivity o = sonOyun.get();
        ViewGroup kok = (ViewGroup) ((ViewGroup) o.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView yuzey = (SurfaceView) kok.getChildAt(0);
        // The fake holder never creates a surface by itself, so each registered callback is fed
        // created and then changed with the root's size. This makes the engine receive its surface
        // as on a device.
        for (SurfaceHolder.Callback c : shadowOf(yuzey).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(yuzey.getHolder());
            c.surfaceChanged(yuzey.getHolder(), 0, kok.getWidth(), kok.getHeight());
        }
        return o;
    }
}
