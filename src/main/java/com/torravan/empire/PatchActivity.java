/*
 * Runs an update screen before the game. A worker thread asks MobilYama first for an app update
 * link, then builds a data plan. Depending on the result, it starts TorraVanActivity directly,
 * shows an error, asks for confirmation on mobile data, or downloads the plan with live progress.
 * Worker threads never touch views themselves: every UI change goes through ui(), which drops work
 * once onDestroy has set mKapandi. durum() is the one place that sets the title, detail text, bar
 * and percentage, and it clears the button row, so callers that need buttons call dugmeler() after
 * it.
 */
package com.torravan.empire;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

/**
 * MOBIL YAMA — uygulamadan çıkmadan veri güncellemesi.
 */
public class PatchActivity extends Activity {

    private static final String TAG = "TorraVanYama";

    /**
     * Created in onCreate only on the normal path. It stays null when onCreate jumps straight to
     * the game, which is why onDestroy null-checks it.
     */
    private MobilYama mYama;
    /**
     * Written on the main thread in onDestroy and read from worker threads through ui(), hence
     * volatile.
     */
    private volatile boolean mKapandi;

    private ImageView mArka;
    private ObjectAnimator mArkaAnim;
    private Typeface mBaslikYazi;
    private TextView mDurum;
    /**
     * Data version reported by the plan. While it is -1 (no plan yet), surumYaz shows only the app
     * version.
     */
    private int mVeriSurumu = -1;
    private TextView mAyrinti;
    private AltinCubuk mBar;
    private TextView mYuzde;
    private TextView mSurum;
    private LinearLayout mDugmeler;
    /**
     * Speed sampling state for indir(): the time and byte count of the last sample, and the
     * smoothed rate in bytes per second. It is reset on the UI thread before the download thread
     * starts, then only the progress callback on that thread updates it.
     */
    private long mHizT0, mHizB0;
    private double mHiz;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Oyun zaten açıksa doğrudan ona geç
        if (TorraVanActivity.oyunAcik()) {
            // Returning here skips building the views and MobilYama, so mArkaAnim, mBar and mYama
            // remain null for onDestroy.
            oyunuBaslat();
            return;
        }
        // Keeps the display on during long checks and downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(arayuz());
        // Repeated in onWindowFocusChanged because the swipe behavior set there lets the bars
        // reappear temporarily.
        sistemCubuklariniGizle();
        mYama = new MobilYama(this, getExternalFilesDir(null));
        akis();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) sistemCubuklariniGizle();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so that any ui() post already queued by a worker thread is
        // skipped when it runs.
        mKapandi = true;
        if (mArkaAnim != null) mArkaAnim.cancel();
        if (mBar != null) mBar.durdur();
        // Worker threads return without any UI work when they get an InterruptedException.
        if (mYama != null) mYama.iptalEt();
        super.onDestroy();
    }

    // =========================================================================
    // Akış
    // =========================================================================

    private void akis() {
        // A permil of -1 puts the bar into its indeterminate sweeping mode with no percentage
        // text.
        durum("Checking for updates...", "", -1);
        new Thread(() -> {
            // 1) Uygulama (APK) güncellemesi öncelikli
            String apkUrl = mYama.uygulamaGuncellemesi();
            // A non-null update link takes priority: the data plan is not built at all and the
            // screen offers only the update.
            if (apkUrl != null) {
                ui(() -> uygulamaGuncelle(apkUrl));
                return;
            }
            // 2) Veri planı
            MobilYama.Plan plan;
            try {
                // The callback runs on the worker thread and posts each update to the UI. Progress
                // becomes per-mille: 300 MB checked of 1200 MB gives 250, shown as 25%. A zero
                // total falls back to the indeterminate bar (-1).
                plan = mYama.planKur((ok, toplam, dosya) ->
                    ui(() -> durum("Verifying game files...", mb(ok) + " / " + mb(toplam),
                        toplam > 0 ? (int) (ok * 1000L / toplam) : -1)));
            } catch (InterruptedException iptal) {
                return;
            } catch (Exception e) {
                Log.e(TAG, "plan hatasi", e);
                // veriVar() decides whether the error screen also offers Play with the existing
                // data, besides Retry.
                ui(() -> hata("Could not reach the update server.\nPlease check your internet connection.", mYama.veriVar()));
                return;
            }
            // The version label is posted before the branches below, so it is updated whether the
            // game starts, an error follows, or a download begins.
            ui(() -> {
                mVeriSurumu = plan.veriSurumu;
                surumYaz();
            });
            if (plan.inecek.isEmpty()) {
                ui(this::oyunuBaslat);
                return;
            }
            long eksik = mYama.eksikYer(plan);
            // A positive value is the storage shortfall in bytes, formatted into the message.
            if (eksik > 0) {
                ui(() -> hata("Not enough storage space.\nFree up " + mb(eksik) + " and try again.", false));
                return;
            }
            ui(() -> {
                // Downloads larger than 50 MiB (50 << 20 = 52,428,800 bytes) on a cellular network
                // wait for the user's confirmation. Smaller downloads, or any download on another
                // transport, start at once.
                if (plan.indirmeBayt > (50L << 20) && mobilVeri()) onayIste(plan);
                else indir(plan);
            });
        }, "TorraVanYamaPlan").start();
    }

    private void indir(MobilYama.Plan plan) {
        durum("Downloading game data...", "", 0);
        // Speed sampling starts from zero bytes at the current time.
        mHizT0 = SystemClock.elapsedRealtime();
        mHizB0 = 0;
        mHiz = 0;
        new Thread(() -> {
            try {
                mYama.indir(plan, (ok, toplam, dosya) -> {
                    long now = SystemClock.elapsedRealtime();
                    long dt = now - mHizT0;
                    // Samples are taken at most once per second and callbacks in between are
                    // ignored, which also limits how often UI updates are posted.
                    if (dt < 1000) return;
                    double hiz = (ok - mHizB0) * 1000.0 / dt;
                    // Exponential smoothing: the first sample is used as is, and later ones are
                    // weighted 70% old and 30% new. For example, 5 MB/s followed by a 3 MB/s
                    // sample gives 4.4 MB/s.
                    mHiz = mHiz <= 0 ? hiz : mHiz * 0.7 + hiz * 0.3;
                    mHizT0 = now;
                    mHizB0 = ok;
                    String eta = "";
                    // The time estimate appears only once the smoothed speed exceeds 1 byte per
                    // second. For example, 600 MB left at 4 MB/s is 150 s, shown by sure() as "2m
                    // 30s".
                    if (mHiz > 1) eta = "   •   " + sure((long) ((toplam - ok) / mHiz)) + " left";
                    String ayr = mb(ok) + " / " + mb(toplam) + "   •   " + mb((long) mHiz) + "/s" + eta;
                    // A zero total shows an empty bar rather than dividing by zero.
                    int y = toplam > 0 ? (int) (ok * 1000L / toplam) : 0;
                    ui(() -> durum("Downloading game data...", ayr, y));
                });
                // Reached only when mYama.indir returns normally. The bar is set to full before
                // the game is started.
                ui(() -> { durum("Update complete", "", 1000); oyunuBaslat(); });
            } catch (InterruptedException iptal) {
                // sessiz
            } catch (Exception e) {
                Log.e(TAG, "indirme hatasi", e);
                // Retry reruns akis from the app update check, not just the download.
                ui(() -> hata("Download interrupted.\nYour progress is saved - tap Retry to continue.", false));
            }
        }, "TorraVanYamaIndir").start();
    }

    private void oyunuBaslat() {
        // After the screen has closed, the game is launched only if TorraVanActivity.oyunAcik()
        // returns true.
        if (mKapandi && !TorraVanActivity.oyunAcik()) return;
        Intent i = new Intent(this, TorraVanActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // Switches screens without a transition, and finish() removes this screen so Back does not
        // return to it.
        overridePendingTransition(0, 0);
        finish();
    }

    private void uygulamaGuncelle(String url) {
        // 1000 draws a full bar behind the message.
        durum("A new version is available", "Please update TorraVan Empire to continue playing.", 1000);
        // The only button is Update. If the link cannot be opened, the failure is just logged and
        // the screen stays as it is.
        dugmeler(new String[]{"Update"}, new Runnable[]{() -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Log.e(TAG, "guncelleme linki acilamadi", e);
            }
        }});
    }

    private void onayIste(MobilYama.Plan plan) {
        // A permil of 0 shows an empty bar under the size notice.
        durum("Game data download required",
            mb(plan.indirmeBayt) + " will be downloaded. Wi-Fi is recommended.", 0);
        // Exit removes the whole task instead of only finishing this screen.
        dugmeler(new String[]{"Download", "Exit"}, new Runnable[]{
            () -> indir(plan),
            this::finishAndRemoveTask
        });
    }

    /** @param veriVar eski veriyle oyuna girilebilir mi */
    private void hata(String mesaj, boolean veriVar) {
        // A permil of -2 hides the bar and clears the percentage.
        durum(mesaj, "", -2);
        // Retry restarts the full flow from the app update check.
        if (veriVar) dugmeler(new String[]{"Retry", "Play"}, new Runnable[]{this::akis, this::oyunuBaslat});
        else dugmeler(new String[]{"Retry", "Exit"}, new Runnable[]{this::akis, this::finishAndRemoveTask});
    }

    /**
     * permil is -2 to hide the bar, -1 for indeterminate, or 0..1000 for a fill level.
     */
    private void durum(String baslik, String ayrinti, int permil) {
        mDurum.setText(baslik);
        mAyrinti.setText(ayrinti);
        mAyrinti.setVisibility(ayrinti.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Because the buttons are cleared here, every status update, including each download
        // progress tick, removes any buttons shown before.
        mDugmeler.removeAllViews();
        mDugmeler.setVisibility(View.GONE);
        if (permil == -2) {
            mBar.setVisibility(View.INVISIBLE);
            mYuzde.setText("");
        } else {
            mBar.setVisibility(View.VISIBLE);
            mBar.ilerleme(permil);
            // Integer division turns per-mille into whole percent, so 999 shows as "99%".
            mYuzde.setText(permil >= 0 ? String.format(Locale.US, "%d%%", permil / 10) : "");
        }
    }

    // CTA: ilk buton altın gradient dolgu; ikincisi koyu yarı saydam
    private void dugmeler(String[] etiketler, Runnable[] eylemler) {
        // Labels and actions are parallel arrays: eylemler needs at least as many entries as
        // etiketler.
        mDugmeler.removeAllViews();
        for (int i = 0; i < etiketler.length; i++) {
            final TextView b = new TextView(this);
            b.setText(etiketler[i].toUpperCase(Locale.US));
            b.setGravity(Gravity.CENTER);
            b.setLetterSpacing(0.12f);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            b.setTypeface(mBaslikYazi);
            // The first button is the gold call to action with dark text. Every later button uses
            // the dark, semi-transparent style with light text.
            b.setTextColor(i == 0 ? 0xFF1E1306 : 0xFFE9D3A0);
            GradientDrawable g;
            if (i == 0) {
                g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFFF6DC97, 0xFFD5A54E, 0xFF9C6B26});
                g.setStroke(dp(1), 0xFFFFE7AE);
            } else {
                g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xCC1A1D24, 0xCC0B0C10});
                g.setStroke(dp(1), 0xAAC89B4E);
            }
            g.setCornerRadius(dp(4));
            b.setBackground(g);
            b.setClickable(true);
            final Runnable eylem = eylemler[i];
            b.setOnClickListener(v -> eylem.run());
            // Returning false lets the view still process the touch and fire its click. The
            // listener only adds a pressed alpha effect.
            b.setOnTouchListener((v, e) -> {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: v.setAlpha(0.75f); break;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: v.setAlpha(1f); break;
                }
                return false;
            });
            // Every button gets the same fixed 180x46 dp size.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(180), dp(46));
            lp.setMargins(dp(8), 0, dp(8), 0);
            mDugmeler.addView(b, lp);
        }
        mDugmeler.setVisibility(View.VISIBLE);
    }

    // =========================================================================
    // Sinematik arayüz — patcher görselleri (assets/patch/)
    // =========================================================================

    private View arayuz() {
        // Başlık yazı tipi; yüklenemezse kalın serif
        try { mBaslikYazi = Typeface.createFromAsset(getAssets(), "patch/baslik.ttf"); }
        catch (Exception e) { mBaslikYazi = Typeface.create(Typeface.SERIF, Typeface.BOLD); }

        FrameLayout kok = new FrameLayout(this);
        kok.setBackgroundColor(0xFF07080B);

        // Sahne = arka plan görseli, ağır yavaş Ken Burns ile
        mArka = new ImageView(this);
        // If the image cannot be loaded, only the root's plain background shows and no zoom
        // animation is created, leaving mArkaAnim null.
        final Bitmap arka = varlik("patch/bg.jpg");
        if (arka != null) {
            mArka.setImageBitmap(arka);
            mArka.setScaleType(ImageView.ScaleType.MATRIX);
            // Recomputed on every layout change because the scale depends on the view size.
            mArka.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                int vw = r - l, vh = b - t;
                if (vw <= 0 || vh <= 0) return;
                // Scale & Crop: ekranı doldur, sığmayan taraf kırpılır
                float sc = Math.max(vw / (float) arka.getWidth(), vh / (float) arka.getHeight());
                Matrix m = new Matrix();
                m.setScale(sc, sc);
                m.postTranslate((vw - arka.getWidth() * sc) / 2f, 0);   // sol/sağ ortala, üsten göster
                mArka.setImageMatrix(m);
                // These pivots are used by the scale animation below.
                mArka.setPivotX(vw / 2f);
                mArka.setPivotY(vh * 0.25f);   // zoom üst kısma doğru odaklansın
            });
            mArka.setAlpha(0f);
            mArka.animate().alpha(1f).setDuration(900).start();
            // Slowly zooms to 107% over 24 s and back, repeating until onDestroy cancels it.
            mArkaAnim = ObjectAnimator.ofPropertyValuesHolder(mArka,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.07f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.07f));
            mArkaAnim.setDuration(24000);
            mArkaAnim.setRepeatCount(ObjectAnimator.INFINITE);
            mArkaAnim.setRepeatMode(ObjectAnimator.REVERSE);
            mArkaAnim.start();
        }
        // -1 and -2 in these layout params are MATCH_PARENT and WRAP_CONTENT.
        kok.addView(mArka, new FrameLayout.LayoutParams(-1, -1));

        // Soldan sağa açılan karartı
        View sagSol = new View(this);
        sagSol.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xD0050608, 0x80050608, 0x00050608}));
        kok.addView(sagSol, new FrameLayout.LayoutParams(-1, -1));

        // Alttan koyultan karartı
        View alt = new View(this);
        alt.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xF205060A, 0xD905060A, 0x6605060A, 0x0005060A}));
        kok.addView(alt, new FrameLayout.LayoutParams(-1, -1));

        // Logo + etiket
        LinearLayout ust = new LinearLayout(this);
        ust.setOrientation(LinearLayout.VERTICAL);
        ust.setGravity(Gravity.CENTER_HORIZONTAL);
        Bitmap logo = varlik("patch/logo.png");
        if (logo != null) {
            ImageView io = new ImageView(this);
            io.setImageBitmap(logo);
            io.setAdjustViewBounds(true);
            ust.addView(io, new LinearLayout.LayoutParams(dp(250), -2));
        } else {
            TextView isim = new TextView(this);
            isim.setText("TORRAVAN EMPIRE");
            isim.setTypeface(mBaslikYazi);
            isim.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            isim.setTextColor(0xFFF2EEE6);
            ust.addView(isim);
        }
        TextView etiket = new TextView(this);
        etiket.setText("OLDSCHOOL KNIGHT ONLINE");
        etiket.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        etiket.setLetterSpacing(0.32f);
        etiket.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        etiket.setTextColor(0xFF7FB6D6);   // soğuk mavi-beyaz
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-2, -2);
        ep.topMargin = dp(10);
        ust.addView(etiket, ep);
        View cubuk = new View(this);
        cubuk.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x00C89B4E, 0xFFC89B4E, 0x00C89B4E}));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(230), dp(1));
        cp.topMargin = dp(8);
        ust.addView(cubuk, cp);
        FrameLayout.LayoutParams up = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        up.setMargins(dp(40), dp(26), 0, 0);
        kok.addView(ust, up);
        // The logo block starts invisible and 10 dp higher, then fades and slides in after 250 ms.
        ust.setAlpha(0f);
        ust.setTranslationY(-dp(10));
        ust.animate().alpha(1f).translationY(0f).setStartDelay(250).setDuration(800).start();

        // Alt panel: butonlar + başlık + çubuk + detay
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);

        // Buton satırı (gerektiğinde dolar)
        mDugmeler = new LinearLayout(this);
        mDugmeler.setOrientation(LinearLayout.HORIZONTAL);
        mDugmeler.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dgp = new LinearLayout.LayoutParams(-1, -2);
        dgp.bottomMargin = dp(16);
        panel.addView(mDugmeler, dgp);

        LinearLayout baslik = new LinearLayout(this);
        baslik.setOrientation(LinearLayout.HORIZONTAL);
        baslik.setGravity(Gravity.BOTTOM);
        mDurum = new TextView(this);
        mDurum.setTypeface(mBaslikYazi);
        mDurum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mDurum.setTextColor(0xFFEBCB85);
        mDurum.setLetterSpacing(0.04f);
        mDurum.setShadowLayer(dp(4), 0, dp(1), 0xFF000000);
        // Weight 1 lets the title take the remaining width, keeping the percentage at the right
        // edge.
        baslik.addView(mDurum, new LinearLayout.LayoutParams(0, -2, 1));
        mYuzde = new TextView(this);
        mYuzde.setTypeface(mBaslikYazi);
        mYuzde.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mYuzde.setTextColor(0xFFFFF4DA);
        mYuzde.setShadowLayer(dp(6), 0, 0, 0xAAC89B4E);
        baslik.addView(mYuzde, new LinearLayout.LayoutParams(-2, -2));
        panel.addView(baslik, new LinearLayout.LayoutParams(-1, -2));

        mBar = new AltinCubuk(this);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(16));
        bp.topMargin = dp(8);
        panel.addView(mBar, bp);

        LinearLayout detay = new LinearLayout(this);
        detay.setOrientation(LinearLayout.HORIZONTAL);
        mAyrinti = new TextView(this);
        mAyrinti.setTextColor(0xFFB9BCC4);
        mAyrinti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detay.addView(mAyrinti, new LinearLayout.LayoutParams(0, -2, 1));
        mSurum = new TextView(this);
        mSurum.setTextColor(0x88FFFFFF);
        mSurum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detay.addView(mSurum, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams dtp = new LinearLayout.LayoutParams(-1, -2);
        dtp.topMargin = dp(7);
        panel.addView(detay, dtp);

        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        pp.setMargins(dp(40), 0, dp(40), dp(22));
        kok.addView(panel, pp);

        // Called before any plan exists, so at this point only the app version is shown.
        surumYaz();
        return kok;
    }

    /** App sürümü daima görünür; veri sürümü plan alındıktan sonra eklenir. */
    private void surumYaz() {
        String app = "";
        // Any lookup failure leaves the app part empty.
        try { app = "App v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { }
        // The data part is appended only after akis has stored the plan's version.
        if (mVeriSurumu >= 0) app += "   •   Data v" + mVeriSurumu;
        mSurum.setText(app);
    }

    /** Altın ilerleme çubuğu: dolgu + akan parıltı + uçta parlama. */
    private static final class AltinCubuk extends View {
        private final Paint mOluk = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mCerceve = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mDolgu = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mParilti = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mUc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * Negative means indeterminate mode. Otherwise it holds the target fill in per-mille.
         */
        private int mPermil = -1;
        /**
         * Displayed fill fraction, which eases toward mPermil / 1000 over successive frames.
         */
        private float mGoster = 0f;
        /**
         * Time base for both sweeping animations.
         */
        private final long mT0 = SystemClock.uptimeMillis();
        /**
         * Once set by durdur(), the self-sustaining redraw loop in onDraw stops.
         */
        private boolean mDur;

        AltinCubuk(Context ctx) {
            super(ctx);
            mOluk.setColor(0xB30A0B0F);
            mCerceve.setStyle(Paint.Style.STROKE);
            // A one-dp frame stroke.
            mCerceve.setStrokeWidth(ctx.getResources().getDisplayMetrics().density);
            mCerceve.setColor(0x99C89B4E);
            // Donanım katmanı
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        /**
         * A negative value also resets the displayed fill, so the next determinate phase grows
         * from empty.
         */
        void ilerleme(int permil) { mPermil = permil; if (permil < 0) mGoster = 0f; invalidate(); }
        void durdur() { mDur = true; }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            // The vertical gradient depends on the height, so it is rebuilt whenever the size
            // changes.
            mDolgu.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFFFFE9B0, 0xFFE2B45C, 0xFF9A651F},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float d = getResources().getDisplayMetrics().density;
            float ins = d;
            // The trough spans the middle 64% of the height, and a radius of half that height
            // makes its ends fully round.
            float oy = h * 0.18f, oz = h * 0.82f;
            float ray = (oz - oy) / 2f;
            r.set(ins, oy, w - ins, oz);
            c.drawRoundRect(r, ray, ray, mOluk);

            long n = SystemClock.uptimeMillis() - mT0;
            // The fill is inset twice the density from each side, inside the frame.
            float ix = ins * 2, ir = w - ins * 2, iw = ir - ix;
            if (mPermil < 0) {
                // Belirsiz: akan altın parıltı şeridi
                float sBand = iw * 0.22f;
                // A band 22% of the inner width sweeps every 1600 ms, starting fully before the
                // inner area and ending at its right edge. At n % 1600 = 800, sx = ix + (iw +
                // sBand) * 0.5 - sBand. It is clamped to the inner area.
                float sx = ix + (iw + sBand) * (((n % 1600) / 1600f)) - sBand;
                r.set(Math.max(ix, sx), oy + d, Math.min(ir, sx + sBand), oz - d);
                if (r.width() > 0) c.drawRoundRect(r, ray, ray, mDolgu);
            } else {
                float hedef = mPermil / 1000f;
                // Each frame closes 18% of the remaining gap: going from 0 to a target of 0.5, the
                // first frame shows 0.09. Within 0.001 of the target, it snaps to it.
                mGoster += (hedef - mGoster) * 0.18f;
                if (Math.abs(hedef - mGoster) < 0.001f) mGoster = hedef;
                float dolduX = ix + iw * mGoster;
                // Nothing is drawn until the fill is wider than one pixel.
                if (dolduX > ix + 1) {
                    r.set(ix, oy + d, dolduX, oz - d);
                    c.drawRoundRect(r, ray, ray, mDolgu);
                    // Akan ışık (yalnız dolgunun içinde)
                    float f = (n % 2400) / 2400f;
                    // The shine travels every 2400 ms, from 60 dp before the fill's start to 60 dp
                    // past its end. Its 80 dp wide gradient is rebuilt each frame at the new
                    // position.
                    float pariltiX = ix + (dolduX - ix + 120 * d) * f - 60 * d;
                    mParilti.setShader(new LinearGradient(pariltiX - 40 * d, 0, pariltiX + 40 * d, 0,
                        new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                    c.save();
                    // Clipping keeps the shine strictly inside the filled part.
                    c.clipRect(ix, oy + d, dolduX, oz - d);
                    c.drawRect(ix, oy, dolduX, oz, mParilti);
                    c.restore();
                    // Ucunda sıcak alev
                    mUc.setShader(new RadialGradient(dolduX, h / 2f, h * 0.9f,
                        new int[]{0xCCFFF1C8, 0x00FFD27A}, null, Shader.TileMode.CLAMP));
                    // A radial glow centered on the fill's leading edge.
                    c.drawCircle(dolduX, h / 2f, h * 0.9f, mUc);
                }
            }
            // The frame is drawn last so it stays on top of the fill and glow.
            r.set(ins, oy, w - ins, oz);
            c.drawRoundRect(r, ray, ray, mCerceve);

            // Requests the next frame from within the draw itself. The loop ends after durdur() or
            // while the bar is hidden, and ilerleme's invalidate restarts it once the bar is
            // visible again.
            if (!mDur && getVisibility() == VISIBLE) postInvalidateOnAnimation();
        }
    }

    /** Assets'ten görsel yükler; bulunamazsa null döner. */
    private Bitmap varlik(String ad) {
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream is = getAssets().open(ad)) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.w(TAG, "gorsel yok: " + ad);
            // Callers treat null as "asset missing" and fall back.
            return null;
        }
    }

    // =========================================================================
    // Yardımcılar
    // =========================================================================

    private void ui(Runnable r) {
        // Checked twice, before posting and again on the main thread, because the screen may close
        // between the post and its run.
        if (!mKapandi) runOnUiThread(() -> { if (!mKapandi) r.run(); });
    }

    private boolean mobilVeri() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure or missing information counts as "not cellular", so the download then
            // starts without asking.
            if (cm == null) return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (Exception e) {
            return false;
        }
    }

    private void sistemCubuklariniGizle() {
        // Runs only on API 30 and above. Older versions keep the default system bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController wic = getWindow().getInsetsController();
            if (wic != null) {
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } catch (Throwable t) { }
    }

    /**
     * The pixel result is truncated toward zero by the int cast.
     */
    private int dp(float x) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, getResources().getDisplayMetrics()); }

    private static String mb(long b) {
        // Binary units: 1,610,612,736 bytes gives "1.50 GB", and 5,242,880 bytes gives "5.0 MB".
        if (b >= 1024L * 1024 * 1024)
            return String.format(Locale.US, "%.2f GB", b / 1073741824.0);
        return String.format(Locale.US, "%.1f MB", b / 1048576.0);
    }

    private static String sure(long sn) {
        // Shows the two largest units: 3725 gives "1h 02m", 125 gives "2m 05s", 45 gives "45s".
        if (sn >= 3600) return String.format(Locale.US, "%dh %02dm", sn / 3600, (sn % 3600) / 60);
        if (sn >= 60) return String.format(Locale.US, "%dm %02ds", sn / 60, sn % 60);
        return sn + "s";
    }
}
