/*
 * STAND-IN for the game's patch server, which can't be reached here. Written from what MobilYama
 * reads: it turns a folder of game files into manifest.json, gzip parts, bundles and
 * mobile_version.txt in an output folder, then serves that folder as it is over HTTP on 127.0.0.1
 * (404 for anything else, one log line per request).
 *
 *   java stubs/yamasunucu/YamaSunucu.java <game files> <output> <port> <data version> [part size] [<code>:<url>]
 *
 * The app is then pointed at it with -Dyama.adres=http://127.0.0.1:<port>/ (see README.md).
 */
package yamasunucu;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public final class YamaSunucu {

    /** A bundle is closed once it holds this many bytes. */
    static final long PAKET_SINIRI = 16L << 20;

    /** Every request path served or refused, in order (the log line is printed too). */
    public static final List<String> ISTEKLER = Collections.synchronizedList(new ArrayList<>());

    private YamaSunucu() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: YamaSunucu <game files> <output> <port> <data version> [part size] [<code>:<url>]");
            System.exit(2);
        }
        File cikti = new File(args[1]);
        kur(new File(args[0]), cikti, Integer.parseInt(args[3]), args.length > 5 ? args[5] : null,
            args.length > 4 ? Integer.parseInt(args[4]) : 65536);
        sun(cikti, Integer.parseInt(args[2]));
        System.out.println("patch server: http://127.0.0.1:" + args[2] + "/ serving " + cikti.getAbsolutePath());
    }

    /**
     * Builds the output folder: manifest.json, data/<path>.<crc>.gz.<part> for every file, bundles
     * data/b/<crc of bundle>_<file count>.bnd of the files whose gzip stream fits in one part (and
     * under 64 MiB, MobilYama's block limit), and
     * mobile_version.txt when given.
     */
    public static void kur(File kaynak, File cikti, int surum, String mobil, int parcaBoyu) throws IOException {
        List<String> yollar = new ArrayList<>();
        topla(kaynak, "", yollar);
        Collections.sort(yollar);
        File data = new File(cikti, "data");
        data.mkdirs();
        StringBuilder dosyalar = new StringBuilder();
        StringBuilder paketler = new StringBuilder();
        ByteArrayOutputStream paket = new ByteArrayOutputStream();
        int paketNo = 0, paketteki = 0;
        for (String yol : yollar) {
            byte[] icerik = Files.readAllBytes(new File(kaynak, yol).toPath());
            CRC32 crc = new CRC32();
            crc.update(icerik);
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(gz)) { g.write(icerik); }
            byte[] akis = gz.toByteArray();
            String onek = yol + "." + String.format(Locale.ROOT, "%08x", crc.getValue()) + ".gz.";
            StringBuilder g = new StringBuilder();
            for (int i = 0, p = 0; p < akis.length; i++, p += parcaBoyu) {
                int n = Math.min(parcaBoyu, akis.length - p);
                yaz(new File(data, onek + String.format(Locale.ROOT, "%03d", i)), akis, p, n);
                g.append(i == 0 ? "" : ",").append(n);
            }
            String k = "";
            if (akis.length <= parcaBoyu && akis.length < 64 << 20) {
                k = ",\"k\":[" + paketNo + "," + paket.size() + "," + akis.length + "]";
                paket.write(akis);
                paketteki++;
                if (paket.size() >= PAKET_SINIRI) {
                    paketYaz(data, paket, paketteki, paketler);
                    paketNo++;
                    paketteki = 0;
                }
            }
            if (dosyalar.length() > 0) dosyalar.append(",\n");
            dosyalar.append("{\"p\":").append(jsonMetin(yol)).append(",\"s\":").append(icerik.length)
                .append(",\"c\":\"").append(Long.toHexString(crc.getValue())).append("\",\"g\":[")
                .append(g).append("]").append(k).append("}");
        }
        if (paketteki > 0) paketYaz(data, paket, paketteki, paketler);
        String manifest = "{\"v\":" + surum + ",\"files\":[\n" + dosyalar + "],\n\"b\":[" + paketler + "]}\n";
        Files.write(new File(cikti, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        File mv = new File(cikti, "mobile_version.txt");
        if (mobil != null) Files.write(mv.toPath(), mobil.getBytes(StandardCharsets.UTF_8));
        else mv.delete();
    }

    private static void paketYaz(File data, ByteArrayOutputStream paket, int adet, StringBuilder paketler) throws IOException {
        byte[] b = paket.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(b);
        String ad = "b/" + String.format(Locale.ROOT, "%08x", crc.getValue()) + "_" + adet + ".bnd";
        yaz(new File(data, ad), b, 0, b.length);
        if (paketler.length() > 0) paketler.append(",");
        paketler.append("{\"n\":\"").append(ad).append("\",\"z\":").append(b.length).append("}");
        paket.reset();
    }

    private static void topla(File klasor, String onek, List<String> yollar) {
        File[] l = klasor.listFiles();
        if (l == null) return;
        for (File f : l) {
            if (f.isDirectory()) topla(f, onek + f.getName() + "/", yollar);
            else if (f.isFile()) yollar.add(onek + f.getName());
        }
    }

    private static void yaz(File f, byte[] b, int p, int n) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream o = Files.newOutputStream(f.toPath())) { o.write(b, p, n); }
    }

    private static String jsonMetin(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Serves the output folder as it is on 127.0.0.1:port; the query string is ignored. */
    public static HttpServer sun(File cikti, int port) throws IOException {
        File kok = cikti.getCanonicalFile();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", t -> {
            String yol = t.getRequestURI().getPath();
            File f = new File(kok, yol).getCanonicalFile();
            boolean var = f.isFile() && f.toPath().startsWith(kok.toPath());
            byte[] govde = var ? Files.readAllBytes(f.toPath()) : "not found\n".getBytes(StandardCharsets.UTF_8);
            int kod = var ? 200 : 404;
            ISTEKLER.add(yol);
            System.out.println("patch server: " + t.getRequestMethod() + " " + yol + " " + kod + " " + (var ? govde.length : 0));
            t.sendResponseHeaders(kod, govde.length);
            try (OutputStream o = t.getResponseBody()) { o.write(govde); }
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        return s;
    }
}
