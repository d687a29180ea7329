/*
 * Tests the patch screen against a real local HTTP server from YamaSunucu. The server starts once
 * per JVM on a free port, and its address reaches the app through the yama.adres system property.
 * Before each test, a source game folder with 25 small map files and one 200000-byte pak is built
 * and published into CIKTI with YamaSunucu.kur. The test then runs PatchActivity through Baslat
 * until it hands off to the game, shows buttons, or finishes. Assertions read YamaSunucu.ISTEKLER
 * for the request paths and the Content folder the game reads. Some tests overwrite published
 * files or stop the server to force update, error and storage cases.
 */
package com.torravan.empire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import yamasunucu.YamaSunucu;

@RunWith(RobolectricTestRunner.class)
public class YamaTest {
    // Yama sunucusu (stubs/yamasunucu) bu surecte, bos bir portta; MobilYama.BASE onu gosterir.
    private static final File CIKTI;
    private static final int PORT;
    /**
     * Not final because tests stop the server and set it to null, and hazirla restarts it.
     */
    private static HttpServer sunucu;
    static {
        try {
            CIKTI = Files.createTempDirectory("yama").toFile();
            // Port 0 lets the OS pick a free port; the socket is closed at once so the server can
            // bind it.
            try (ServerSocket s = new ServerSocket(0)) { PORT = s.getLocalPort(); }
            sunucu = YamaSunucu.sun(CIKTI, PORT);
            // Set in the static initializer, before any PatchActivity reads it.
            System.setProperty("yama.adres", "http://127.0.0.1:" + PORT + "/");
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File kaynak, icerik;
    private final List<String> yollar = new ArrayList<>();

    @Before public void hazirla() throws IOException {
        // Restarts the server when an earlier test stopped it and left it null.
        if (sunucu == null) sunucu = YamaSunucu.sun(CIKTI, PORT);
        kaynak = tmp.newFolder("oyun");
        // A fixed seed makes every run write the same bytes.
        Random r = new Random(7);
        // Sizes run from 100 to 100+37*24 = 988 bytes, and the names contain spaces.
        for (int i = 0; i < 25; i++) dosya("Data/Harita/bolge " + i + ".map", 100 + 37 * i, r);
        dosya("Data/buyuk.pak", 200_000, r);  // 4 gzip parcasi, paket disinda
        YamaSunucu.kur(kaynak, CIKTI, 3, null, 65536);
        // Cleared after publishing so only the app's own requests are counted.
        YamaSunucu.ISTEKLER.clear();
        // The same folder TorraVanActivity passes to the engine.
        icerik = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Content");
    }

    private void dosya(String yol, int boy, Random r) throws IOException {
        byte[] b = new byte[boy];
        r.nextBytes(b);
        File f = new File(kaynak, yol);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        yollar.add(yol);
    }

    @After public void kapat() {
        // Destroys the game screen Baslat opened, so sEtkin does not stay set. Otherwise the next
        // patch screen takes the open-game path and makes no requests. It is also called mid-test
        // for that reason.
        if (Baslat.sonOyun != null) Baslat.sonOyun.pause().stop().destroy();
        Baslat.sonOyun = null;
    }

    private static Activity calistir(PatchActivity a) { return Baslat.calistir(a, 20_000); }
    private static String durum(PatchActivity a) { return Baslat.satirlar(a)[0].getText().toString(); }
    /**
     * Paths under /data/ are file downloads; other requests don't count.
     */
    private static boolean veriIstendi() { return YamaSunucu.ISTEKLER.stream().anyMatch(y -> y.startsWith("/data/")); }
    private static void yaz(String ad, String metin) throws IOException {
        Files.write(new File(CIKTI, ad).toPath(), metin.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void yamaEkraniKaynaklarlaAcilir() {
        PatchActivity a = Baslat.yamaEkrani(false);
        assertEquals("TorraVan Empire", a.getString(R.string.app_name));
        ViewGroup kok = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) kok.getChildAt(0)).getDrawable());
        assertTrue(((ViewGroup) kok.getChildAt(3)).getChildAt(0) instanceof ImageView);
        assertNotEquals(Typeface.create(Typeface.SERIF, Typeface.BOLD), Baslat.satirlar(a)[0].getTypeface());
        assertNotEquals("", durum(a));
        // The version line starts with the app version before any data version is known.
        assertTrue(Baslat.satirlar(a)[3].getText().toString().startsWith("App v1.0"));
        calistir(a);
    }

    @Test public void ilkKurulumHepsiniIndirirSonrakiAcilisIndirmez() throws IOException {
        // A first install downloads everything and then hands off to the game.
        assertTrue(calistir(Baslat.yamaEkrani(false)) instanceof TorraVanActivity);
        for (String y : yollar)
            assertArrayEquals(y, Files.readAllBytes(new File(kaynak, y).toPath()), Files.readAllBytes(new File(icerik, y).toPath()));
        // The small files arrive through a bundle request whose name matches this pattern.
        assertTrue(YamaSunucu.ISTEKLER.stream().anyMatch(y -> y.matches("/data/b/[0-9a-f]{8}_25\\.bnd")));
        // The large file arrives as exactly four part requests.
        assertEquals(4, YamaSunucu.ISTEKLER.stream().filter(y -> y.startsWith("/data/Data/buyuk.pak.")).count());
        kapat();

        YamaSunucu.ISTEKLER.clear();
        PatchActivity a = Baslat.yamaEkrani(false);
        assertTrue(calistir(a) instanceof TorraVanActivity);
        // Nothing is downloaded on the second launch.
        assertFalse(veriIstendi());
        assertEquals("App v1.0   \u2022   Data v3", Baslat.satirlar(a)[3].getText().toString());
        kapat();

        // Dizin yoksa CRC bakar: ayni boyda bozulan tek dosya parcalariyla yeniden iner
        File bozuk = new File(icerik, "Data/Harita/bolge 3.map");
        // Overwrites the first two bytes in place, so the size is unchanged and only the checksum
        // can catch the damage.
        try (RandomAccessFile f = new RandomAccessFile(bozuk, "rw")) { f.write(0x55); f.write(0xAA); }
        // Removing the stored index forces the checksum pass.
        assertTrue(new File(a.getFilesDir(), "mobil_index.json").delete());
        YamaSunucu.ISTEKLER.clear();
        assertTrue(calistir(Baslat.yamaEkrani(false)) instanceof TorraVanActivity);
        // Only parts of the damaged file are requested.
        assertTrue(YamaSunucu.ISTEKLER.stream().filter(y -> y.startsWith("/data/")).allMatch(y -> y.startsWith("/data/Data/Harita/bolge 3.map.")));
        assertArrayEquals(Files.readAllBytes(new File(kaynak, "Data/Harita/bolge 3.map").toPath()), Files.readAllBytes(bozuk.toPath()));
    }

    @Test public void uygulamaGuncellemesiAdreseYaMagazayaGoturur() throws IOException {
        // Each pair is the published version file and the address the UPDATE button must open. An
        // empty address falls back to the store page for this package.
        for (String[] d : new String[][]{{"2:https://example.org/yeni.apk", "https://example.org/yeni.apk"},
                {"2:", "https://play.google.com/store/apps/details?id=com.torravan.empire"}}) {
            yaz("mobile_version.txt", d[0]);
            PatchActivity a = Baslat.yamaEkrani(false);
            calistir(a);
            assertEquals("A new version is available", durum(a));
            assertEquals("UPDATE", Baslat.dugmeYazisi(a));
            Baslat.dugmeler(a).getChildAt(0).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(d[1], i.getDataString());
            // An offered update blocks all data downloads.
            assertFalse(veriIstendi());
        }
        // With 1 published, no update is offered and the screen goes on to the game.
        yaz("mobile_version.txt", "1:https://example.org/yeni.apk");
        assertTrue(calistir(Baslat.yamaEkrani(false)) instanceof TorraVanActivity);
    }

    @Test public void sunucuYoksaTekrarDeneyeCikisYaDaOyna() throws IOException {
        sunucu.stop(0);
        sunucu = null;
        PatchActivity a = Baslat.yamaEkrani(false);
        calistir(a);
        assertTrue(durum(a).startsWith("Could not reach the update server."));
        // With no installed data the error offers RETRY and EXIT; RETRY succeeds once the server
        // is back.
        assertEquals("RETRY / EXIT", Baslat.dugmeYazisi(a));
        sunucu = YamaSunucu.sun(CIKTI, PORT);
        Baslat.dugmeler(a).getChildAt(0).performClick();
        assertTrue(calistir(a) instanceof TorraVanActivity);
        kapat();

        sunucu.stop(0);
        sunucu = null;
        a = Baslat.yamaEkrani(false);
        calistir(a);
        // Once an install has completed, the same failure offers PLAY in place of EXIT, and PLAY
        // opens the game without the server.
        assertEquals("RETRY / PLAY", Baslat.dugmeYazisi(a));
        Baslat.dugmeler(a).getChildAt(1).performClick();
        assertTrue(calistir(a) instanceof TorraVanActivity);
    }

    @Test public void yerYoksaHataMobilVerideOnceSorar() throws IOException {
        // The manifest lists one file that cannot fit in the 1000 blocks registered below.
        yaz("manifest.json", "{\"v\":4,\"files\":[{\"p\":\"Data/dev.pak\",\"s\":1,\"c\":\"0\",\"g\":[60000000]}]}");
        ShadowStatFs.registerStats(icerik, 1000, 1000, 1000);
        PatchActivity a = Baslat.yamaEkrani(false);
        calistir(a);
        assertTrue(durum(a).startsWith("Not enough storage space.\nFree up "));
        assertEquals("RETRY / EXIT", Baslat.dugmeYazisi(a));

        // On a cellular network with room restored, the screen asks before downloading and
        // requests no data.
        ShadowStatFs.unregisterStats(icerik);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        a = Baslat.yamaEkrani(false);
        calistir(a);
        assertEquals("Game data download required", durum(a));
        assertEquals("DOWNLOAD / EXIT", Baslat.dugmeYazisi(a));
        assertFalse(veriIstendi());
    }

    @Test public void bozukParcaIndirmeyiKeserVeAtilir() throws IOException {
        // Damages 8 bytes at offset 100 of the pak part whose name ends in .001.
        File parca = new File(CIKTI, "data/Data").listFiles((d, n) -> n.startsWith("buyuk.pak.") && n.endsWith(".001"))[0];
        try (RandomAccessFile f = new RandomAccessFile(parca, "rw")) { f.seek(100); f.write(new byte[8]); }
        PatchActivity a = Baslat.yamaEkrani(false);
        calistir(a);
        assertTrue(durum(a).startsWith("Download interrupted."));
        assertEquals("RETRY / EXIT", Baslat.dugmeYazisi(a));
        // The failed download leaves no partial file in the cache, and no final file is written.
        String[] kalan = new File(a.getExternalFilesDir(null), "Cache/mobil_dl").list((d, n) -> n.contains("buyuk.pak"));
        assertEquals(0, kalan.length);
        assertFalse(new File(icerik, "Data/buyuk.pak").exists());
    }

    @Test public void gecersizYolVeyaPaketAdiPlaniDurdurur() throws IOException {
        // A ".." in a file path or a bundle name stops the plan with the same message as an
        // unreachable server.
        for (String m : new String[]{"{\"v\":4,\"files\":[{\"p\":\"Data/../x\",\"s\":1,\"c\":\"0\",\"g\":[1]}]}",
                "{\"v\":4,\"files\":[],\"b\":[{\"n\":\"b/../x_1.bnd\",\"z\":1}]}"}) {
            yaz("manifest.json", m);
            PatchActivity a = Baslat.yamaEkrani(false);
            calistir(a);
            assertTrue(durum(a).startsWith("Could not reach the update server."));
            assertEquals("RETRY / EXIT", Baslat.dugmeYazisi(a));
        }
    }

    @Test public void oyunAcikkenDogrudanOyuna() {
        // With a game screen already open, the patch screen finishes at once and makes no
        // requests.
        Baslat.oyunEkrani(new Intent(RuntimeEnvironment.getApplication(), TorraVanActivity.class));
        ActivityController<TorraVanActivity> ilk = Baslat.sonOyun;
        PatchActivity a = Baslat.yamaEkrani(false);
        assertTrue(calistir(a) instanceof TorraVanActivity);
        assertTrue(a.isFinishing());
        assertTrue(YamaSunucu.ISTEKLER.isEmpty());
        // calistir put a new controller in sonOyun, so the first one is destroyed here; kapat
        // destroys the second.
        ilk.pause().stop().destroy();
    }
}
