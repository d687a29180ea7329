/*
 * Brings a local game-data folder in line with a remote manifest. planKur fetches the manifest and
 * checks each listed file, first by length and then by a cached size/CRC/mtime entry or a full CRC
 * pass. It also decides, for each group of package-backed files, whether to fetch the whole
 * package or each file's own gzip parts. eksikYer estimates the disk space a plan needs, and indir
 * runs the plan on a four-thread pool. Every file is gunzipped, checked against its size and CRC,
 * and swapped in through a temp file. The index file and the volatile cancel flag are shared by
 * all workers, and both planKur and indir clear the flag when they start.
 */
package com.torravan.empire;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Veri dosyalarini manifeste gore indiren/dogrulayan kurulum yardimcisi.
 * Parca parca indirir, basarisiz parcayi 6 kez dener, tamamlanmis parcalari
 * yeniden kullanir; yerine koymadan once boyut ve CRC dogrulamasi yapar.
 */
final class MobilYama {

    private static final String TAG = "TorraVanYama";
    /**
     * Server root for every request. A system property can replace it, and every path built from
     * it assumes a trailing slash.
     */
    static final String BASE = System.getProperty("yama.adres", "https://patch.gamehost.example/mobile/");

    /**
     * Progress callback that gets the running byte count, the plan total and the path being
     * handled. Part downloads call it from several pool threads at once.
     */
    interface Dinleyici {
        void ilerleme(long indirilen, long toplam, String dosyaAdi);
    }

    /**
     * One manifest entry: the target path under the content root, the uncompressed size and CRC32,
     * and the sizes of the gzip parts it is served in. The package fields are kept only when the
     * manifest reference passes planKur's checks. pakette is set only when planKur chooses the
     * package for this file.
     */
    static final class Dosya {
        String relPath;
        long size, crc;
        long[] partSizes;
        int packageIndex = -1; // >=0 ise paket indeksi; aksi halde tek tek data/ altindan iner
        long offset, blockSize;
        boolean pakette;  // dosya paketten alinacak mi?

        /**
         * Compressed bytes needed to fetch the file on its own. It is used both in the package
         * cost comparison and in the download total.
         */
        long partSizeTotal() {
            long t = 0;
            for (long p : partSizes) t += p;
            return t;
        }
    }

    /** Bir paket (b/xxxxxxxx_N.bnd) ve ondan alinacak dosyalar. */
    static final class Paket {
        String path;
        long size; // toplam bayt
        final List<Dosya> dosyalar = new ArrayList<Dosya>();
    }

    /**
     * Result of planKur. indirmeBayt counts network bytes (whole packages plus the part totals of
     * files fetched alone), and acikBayt counts the uncompressed bytes that will be written.
     */
    static final class Plan {
        int veriSurumu;
        final List<Dosya> inecek = new ArrayList<Dosya>();
        final List<Paket> paketler = new ArrayList<Paket>();
        long indirmeBayt;
        long acikBayt;
    }

    private final Context ctx;
    private final File kok;      // .../Content — istemci veri koku
    private final File parcaDir; // .../Cache/mobil_dl — gecici parcalar
    /**
     * Kept in app-private storage rather than under the content root. It holds the path -> {size,
     * crc, mtime} cache across runs.
     */
    private final File indexDosya;
    /**
     * Checked by every worker between buffers. It is set by iptalEt, or by indir after the first
     * failed job it meets.
     */
    private volatile boolean iptal;

    MobilYama(Context ctx, File kok) {
        this.ctx = ctx.getApplicationContext();
        this.kok = new File(kok, "Content");
        this.parcaDir = new File(kok, "Cache/mobil_dl");
        this.indexDosya = new File(this.ctx.getFilesDir(), "mobil_index.json");
    }

    void iptalEt() { iptal = true; }

    /**
     * Uygulama guncellemesi gerekiyor mu? mobile_version.txt
     * -> "<asgariVersCode>:<url>". Kurulu surum daha eskiyse url'yi (bossa
     * Play Store linkini) dondurur, degilse null.
     */
    String uygulamaGuncellemesi() {
        try {
            // The timestamp query makes each URL unique, so caches along the way return a fresh
            // copy.
            String icerik = metinGetir(BASE + "mobile_version.txt?ts=" + System.currentTimeMillis()).trim();
            int sep = icerik.indexOf(':');
            // A missing colon or an empty version part is treated as no update needed.
            if (sep <= 0) return null;
            long mobilVers = Long.parseLong(icerik.substring(0, sep).trim());
            String storeUrl = icerik.substring(sep + 1).trim();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older systems only offer the int versionCode.
            long suan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            Log.i(TAG, "uygulama surumu kurulu=" + suan + " gerekli=" + mobilVers);
            // Example: with the text "120:" and 118 installed, the check fails, and because the
            // URL part is empty the store page for this package is returned.
            if (suan >= mobilVers) return null;
            return storeUrl.isEmpty() ? "https://play.google.com/store/apps/details?id=" + ctx.getPackageName() : storeUrl;
        } catch (Exception e) {
            Log.w(TAG, "mobile_version okunamadi: " + e);
            return null;
        }
    }

    /** Manifesti okur, yerel dosyalarla karsilastirir; yalniz eksik/degisenleri planlar. */
    Plan planKur(Dinleyici dinl) throws Exception {
        // Clears a cancel left from an earlier run, which would otherwise abort planning at the
        // first check.
        iptal = false;
        JSONObject man = new JSONObject(metinGetir(BASE + "manifest.json?ts=" + System.currentTimeMillis()));
        Plan sonuc = new Plan();
        sonuc.veriSurumu = man.optInt("v", 0);
        JSONArray files = man.getJSONArray("files");
        // Paket tablosu
        List<Paket> paketler = new ArrayList<Paket>();
        JSONArray pk = man.optJSONArray("b");
        if (pk != null) {
            for (int j = 0; j < pk.length(); j++) {
                JSONObject o = pk.getJSONObject(j);
                Paket pa = new Paket();
                // The path must be b/ followed by eight hex digits, an underscore, a number and
                // .bnd. paketIndir relies on the b/ prefix when it strips two characters for the
                // local name.
                pa.path = o.getString("n");
                pa.size = o.getLong("z");
                // Beklenen sablona uymayan paket yolunu kabul etme
                if (!pa.path.matches("b/[0-9a-f]{8}_[0-9]+\\.bnd"))
                    throw new IOException("gecersiz paket: " + pa.path);
                paketler.add(pa);
            }
        }
        // Path -> {size, crc, mtime} from earlier runs. It is empty when the index is missing.
        Map<String, long[]> onbellek = indexOku();
        List<Dosya> olasi = new ArrayList<Dosya>();
        List<Dosya> tumDosyalar = new ArrayList<Dosya>();

        // 1. gecis: uzunluk tamam mi (yalniz stat) + onbellek adayi hangileri?
        for (int i = 0; i < files.length(); i++) {
            JSONObject o = files.getJSONObject(i);
            Dosya d = new Dosya();
            d.relPath = o.getString("p");
            d.size = o.getLong("s");
            // The CRC arrives as a hex string, so parsing with radix 16 yields the unsigned 32-bit
            // value that CRC32.getValue returns.
            d.crc = Long.parseLong(o.getString("c"), 16);
            JSONArray g = o.getJSONArray("g");
            d.partSizes = new long[g.length()];
            for (int j = 0; j < g.length(); j++) d.partSizes[j] = g.getLong(j);
            // Paket referansi (yoksa veya gecersizse tek tek data/'dan iner)
            JSONArray k = o.optJSONArray("k");
            // The reference needs exactly three items and an index inside the package table. The
            // block must also be positive, no larger than 64 MiB and inside the package, which
            // keeps the int cast in paketIndir valid. Otherwise packageIndex goes back to -1 and
            // the file is fetched from its own parts.
            if (k != null && k.length() == 3 && k.getInt(0) >= 0 && k.getInt(0) < paketler.size()) {
                d.packageIndex = k.getInt(0);
                d.offset = k.getLong(1);
                d.blockSize = k.getLong(2);
                Paket pa = paketler.get(d.packageIndex);
                if (d.offset < 0 || d.blockSize <= 0 || d.blockSize > 64L << 20
                        || d.offset + d.blockSize > pa.size) d.packageIndex = -1;
            }
            // Yol guvenligi (path traversal)
            if (d.relPath.isEmpty() || d.relPath.startsWith("/")
                    || d.relPath.contains("\\") || d.relPath.contains(":"))
                throw new IOException("gecersiz yol: " + d.relPath);
            // Together with the checks above, this rejects absolute paths, colons, backslashes,
            // and empty, . or .. segments. As a result, new File(kok, relPath) stays under the
            // content root.
            for (String seg : d.relPath.split("/"))
                if (seg.equals("..") || seg.equals(".") || seg.isEmpty())
                    throw new IOException("gecersiz yol: " + d.relPath);
            tumDosyalar.add(d);
            File dosya = new File(kok, d.relPath);
            // A missing file or a wrong length already proves the file must be fetched, so no CRC
            // is computed for it.
            if (!dosya.isFile() || dosya.length() != d.size) {
                sonuc.inecek.add(d);
                continue;
            }
            long[] ce = onbellek.get(d.relPath);
            // Reading is skipped only when the size, CRC and modification time all match the
            // cache. Any difference sends the file to the CRC pass.
            if (ce == null || ce[0] != d.size || ce[1] != d.crc || ce[2] != dosya.lastModified()) olasi.add(d);
        }
        // Onbellek adaylarini CRC ile dogrula
        long bayt = 0;
        // Sum of candidate sizes. Progress during the CRC pass runs from 0 up to this sum across
        // all files.
        for (Dosya d : olasi) bayt += d.size;
        long gorulen = 0;
        for (Dosya d : olasi) {
            if (iptal) throw new InterruptedException();
            File dosya = new File(kok, d.relPath);
            // gorulen is the byte offset of this file within the pass, so progress stays
            // continuous from one file to the next.
            long hesaplanan = crcHesapla(dosya, gorulen, bayt, dinl);
            gorulen += d.size;
            if (hesaplanan == d.crc) {
                // Records the verified state with the current mtime, so the next planKur skips
                // reading this file.
                onbellek.put(d.relPath, new long[]{d.size, d.crc, dosya.lastModified()});
            } else {
                sonuc.inecek.add(d);
            }
        }
        // Manifestte artik olmayanlari on bellekten at (dosyayi silme)
        Map<String, Boolean> tamYollar = new HashMap<String, Boolean>();
        for (Dosya d : tumDosyalar) tamYollar.put(d.relPath, Boolean.TRUE);
        // Drops cache entries for paths no longer in the manifest. The files themselves stay on
        // disk.
        onbellek.keySet().retainAll(tamYollar.keySet());
        indexYaz(onbellek);

        // 2. Paketten indirmek tek tek indirmekten ucuz mu? Istek basina 3MB
        // esdeger maliyetle tek tek toplam, paket boyuyla karsilastirilir.
        Map<Integer, List<Dosya>> paketIsi = new HashMap<Integer, List<Dosya>>();
        // Groups the files still to fetch by package. Files without a valid reference never join a
        // group.
        for (Dosya d : sonuc.inecek)
            if (d.packageIndex >= 0) {
                List<Dosya> l = paketIsi.get(d.packageIndex);
                if (l == null) { l = new ArrayList<Dosya>(); paketIsi.put(d.packageIndex, l); }
                l.add(d);
            }
        for (Map.Entry<Integer, List<Dosya>> e : paketIsi.entrySet()) {
            Paket pa = paketler.get(e.getKey());
            long parcaBayt = 0;
            for (Dosya d : e.getValue()) parcaBayt += d.partSizeTotal();
            // istek basina +3MB esdeger maliyet
            if (parcaBayt + e.getValue().size() * ISTEK_ESDEGER <= pa.size + ISTEK_ESDEGER) continue;
            // Reached only when parts plus 3 MiB per request cost more than the package plus one
            // request. Example: three files with 10 MiB of parts each cost 30 + 9 = 39 MiB, and a
            // 35 MiB package costs 38, so the package is taken. A 36 MiB package would cost 39 and
            // the parts are kept.
            Paket secili = new Paket();
            secili.path = pa.path;
            secili.size = pa.size;
            // Only the package's files that need updating are attached. The rest of its content is
            // downloaded but not read.
            for (Dosya d : e.getValue()) {
                d.pakette = true;
                secili.dosyalar.add(d);
            }
            sonuc.paketler.add(secili);
            // Each chosen package is counted once, however many files it serves.
            sonuc.indirmeBayt += secili.size;
        }
        for (Dosya d : sonuc.inecek) {
            // Packaged files add nothing here because their package size was already counted.
            if (!d.pakette) sonuc.indirmeBayt += d.partSizeTotal();
            sonuc.acikBayt += d.size;
        }
        Log.i(TAG, "plan: veri v" + sonuc.veriSurumu + ", " + tumDosyalar.size() + " dosya, inecek "
                + sonuc.inecek.size() + " (" + (sonuc.indirmeBayt >> 20) + " MB, "
                + sonuc.paketler.size() + " paket)");
        return sonuc;
    }

    /**
     * Plan icin gereken alan − bos alan. Yeterliyse 0.
     * Gereken: 200MB emniyet payi + inecek dosyalarin boyu + en buyuk gecici yuk.
     */
    long eksikYer(Plan plan) {
        // Example: 100 MiB of files whose largest part total is 40 MiB, plus one 20 MiB package,
        // needs 200 + 100 + max(40, 80) = 380 MiB.
        long gereken = 200L << 20; // emniyet payi
        long enBuyukParca = 0;
        for (Dosya d : plan.inecek) {
            gereken += d.size; // hedef dosya
            enBuyukParca = Math.max(enBuyukParca, d.partSizeTotal());
        }
        for (Paket pk : plan.paketler) enBuyukParca = Math.max(enBuyukParca, pk.size * 4);
        gereken += enBuyukParca;      // islem sirasindaki gecici yuk
        // Creates the root so StatFs has an existing path to query.
        kok.mkdirs();
        android.os.StatFs sf = new android.os.StatFs(kok.getAbsolutePath());
        long bos = sf.getAvailableBytes();
        // Returns the shortfall in bytes, or 0 when free space covers the estimate.
        return gereken > bos ? gereken - bos : 0;
    }

    /** Plani uygular: indir + CRC dogrula. */
    void indir(final Plan plan, final Dinleyici dinl) throws Exception {
        iptal = false;
        parcaDir.mkdirs();
        // Starts from the on-disk index so earlier verified entries survive. The synchronized
        // wrapper is needed because workers record finished files concurrently.
        final Map<String, long[]> onbellek = Collections.synchronizedMap(indexOku());
        // Shared by all threads. parcaIndir subtracts the bytes of failed attempts, so progress
        // can move backwards.
        final AtomicLong indirilen = new AtomicLong(0);
        final long toplam = plan.indirmeBayt;
        final int[] sayac = {0};
        // Records a finished file with its new mtime and writes an index snapshot after every 50
        // recorded files, so an interrupted run keeps most of its verified entries.
        final Kaydedici kayit = new Kaydedici() {
            public void kaydet(Dosya d) {
                File dosya = new File(kok, d.relPath);
                onbellek.put(d.relPath, new long[]{d.size, d.crc, dosya.lastModified()});
                // sayac is both the counter and the lock. kopya locks the map itself while
                // copying.
                synchronized (sayac) {
                    if (++sayac[0] % 50 == 0) indexYaz(kopya(onbellek));
                }
            }
        };
        // Is listesi: paketler ve paket disindaki dosyalar, buyukten kucuge
        // siralanip 4 is parcacikli havuzda indirilir.
        final List<long[]> isler = new ArrayList<long[]>(); // {boyut, paket?0:1, index}
        // Each job is {size, 0 for a package or 1 for a lone file, index into its list}. Packaged
        // files get no job of their own, because paketIndir installs them.
        for (int i = 0; i < plan.paketler.size(); i++)
            isler.add(new long[]{plan.paketler.get(i).size, 0, i});
        for (int i = 0; i < plan.inecek.size(); i++)
            if (!plan.inecek.get(i).pakette)
                isler.add(new long[]{plan.inecek.get(i).partSizeTotal(), 1, i});
        // Sorted largest first, so the longest transfers start early on the four threads.
        Collections.sort(isler, new java.util.Comparator<long[]>() {
            public int compare(long[] a, long[] b) { return Long.compare(b[0], a[0]); }
        });
        ExecutorService havuz = Executors.newFixedThreadPool(ES_ZAMANLI);
        List<java.util.concurrent.Future<Void>> futures = new ArrayList<java.util.concurrent.Future<Void>>();
        for (long[] is : isler) {
            if (is[1] == 0) {
                final Paket pk = plan.paketler.get((int) is[2]);
                futures.add(havuz.submit(new Callable<Void>() {
                    public Void call() throws Exception { paketIndir(pk, indirilen, toplam, dinl, kayit); return null; }
                }));
            } else {
                final Dosya dos = plan.inecek.get((int) is[2]);
                futures.add(havuz.submit(new Callable<Void>() {
                    public Void call() throws Exception { dosyaIndir(dos, indirilen, toplam, dinl); kayit.kaydet(dos); return null; }
                }));
            }
        }
        // shutdown only blocks new submissions; queued jobs still run.
        havuz.shutdown();
        try {
            // Results are awaited in submission order. The first failure met this way sets iptal,
            // so running workers stop at their next check, and then the pool is interrupted.
            for (java.util.concurrent.Future<Void> f : futures) f.get();
        } catch (java.util.concurrent.ExecutionException e) {
            iptal = true;
            havuz.shutdownNow();
            // Waits up to 30 seconds for workers to stop before the index snapshot below.
            havuz.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
            indexYaz(kopya(onbellek));
            Throwable k = e.getCause();
            // A worker's Exception is rethrown as it is; any other Throwable is wrapped in an
            // IOException.
            throw k instanceof Exception ? (Exception) k : new IOException(k);
        }

        indexYaz(kopya(onbellek));
        // Basarili kurulumda gecici parcalari temizle
        File[] kalanlar = parcaDir.listFiles();
        if (kalanlar != null) for (File f : kalanlar) f.delete();
    }

    /** Tek dosyanin tum parcalarini indirir, birlestirir, CRC dogrular, yerine koyar. */
    private void dosyaIndir(Dosya d, AtomicLong bayt, long toplam, Dinleyici dinl) throws Exception {
        // The prefix ties part files to this exact file version through the hex CRC, the size and
        // the path with slashes turned into underscores. Example: Data/x.bin with CRC 0xabc and
        // size 500 gives parts abc_500_Data_x.bin.0, .1, and so on.
        String onek = Long.toHexString(d.crc) + "_" + d.size + "_" + d.relPath.replace('/', '_');
        List<File> parcalar = new ArrayList<File>();
        // Eksik parcalari topla; birden fazlaysa paralel indir
        List<Callable<Void>> eksikler = new ArrayList<Callable<Void>>();
        for (int i = 0; i < d.partSizes.length; i++) {
            File p = new File(parcaDir, onek + "." + i);
            parcalar.add(p);
            // A part left by an earlier run with the expected length is reused and counted toward
            // progress at once.
            if (p.isFile() && p.length() == d.partSizes[i]) {
                dinl.ilerleme(bayt.addAndGet(d.partSizes[i]), toplam, d.relPath);
                continue;
            }
            // Example: part 2 of Data/a b.dat with CRC 0x1f is fetched from
            // data/Data/a%20b.dat.0000001f.gz.002.
            final String url = BASE + "data/"
                    + yolKodla(d.relPath) + "." + String.format(Locale.ROOT, "%08x", d.crc)
                    + ".gz." + String.format(Locale.ROOT, "%03d", i);
            final long beklenen = d.partSizes[i];
            final File hedef = p;
            eksikler.add(new Callable<Void>() {
                public Void call() throws Exception {
                    parcaIndir(url, hedef, beklenen, bayt, toplam, d.relPath, dinl);
                    return null;
                }
            });
        }
        // A single missing part runs on the calling thread. Several go to a pool of up to three
        // threads, which runs inside one of the four outer jobs.
        if (eksikler.size() == 1) {
            eksikler.get(0).call();
        } else if (!eksikler.isEmpty()) {
            // en fazla 3 parca ayni anda
            ExecutorService havuz = Executors.newFixedThreadPool(Math.min(PARCA_ES, eksikler.size()));
            try {
                List<java.util.concurrent.Future<Void>> fut = new ArrayList<java.util.concurrent.Future<Void>>();
                for (Callable<Void> c : eksikler) fut.add(havuz.submit(c));
                for (java.util.concurrent.Future<Void> f : fut) f.get();
            } catch (java.util.concurrent.ExecutionException e) {
                Throwable k = e.getCause();
                throw k instanceof Exception ? (Exception) k : new IOException(k);
            } finally {
                // shutdownNow also interrupts parts still running when another part has failed.
                havuz.shutdownNow(); // hata yolunda bekleyen isleri birak
            }
        }
        // Birlestir + gunzip + CRC + yerine koy
        ParcaAkisi akis = new ParcaAkisi(parcalar);
        try {
            yerlestir(d, new SequenceInputStream(akis));
        } catch (IOException e) {
            // Bozuk bir parca sonraki denemede yeniden kullanilmasin
            for (File p : parcalar) p.delete();
            throw e;
        } finally {
            akis.kapat();
        }
        // After a successful install the parts are no longer needed.
        for (File p : parcalar) p.delete();
    }

    /**
     * Paketi (tek buyuk istek) indirir, icindeki plan dosyalarini sirayla
     * gunzip+CRC ile yerine koyar, sonra paketi siler.
     */
    private void paketIndir(Paket pk, AtomicLong bayt, long toplam, Dinleyici dinl, Kaydedici kayit) throws Exception {
        // The local name drops the leading b/ and adds a bnd_ prefix, which keeps package files
        // apart from part files in the same folder.
        File pf = new File(parcaDir, "bnd_" + pk.path.substring(2)); // "bnd_20ec6108_15.bnd"
        // A complete package file from an earlier run is reused and counted as downloaded.
        if (!pf.isFile() || pf.length() != pk.size) {
            // Progress is reported under the first planned file's path. The list is not empty,
            // because planKur only builds a package when at least one file needs it.
            parcaIndir(BASE + "data/" + pk.path, pf, pk.size, bayt, toplam, pk.dosyalar.get(0).relPath, dinl);
        } else {
            dinl.ilerleme(bayt.addAndGet(pk.size), toplam, pk.dosyalar.get(0).relPath);
        }
        try {
            RandomAccessFile ra = new RandomAccessFile(pf, "r");
            try {
                // Files are installed one by one from their byte ranges and each is recorded at
                // once, so files installed before a failure stay in the index.
                for (Dosya d : pk.dosyalar) {
                    if (iptal) throw new InterruptedException();
                    // The cast fits because planKur limits blockSize to 64 MiB.
                    byte[] blok = new byte[(int) d.blockSize];
                    ra.seek(d.offset);
                    ra.readFully(blok);
                    yerlestir(d, new ByteArrayInputStream(blok));
                    kayit.kaydet(d);
                }
            } finally {
                ra.close();
            }
        } catch (IOException e) {
            pf.delete(); // bozuk paket kalmasin; sonraki kurulum indirsin
            throw e;
        }
        // Deleted only after all its files are in place. An interrupt is not an IOException, so on
        // cancel the package stays on disk for reuse.
        pf.delete();
    }

    /** Akistaki gzip verisini coz, boyut ve CRC dogrula, hedefe yaz (gecici dosya uzerinden). */
    private void yerlestir(Dosya d, java.io.InputStream akis) throws Exception {
        File hedef = new File(kok, d.relPath);
        // Data goes to a sibling temp file first, so a failed check leaves the old target
        // untouched.
        File gecici = new File(hedef.getPath() + ".hkdl");
        hedef.getParentFile().mkdirs();
        CRC32 crc = new CRC32();
        long oku = 0;
        try (InputStream gz = new GZIPInputStream(akis, 65536);
             OutputStream fos = new FileOutputStream(gecici)) {
            byte[] buf = new byte[131072];
            int n;
            // Stops at end of stream (-1) and also on a zero-byte read.
            while ((n = gz.read(buf)) > 0) {
                if (iptal) throw new InterruptedException();
                fos.write(buf, 0, n);
                crc.update(buf, 0, n);
                oku += n;
            }
        }
        // Both the decompressed length and the CRC32 must match the manifest before the target is
        // touched.
        if (oku != d.size || crc.getValue() != d.crc) {
            gecici.delete();
            throw new IOException("dogrulama hatasi: " + d.relPath);
        }
        // The old file is deleted before the rename. Either step failing raises an IOException
        // naming the path.
        if (hedef.exists() && !hedef.delete())
            throw new IOException("eski dosya silinemedi: " + d.relPath);
        if (!gecici.renameTo(hedef))
            throw new IOException("yerine konamadi: " + d.relPath);
    }

    /**
     * Callback that records a file as installed. indir supplies the implementation.
     */
    interface Kaydedici { void kaydet(Dosya d); }

    /** Art arda parca dosyalarini tek akis haline getirir. */
    private static final class ParcaAkisi implements java.util.Enumeration<InputStream> {
        private final List<File> parcalar;
        private int i;
        /**
         * Every stream handed out is kept here, so kapat can close them even when decompression
         * stops partway.
         */
        private final List<InputStream> acik = new ArrayList<InputStream>();
        ParcaAkisi(List<File> p) { parcalar = p; }
        public boolean hasMoreElements() { return i < parcalar.size(); }
        public InputStream nextElement() {
            // Streams open lazily, one per SequenceInputStream request. An open failure is wrapped
            // because Enumeration methods cannot throw checked exceptions.
            try { FileInputStream f = new FileInputStream(parcalar.get(i++)); acik.add(f); return f; }
            catch (IOException e) { throw new RuntimeException(e); }
        }
        void kapat() { for (InputStream s : acik) try { s.close(); } catch (IOException ignored) {} }
    }

    private static final int PARCA_ES = 3;              // ayni anda indirilen parca sayisi
    private static final long ISTEK_ESDEGER = 3L << 20; // istek basina bayt esdegeri maliyet
    private static final int ES_ZAMANLI = 4;            // ayni anda calisan is sayisi

    /**
     * Tek parcayi gecici dosyaya indirir; 6 denemeye kadar artan beklemeyle
     * yeniden dener, boyut tutarsa hedefe tasir.
     */
    private void parcaIndir(String url, File hedef, long beklenen,
                            AtomicLong bayt, long toplam, String ad, Dinleyici dinl) throws Exception {
        // Each attempt writes to a .tmp sibling and renames it only when the byte count matches,
        // so a file at hedef always has the expected length.
        File gecici = new File(hedef.getPath() + ".tmp");
        Exception sonHata = null;
        for (int deneme = 0; deneme < 6; deneme++) {
            if (iptal) throw new InterruptedException();
            // Waits between attempts: 3, 6 and 12 seconds, then 15 seconds for attempts five and
            // six because of the 15000 ms cap.
            if (deneme > 0) Thread.sleep(Math.min(15000, 1500 * (1 << deneme)));
            long alinan = 0;
            java.net.HttpURLConnection c = null;
            try {
                c = (java.net.HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // Veri zaten gzip'li; sunucu ek sikistirma uygulamasin
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestProperty("User-Agent", "TorraVanEmpire-Android");
                int kod = c.getResponseCode();
                if (kod != 200) throw new IOException("HTTP " + kod + " " + url);
                try (InputStream in = new BufferedInputStream(c.getInputStream(), 65536);
                     OutputStream out = new FileOutputStream(gecici)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (iptal) throw new InterruptedException();
                        out.write(buf, 0, n);
                        alinan += n;
                        // Progress is reported live while bytes arrive. On failure, the catch
                        // below removes them again.
                        dinl.ilerleme(bayt.addAndGet(n), toplam, ad);
                    }
                }
                // A short or long body counts as a failed attempt, just like a network error.
                if (alinan != beklenen) throw new IOException("eksik parca " + alinan + "/" + beklenen + " " + url);
                if (hedef.exists()) hedef.delete();
                if (!gecici.renameTo(hedef)) throw new IOException("parca yazilamadi");
                return;
            } catch (InterruptedException e) {
                // Cancellation is passed up at once, with no further retries.
                throw e;
            } catch (Exception e) {
                // Bu denemede sayilan baytlari ilerlemeden geri al
                bayt.addAndGet(-alinan);
                gecici.delete();
                sonHata = e;
            } finally {
                if (c != null) c.disconnect();
            }
            Log.w(TAG, "parca denemesi " + (deneme + 1) + " basarisiz: " + sonHata);
        }
        // Reached only after six failed attempts, and rethrows the last error.
        throw sonHata == null ? new IOException("indirilemedi: " + url) : sonHata;
    }

    private static Map<String, long[]> kopya(Map<String, long[]> m) {
        // The copy is taken under the map's own lock, which a synchronizedMap requires for
        // iteration while other threads write to it.
        synchronized (m) { return new HashMap<String, long[]>(m); }
    }

    private long crcHesapla(File dosya, long gorulen, long toplam, Dinleyici dinl) throws Exception {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[262144];
        long oku = 0;
        int n;
        try (InputStream in = new FileInputStream(dosya)) {
            while ((n = in.read(buf)) > 0) {
                if (iptal) throw new InterruptedException();
                crc.update(buf, 0, n);
                oku += n;
                // Reports when the running count crosses a 4 MiB boundary. With 256 KiB reads,
                // going from 3.75 MiB to 4 MiB changes oku >> 22 from 0 to 1, so there is about
                // one call per 4 MiB.
                if (dinl != null && (oku >> 22) != ((oku - n) >> 22)) // ~4MB adim
                    dinl.ilerleme(gorulen + oku, toplam, dosya.getName());
            }
        }
        return crc.getValue();
    }

    private static String yolKodla(String relPath) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String part : relPath.split("/")) {
            if (sb.length() > 0) sb.append('/');
            // URLEncoder writes spaces as +, which in a URL path is a literal plus, so it is
            // turned into %20. Slashes survive because each segment is encoded separately.
            sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    static String metinGetir(String url) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "TorraVanEmpire-Android");
            // Together with the timestamp query that callers add, this asks caches for a fresh
            // copy.
            c.setRequestProperty("Cache-Control", "no-cache");
            int kod = c.getResponseCode();
            if (kod != 200) throw new IOException("HTTP " + kod + " " + url);
            try (InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                // The whole body is buffered and decoded as UTF-8.
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Veri kurulmus mu? (index dolu + Data klasoru var) */
    boolean veriVar() {
        // Counts as installed when the index is larger than 1000 bytes and a Data folder exists.
        // Individual files are not checked.
        return indexDosya.isFile() && indexDosya.length() > 1000
                && new File(kok, "Data").isDirectory();
    }

    /** Yol -> {boyut, crc, mtime} onbellegi. */
    private Map<String, long[]> indexOku() {
        Map<String, long[]> m = new HashMap<String, long[]>();
        if (!indexDosya.isFile()) return m;
        try (InputStream in = new FileInputStream(indexDosya)) {
            int len = (int) indexDosya.length();
            byte[] buf = new byte[len];
            // Loops because read may return fewer bytes than requested.
            int oku = 0, n;
            while (oku < len && (n = in.read(buf, oku, len - oku)) > 0) oku += n;
            String icerik = new String(buf, 0, oku, StandardCharsets.UTF_8);
            JSONObject j = new JSONObject(icerik);
            JSONArray anahtarlar = j.names();
            if (anahtarlar != null) {
                for (int i = 0; i < anahtarlar.length(); i++) {
                    JSONArray a = j.getJSONArray(anahtarlar.getString(i));
                    m.put(anahtarlar.getString(i), new long[]{a.getLong(0), a.getLong(1), a.getLong(2)});
                }
            }
        } catch (Exception e) {
            // A parse error is only logged. Entries read before it are kept, and the next plan
            // verifies the rest by CRC.
            Log.w(TAG, "index okunamadi, sifirdan: " + e);
        }
        return m;
    }

    private void indexYaz(Map<String, long[]> m) {
        try {
            JSONObject j = new JSONObject();
            for (Map.Entry<String, long[]> e : m.entrySet()) {
                JSONArray a = new JSONArray();
                a.put(e.getValue()[0]).put(e.getValue()[1]).put(e.getValue()[2]);
                j.put(e.getKey(), a);
            }
            // Written to a temp file and then renamed, so a crash while writing leaves the
            // previous index in place.
            File gecici = new File(indexDosya.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(gecici)) {
                out.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Failure is only logged. A missing cache entry costs a CRC pass in the next planKur.
            if (!gecici.renameTo(indexDosya)) Log.w(TAG, "index yazilamadi");
        } catch (Exception e) {
            Log.w(TAG, "index yazilamadi: " + e);
        }
    }
}
