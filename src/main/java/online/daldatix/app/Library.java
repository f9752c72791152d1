/*
 * Answers WebView requests for the site, its media bucket and the page CDN from a local library: a
 * writable files/library directory (plain files and mirror .gz files) layered over a read-only
 * bundle in APK assets listed by content-index.txt. intercept maps each request URL to a storage
 * key with keyFor and serves a local copy when hasLocal finds one. Otherwise it downloads the file
 * through fetchSite (site first, then the S3 mirror) or fetchToOverlay, and saves it before
 * serving. HTML responses get the app's token, styles and scripts injected after the head tag, and
 * range requests on other files are answered with 206 slices. The per-key lock objects in
 * inflight, the siteDownUntil back-off and the static flags are shared by foreground calls and by
 * the three-thread pool used for revalidation and asset prefetch.
 */
package online.daldatix.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Библиотека сайта: бандл из assets + дозагруженное в files/library.
 * Раскладка ключа — 1:1 с content-index.txt:
 *   страницы сайта                        -> <ключ сайта>/<путь>
 *   медиа-хост и бакет S3                 -> s3/<путь>
 *   static.tildacdn.com/... /-/...        -> static.tildacdn.com/<убрав /-/ перед последним сегментом>
 */
final class Library {

    static final String HOME = "https://site.example/";
    static final String S3_NET = "https://s3.twcstorage.ru/bucket";

    /**
     * Base of the page mirror; mirrorUrl appends the encoded path inside the site key plus ".gz".
     * It is volatile, so a change made on another thread is seen by the next download.
     */
    static volatile String mirror = "https://s3.twcstorage.ru/bucket/app/pages/";
    /**
     * While true, siteLooksDown reports the site as unreachable, so fetchSite goes straight to the
     * mirror and revalidate returns at once.
     */
    static volatile boolean forceSiteDown;
    /**
     * While true, download throws before opening any connection, so every network fetch fails and
     * only local copies can be served.
     */
    static volatile boolean forceOffline;

    private static final String UA = "Mozilla/5.0 (Linux; Android) DaldatixApp/Android";
    private static final Map<String, String> MIME = new HashMap<>();
    private static final Set<String> AUDIO = new HashSet<>();
    private static final Set<String> CACHEABLE = new HashSet<>();
    /**
     * Characters replaced with "_" in keys, e.g. "/a:b.png" becomes "/a_b.png".
     */
    private static final Pattern BAD = Pattern.compile("[:*?\"<>|]");
    /**
     * A run of spaces or dots that ends a segment becomes one "_", e.g. "/a../b" gives "/a_/b" and
     * "/x. " gives "/x_".
     */
    private static final Pattern TRAIL = Pattern.compile("[ .]+(?=/|$)");
    /**
     * Finds media-bucket asset URLs in page text, including JSON-escaped forms with backslashed
     * slashes; the lazy body stops at the first listed extension that is followed by a quote,
     * space, bracket, backslash, query, hash, backtick or the end of the text.
     */
    private static final Pattern ASSET_RE = Pattern.compile(
            "https?:\\\\?/\\\\?/(?:s3\\.twcstorage\\.ru\\\\?/bucket|media\\.site\\.example)\\\\?/"
                    + "[^\\s\"'<>)\\\\`]+?\\.(?:webp|png|jpe?g|svg|gif|js|css|json|woff2?)(?=[\"'\\s)<\\\\?#`]|$)");
    // 1×1 GIF для трекинг-пикселей tildacdn
    private static final byte[] PIXEL = Base64.decode(
            "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", Base64.DEFAULT);
    // /ws/project<id>/<имя>.css или /css/<имя>.css — стили страниц tilda, приклеенные к ключу сайта
    private static final Pattern TILDA_CSS =
            Pattern.compile("^/(?:ws/project\\d+/([^/]+\\.css)|(css/[^/]+\\.css))$");

    /**
     * Thrown by download for any non-200 status; the code lets fetchSite tell 404 and 410 (give
     * up) from other statuses (try the mirror).
     */
    static final class HttpError extends IOException {
        final int code;
        HttpError(int c) { super("HTTP " + c); code = c; }
    }

    private final Context ctx;
    private final AssetManager assets;
    private final File overlay;
    /**
     * Keys already checked once by revalidate in this instance; add returning false makes later
     * calls for the key return at once.
     */
    private final Set<String> revalidated = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys listed in content-index.txt, filled once in the constructor; each names a file under
     * assets/content/.
     */
    private final Set<String> bundled = new HashSet<>();
    // ключи с загрузкой в полёте: одна принесёт, остальные ждут и сразу берут с диска
    private final Map<String, Object> inflight = new ConcurrentHashMap<>();
    /**
     * Shared by revalidate and prefetchAssets; at most three downloads run at once and the rest
     * queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Random hex string built from a random double's bits and the nano clock; prepareHtml exposes
     * it to every page as window.__ygT.
     */
    final String token;

    static {
        // Extension-to-MIME table used by serveStream; an extension not listed is served as
        // application/octet-stream.
        String[][] mime = {
                {"html", "text/html"}, {"css", "text/css"}, {"js", "text/javascript"},
                {"mjs", "text/javascript"}, {"json", "application/json"}, {"txt", "text/plain"},
                {"webp", "image/webp"}, {"png", "image/png"}, {"jpg", "image/jpeg"},
                {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"svg", "image/svg+xml"},
                {"avif", "image/avif"}, {"ico", "image/x-icon"}, {"woff", "font/woff"},
                {"woff2", "font/woff2"}, {"ttf", "font/ttf"}, {"otf", "font/otf"},
                {"mp3", "audio/mpeg"}, {"ogg", "audio/ogg"}, {"wav", "audio/wav"},
                {"m4a", "audio/mp4"}, {"mp4", "video/mp4"}, {"pdf", "application/pdf"},
                {"glb", "model/gltf-binary"}, {"gltf", "model/gltf+json"},
                {"wasm", "application/wasm"}, {"bin", "application/octet-stream"},
                {"hdr", "application/octet-stream"},
        };
        for (String[] m : mime) MIME.put(m[0], m[1]);
        // When not local, these audio extensions (and mp4, checked in intercept) are never fetched
        // or stored here; intercept leaves them to the WebView's own network loading.
        for (String e : new String[]{"mp3", "ogg", "wav", "m4a"}) AUDIO.add(e);
        // что умеет загружать сеть по требованию
        for (String e : new String[]{"html", "css", "js", "mjs", "json", "txt", "webp", "png", "jpg",
                "jpeg", "gif", "svg", "avif", "ico", "woff", "woff2", "ttf", "otf",
                "glb", "gltf", "wasm", "bin", "hdr"}) CACHEABLE.add(e);
    }

    /**
     * Keeps the application context rather than the caller's, so the stored context is not tied to
     * the component that created the Library.
     */
    Library(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        assets = this.ctx.getAssets();
        overlay = new File(this.ctx.getFilesDir(), "library");
        // Creates the library root up front; save and saveMirror create only the subdirectories
        // under it.
        overlay.mkdirs();
        token = Long.toHexString(Double.doubleToLongBits(Math.random()))
                + Long.toHexString(System.nanoTime());
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                assets.open("content-index.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) if (!line.isEmpty()) bundled.add(line);
        } catch (IOException ignored) {
            // индекса нет — тогда всё докачается по сети
        }
    }

    /** Каталог файлов приложения — читается раньше APK-ассетов. */
    private volatile File appOverlay;

    /**
     * Directory checked by openAppFile before assets/appfiles; null means that only the assets are
     * used.
     */
    void setAppOverlay(File dir) { appOverlay = dir; }

    /** Корень локальной библиотеки. */
    File overlayDir() { return overlay; }

    // ---------- раскладка ключей ----------

    static String extOf(String path) {
        // Takes the text after the last dot of the last segment, lower-cased: "img/Photo.JPG"
        // gives "jpg", while "a.b/c" and ".htaccess" give "" because the dot must not be the first
        // character of the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    static boolean isSiteHost(String h) {
        return "site.example".equals(h) || "www.site.example".equals(h);
    }

    static boolean isS3(String h, String p) {
        return "media.site.example".equals(h)
                || ("s3.twcstorage.ru".equals(h) && p.startsWith("/bucket/"));
    }

    static boolean isTilda(String h) {
        return h.endsWith("tildacdn.com") || h.endsWith("tildacdn.info") || h.endsWith("tildacdn.pub")
                || h.endsWith("tildacdn.one") || h.endsWith("tildaapi.com");
    }

    /** ключ для запроса или null, если такого файла быть не должно */
    static String keyFor(String host, String path) {
        host = host.toLowerCase();
        // A malformed percent escape makes decode throw; the path is then kept exactly as it
        // arrived.
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"); // «+» в пути остаётся плюсом
        } catch (Exception ignored) {}
        // Both bucket addresses fold into the "s3" prefix: "/bucket/img/x.webp" on the storage
        // host and "/img/x.webp" on the media host both give "s3/img/x.webp".
        if ("media.site.example".equals(host)) {
            host = "s3";
        } else if ("s3.twcstorage.ru".equals(host) && path.startsWith("/bucket/")) {
            path = path.substring("/bucket".length());
            host = "s3";
        }
        // Site paths without an extension become pages: "" or "/" gives "/index.html", "/about/"
        // gives "/about.html", and "/img/a.png" stays as it is; trailing slashes are cut only when
        // ".html" is added.
        if (isSiteHost(host)) {
            String tail = path.replaceAll("/+$", "");
            String last = tail.substring(tail.lastIndexOf('/') + 1);
            path = (path.isEmpty() || "/".equals(path)) ? "/index.html"
                    : last.contains(".") ? path : tail + ".html";
            // Site keys always start with "daldatix.online/", which mirrorUrl strips.
            host = "daldatix.online";
        }
        // A ".." segment yields null, which intercept turns into 403, so a returned key never
        // contains a parent-directory step.
        for (String seg : path.split("/")) {
            if ("..".equals(seg)) return null;
        }
        path = BAD.matcher(path).replaceAll("_");      // недопустимые в именах файлов символы
        return host + TRAIL.matcher(path).replaceAll("_");
    }

    /**
     * Parse failures give null, like a rejected path; a missing host becomes "" and a missing path
     * "/".
     */
    static String keyForUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            return keyFor(u.getHost() == null ? "" : u.getHost(),
                    u.getEncodedPath() == null ? "/" : u.getEncodedPath());
        } catch (Exception e) {
            return null;
        }
    }

    /** куда идти по сети за ключом */
    static String netUrl(String host, String path, String query) {
        // Media-host requests go to the bucket's storage base instead; the query string is kept
        // only for site hosts.
        if ("media.site.example".equals(host)) return S3_NET + path;
        return "https://" + host + path + (isSiteHost(host) && query != null ? "?" + query : "");
    }

    // ---------- хранилище ----------

    File overlayFile(String key) { return new File(overlay, key); }
    /**
     * Location of a compressed mirror copy, written by saveMirror and decompressed on read by
     * openLocal.
     */
    File gzFile(String key) { return new File(overlay, key + ".gz"); }

    /**
     * Checks the same three sources as openLocal, in a different order; a null key, as returned
     * for rejected paths, is never local.
     */
    boolean hasLocal(String key) {
        return key != null && (overlayFile(key).isFile() || bundled.contains(key) || gzFile(key).isFile());
    }

    boolean isBundled(String key) { return bundled.contains(key); }

    /** Размер локального файла; для .gz и отсутствующего ключа — -1. */
    long localSize(String key) {
        File f = overlayFile(key);
        if (f.isFile()) return f.length();
        if (gzFile(key).isFile()) return -1;
        if (bundled.contains(key)) {
            try (InputStream in = assets.open("content/" + key)) {
                return in.available();
            } catch (IOException ignored) {
                return 0;
            }
        }
        return -1;
    }

    /** сначала overlay, затем .gz, в последнюю очередь APK */
    InputStream openLocal(String key) throws IOException {
        File f = overlayFile(key);
        if (f.isFile()) return new FileInputStream(f);
        File gz = gzFile(key);
        if (gz.isFile()) return new GZIPInputStream(new FileInputStream(gz), 32768);
        if (!bundled.contains(key)) throw new IOException("нет в библиотеке: " + key);
        return assets.open("content/" + key);
    }

    /**
     * Always closes the given stream; reading stops at the first read that returns 0 or less.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(64 * 1024);
            byte[] b = new byte[32 * 1024];
            int n;
            while ((n = s.read(b)) > 0) buf.write(b, 0, n);
            return buf.toByteArray();
        }
    }

    String readText(String key) throws IOException {
        return new String(readAll(openLocal(key)), StandardCharsets.UTF_8);
    }

    /**
     * The name is resolved against both roots; intercept rejects names containing ".." before
     * calling this.
     */
    InputStream openAppFile(String name) throws IOException {
        File dir = appOverlay;           // обновлённый файл приложения важнее APK
        if (dir != null) {
            File f = new File(dir, name);
            if (f.isFile()) return new FileInputStream(f);
        }
        return assets.open("appfiles/" + name);
    }

    String readAppText(String name) throws IOException {
        return new String(readAll(openAppFile(name)), StandardCharsets.UTF_8);
    }

    /**
     * Writes to a temporary file named after the calling thread's id and then renames it onto the
     * target, so two threads saving one key never write the same temp file. If the rename fails,
     * the target is deleted and the rename is tried once more.
     */
    void save(String key, byte[] data) throws IOException {
        File target = overlayFile(key);
        File dir = target.getParentFile();
        if (dir != null) dir.mkdirs();
        File tmp = new File(target.getPath() + ".part" + Thread.currentThread().getId());
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        if (!tmp.renameTo(target)) {
            target.delete();
            tmp.renameTo(target);
        }
    }

    // ---------- загрузчик ----------

    static HttpURLConnection open(String url) throws IOException {
        // Default timeouts: 12 s to connect and 30 s per read.
        return open(url, 12000, 30000);
    }

    static HttpURLConnection open(String url, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        return c;
    }

    static byte[] download(String url) throws IOException {
        return download(url, 12000, 30000);
    }

    static byte[] download(String url, int connectMs, int readMs) throws IOException {
        // Checked before connecting, so forceOffline stops every network path that goes through
        // download.
        if (forceOffline) throw new IOException("offline");
        HttpURLConnection c = open(url, connectMs, readMs);
        try {
            int code = c.getResponseCode();
            // Only 200 counts as success; any other status, including other 2xx codes, raises
            // HttpError.
            if (code != 200) throw new HttpError(code);
            return readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    static boolean isGzip(byte[] data) {
        // Checks the two gzip magic bytes 0x1f 0x8b; null input and input of two bytes or fewer
        // are never treated as gzip.
        return data != null && data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    static byte[] gunzip(byte[] data) throws IOException {
        // Data that is not gzip is returned as the same array.
        return isGzip(data) ? readAll(new GZIPInputStream(new ByteArrayInputStream(data))) : data;
    }

    static String mirrorUrl(String key) {
        // The key must start with "daldatix.online/". Each segment is encoded on its own so the "/"
        // separators survive. "daldatix.online/a b.html" gives mirror + "a%20b.html.gz".
        String tail = key.substring("daldatix.online/".length()); // путь внутри ключа сайта
        StringBuilder enc = new StringBuilder(mirror);
        String[] parts = tail.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) enc.append('/');
            enc.append(Uri.encode(parts[i]));
        }
        return enc.append(".gz").toString();
    }

    /** Сохраняет ответ зеркала: gzip — как есть в .gz, иначе распакованным; возвращает распакованное. */
    byte[] saveMirror(String key, byte[] data) throws IOException {
        // Content that is empty after decompression is refused with IOException, so fetchSite
        // returns null instead of storing an empty file.
        byte[] clear = gunzip(data);
        if (clear.length == 0) throw new IOException("пусто");
        // A gzip body is stored compressed under key.gz with the same temp-and-rename steps as
        // save; localSize then reports -1, so such files are served without Content-Length or
        // ranges.
        if (isGzip(data)) {
            File target = gzFile(key);
            File dir = target.getParentFile();
            if (dir != null) dir.mkdirs();
            File tmp = new File(target.getPath() + ".part" + Thread.currentThread().getId());
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); }
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target); }
            return clear;
        }
        save(key, clear);
        return clear;
    }

    // после обрыва сети не дёргаем сайт снова N раз — прямые запросы молчат 5 минут
    private volatile long siteDownUntil;

    /**
     * True while forceSiteDown is set, or for five minutes (300000 ms) after a direct download
     * failed with an I/O error; siteDownUntil starts at 0, so the check is false until the first
     * failure.
     */
    boolean siteLooksDown() {
        return forceSiteDown || System.currentTimeMillis() < siteDownUntil;
    }

    /**
     * Ответ на запрос сайта: с диска, иначе с сайта, иначе из зеркала на S3.
     */
    byte[] fetchSite(String url, String key) {
        // Locks a per-key object so concurrent requests for one key run one after another; a
        // caller that waited then finds the saved file through hasLocal.
        synchronized (inflight.computeIfAbsent(key, k -> new Object())) {
            try {
                if (hasLocal(key)) {
                    // A local copy that fails to read gives null without trying the network.
                    try { return readAll(openLocal(key)); } catch (IOException ignored) { return null; }
                }
                if (!siteLooksDown()) {
                    try {
                        // The direct fetch uses 8 s connect and 15 s read timeouts; an empty 200
                        // body is neither saved nor returned and falls through to the mirror.
                        byte[] data = download(url, 8000, 15000);
                        if (data.length > 0) { save(key, data); return data; }
                    } catch (HttpError e) {
                        // Only 404 and 410 end here with null; other statuses fall through to the
                        // mirror without arming the back-off, because HttpError is caught before
                        // IOException.
                        if (e.code == 404 || e.code == 410) return null;
                    } catch (IOException ignored) {
                        // I/O failures start the five-minute back-off; the forceOffline check
                        // keeps the "offline" exception from download from arming it.
                        if (!forceOffline) siteDownUntil = System.currentTimeMillis() + 300000;
                    }
                }
                try {
                    // The mirror fetch uses the default timeouts and runs even while the site is
                    // marked down.
                    byte[] data = saveMirror(key, download(mirrorUrl(key)));
                    Log.i("daldatix-lib", "из зеркала: " + key);
                    return data;
                } catch (IOException ignored) {
                    return null;
                }
            } finally {
                // Removing the entry lets the next computeIfAbsent create a fresh lock object;
                // threads already waiting on the old one still take it in turn.
                inflight.remove(key);
            }
        }
    }

    /** Фоновая сверка страницы с сетью; страницу уже отрисовали, тут только докачка свежего. */
    void revalidate(String url, String key) {
        // Runs at most once per key per instance, and not at all while offline or during the
        // back-off.
        if (forceOffline || siteLooksDown() || !revalidated.add(key)) return;
        File current = overlayFile(key);
        // An overlay copy changed within the last 12 hours (43,200,000 ms) counts as fresh; keys
        // that are only bundled or mirrored have no overlay file and are always rechecked.
        if (current.isFile() && System.currentTimeMillis() - current.lastModified() < 12 * 3600000L) return;
        pool.execute(() -> {
            try {
                byte[] data = download(url, 8000, 20000);
                String head = new String(data, 0, Math.min(4000, data.length), StandardCharsets.UTF_8).toLowerCase();
                // Lower-cases at most the first 4000 bytes to look for an html tag; bodies under
                // 2000 bytes or without that tag keep the existing copy.
                if (data.length < 2000 || !head.contains("<html")) return; // обрезок или заглушка — не затирать
                save(key, data);
                // Removes the mirror's .gz copy, now that a plain overlay file exists for the key.
                gzFile(key).delete();
                prefetchAssets(data);
            } catch (HttpError ignored) {
            } catch (IOException e) {
                siteDownUntil = System.currentTimeMillis() + 300000;
            }
        });
    }

    /** докачка ассета в overlay; null — при любой ошибке; объединяет одновременные запросы */
    byte[] fetchToOverlay(String url, String key) {
        // Uses the same per-key locking as fetchSite, but only the plain overlay file counts as
        // cached, not bundled or .gz copies; any IOException, including a non-200 status, gives
        // null.
        synchronized (inflight.computeIfAbsent(key, k -> new Object())) {
            try {
                File cached = overlayFile(key);
                if (cached.isFile()) {
                    return readAll(new FileInputStream(cached));
                }
                byte[] data = download(url);
                if (data.length == 0) return null;
                save(key, data);
                return data;
            } catch (IOException e) {
                return null;
            } finally {
                inflight.remove(key);
            }
        }
    }

    /** в фоне докачать ассеты, на которые ссылается страница */
    void prefetchAssets(byte[] pageHtml) {
        Set<String> seen = new HashSet<>();
        // Decodes the whole page as UTF-8 and scans it with ASSET_RE; seen drops URLs repeated
        // within this page, and keys that are already local or rejected by keyFor are skipped.
        Matcher m = ASSET_RE.matcher(new String(pageHtml, StandardCharsets.UTF_8));
        while (m.find()) {
            // Turns "\/" back into "/" so that URLs embedded in JSON parse as normal URLs.
            String url = m.group().replace("\\/", "/");
            if (!seen.add(url)) continue;
            String key = keyForUrl(url);
            if (key == null || hasLocal(key)) continue;
            // Media-host URLs are rewritten to the bucket's storage base before downloading, as
            // netUrl does.
            pool.execute(() -> fetchToOverlay(url.replace("https://media.site.example/",
                    S3_NET + "/"), key));
        }
    }

    // ---------- ответы webview ----------

    private static Map<String, String> headers() {
        // Every response built here allows any origin and carries Cache-Control no-cache.
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-cache");
        return h;
    }

    /**
     * Text and JSON types are declared UTF-8; all other types get no charset.
     */
    private static WebResourceResponse bytes(String mime, byte[] data) {
        return new WebResourceResponse(mime,
                mime.startsWith("text/") || mime.contains("json") ? "utf-8" : null,
                200, "OK", headers(), new ByteArrayInputStream(data));
    }

    /**
     * Response with an empty body and the given status, used for 403, 404, 416 and 503.
     */
    private static WebResourceResponse status(int code, String reason) {
        return new WebResourceResponse("text/plain", "utf-8", code, reason, headers(),
                new ByteArrayInputStream(new byte[0]));
    }

    /** вставляет после <head> токен, стили и скрипты приложения */
    private byte[] prepareHtml(byte[] data) {
        String html = new String(data, StandardCharsets.UTF_8);
        // The token and flag script come first in the block, so they run before android.js and
        // shim.js, which follow in document order.
        String inject = "<script>window.__ygT=\"" + token + "\";window.DALDATIX_ANDROID=1;</script>"
                + "<link rel=\"stylesheet\" href=\"https://site.example/__app/fonts.css\">"
                + "<link rel=\"stylesheet\" href=\"https://site.example/__app/shim.css\">"
                + "<link rel=\"stylesheet\" href=\"https://site.example/__app/android.css\">"
                + "<script src=\"https://site.example/__app/android.js\"></script>"
                + "<script src=\"https://site.example/__app/shim.js\"></script>";
        // The block goes right after the first match of the opening head-tag pattern, whatever its
        // case or attributes; a page with no match gets the block prepended.
        Matcher hm = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        String out;
        if (hm.find()) out = html.substring(0, hm.end()) + inject + html.substring(hm.end());
        else out = inject + html;
        return out.getBytes(StandardCharsets.UTF_8);
    }

    private WebResourceResponse serveStream(String ext, InputStream in, long length,
                                            String rangeHeader) throws IOException {
        String mime = MIME.containsKey(ext) ? MIME.get(ext) : "application/octet-stream";
        // HTML is always read in full and rewritten by prepareHtml, so length and Range are
        // ignored for pages.
        if ("html".equals(ext)) {
            return bytes(mime, prepareHtml(readAll(in)));
        }
        Map<String, String> h = headers();
        h.put("Accept-Ranges", "bytes");
        // Only a single "bytes=start-end" form is read, and only when the size is known.
        if (rangeHeader != null && length > 0) {
            Matcher rm = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(rangeHeader);
            if (rm.find()) {
                // For length 1000: "bytes=100-" gives 100–999, "bytes=-200" gives 800–999,
                // "bytes=100-5000" clamps the end to 999, and a start of 1000 or more gives 416.
                long start = rm.group(1).isEmpty() ? Math.max(0, length - Long.parseLong(rm.group(2)))
                        : Long.parseLong(rm.group(1));
                long end = rm.group(1).isEmpty() || rm.group(2).isEmpty()
                        ? length - 1 : Math.min(Long.parseLong(rm.group(2)), length - 1);
                if (start >= length) { in.close(); return status(416, "Range Not Satisfiable"); }
                long skipped = 0;
                // Skips forward to start; a skip that returns 0 or less ends the loop early.
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    if (n <= 0) break;
                    skipped += n;
                }
                h.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
                h.put("Content-Length", String.valueOf(end - start + 1));
                // Bounded caps the body at end − start + 1 bytes, which matches the Content-Length
                // sent.
                return new WebResourceResponse(mime, null, 206, "Partial Content", h,
                        new Bounded(in, end - start + 1));
            }
        }
        // A full 200 response passes the stream through unread; Content-Length is sent only when
        // the size is known.
        if (length > 0) h.put("Content-Length", String.valueOf(length));
        return new WebResourceResponse(mime,
                mime.startsWith("text/") || mime.contains("json") ? "utf-8" : null,
                200, "OK", h, in);
    }

    /**
     * Stream that returns at most n bytes of the wrapped stream and then reports end of data;
     * close still closes the wrapped stream.
     */
    private static final class Bounded extends InputStream {
        private final InputStream in;
        private long left;
        Bounded(InputStream i, long n) { in = i; left = n; }
        @Override public int read() throws IOException {
            if (left <= 0) return -1;
            int v = in.read(); if (v >= 0) left--; return v;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // Asks the wrapped stream for no more than the remaining count in a single call.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
        @Override public void close() throws IOException { in.close(); }
    }

    private WebResourceResponse serveLocal(String key, String rangeHeader) throws IOException {
        return serveStream(extOf(key), openLocal(key), localSize(key), rangeHeader);
    }

    private WebResourceResponse offlinePage(String attempted) {
        try {
            // Fills offline.html's __URL__ placeholder with the encoded URL that failed and
            // injects the app block as for any page; if that file can't be read, the answer is an
            // empty 503.
            String html = readAppText("offline.html").replace("__URL__", Uri.encode(attempted));
            return bytes("text/html", prepareHtml(html.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            return status(503, "Offline");
        }
    }

    /** null — запрос уходит в WebView как есть. */
    WebResourceResponse intercept(WebResourceRequest req) {
        try {
            Uri u = req.getUrl();
            String scheme = u.getScheme();
            // Non-HTTP schemes go to the WebView untouched.
            if (scheme == null || !(scheme.equals("https") || scheme.equals("http"))) return null;
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            String path = u.getEncodedPath() == null ? "/" : u.getEncodedPath();
            boolean site = isSiteHost(host);
            boolean s3 = isS3(host, path);
            boolean tilda = isTilda(host);

            Map<String, String> reqHeaders = req.getRequestHeaders();
            // Reads the Range header as "Range", and as "range" only when the first lookup returns
            // null.
            String range = reqHeaders == null ? null
                    : reqHeaders.get(reqHeaders.get("Range") == null ? "range" : "Range");
            String accept = reqHeaders == null || reqHeaders.get("Accept") == null
                    ? "" : reqHeaders.get("Accept");
            // A request counts as a page if it is a main-frame navigation or its Accept header
            // names text/html; only pages get offline.html and background revalidation.
            boolean isPage = req.isForMainFrame() || accept.contains("text/html");

            // shim и android-слой, остальные ассеты приложения
            if (site && path.startsWith("/__app/")) {
                // App files are served from appOverlay or assets/appfiles with no size, so there
                // is no Content-Length or range; a name containing ".." anywhere, even inside a
                // file name, gets 403.
                String name = Uri.decode(path.substring("/__app/".length()));
                if (name.contains("..")) return status(403, "Forbidden");
                try {
                    return serveStream(extOf(name), openAppFile(name), -1, null);
                } catch (IOException e) {
                    return status(404, "Not Found");
                }
            }
            // Google Fonts подменяются локальным fonts.css
            if ("fonts.googleapis.com".equals(host)) {
                // Every request to this font host gets the app's fonts.css, whatever path was
                // asked for.
                return serveStream("css", openAppFile("fonts.css"), -1, null);
            }

            // From here on, only GET requests to the site, bucket or CDN hosts are handled; all
            // others go to the WebView.
            if (!("GET".equalsIgnoreCase(req.getMethod())) || !(site || s3 || tilda)) return null;

            if (tilda) {
                String ext = extOf(path);
                // скрипты tilda не нужны — отдаём пустые
                if (ext.equals("js")) return bytes("text/javascript", new byte[0]);
                if (ext.equals("css")) {
                    // стили страниц лежат под ключом сайта; недостающее качаем с основного сайта
                    Matcher tc = TILDA_CSS.matcher(path);
                    if (tc.find()) {
                        // "/ws/project5/page.css" gives group 1 "page.css" and "/css/a.css" gives
                        // group 2 "css/a.css"; either name is stored under the site key prefix and
                        // fetched from HOME plus that name.
                        String file = tc.group(1) != null ? tc.group(1) : tc.group(2);
                        String key = "daldatix.online/" + file;
                        if (!hasLocal(key)) {
                            byte[] css = fetchSite(HOME + file, key);
                            // A missing file, or a body whose first 40 bytes start with a doctype
                            // (a page where CSS was expected), removes whatever fetchSite saved
                            // and serves empty CSS, so the wrong copy is not served later.
                            if (css == null || new String(css, 0, Math.min(40, css.length),
                                    StandardCharsets.UTF_8).trim().toLowerCase().startsWith("<!doctype")) {
                                overlayFile(key).delete();
                                gzFile(key).delete();
                                return bytes("text/css", new byte[0]);
                            }
                        }
                        return serveLocal(key, null);
                    }
                    return bytes("text/css", new byte[0]);
                }
                // Hosts starting with "stat." or "forms" go to the network unchanged.
                if (host.startsWith("stat.") || host.startsWith("forms")) return null;
                // Drops everything from "/-/" to the last slash: "/abc/-/resize/20x/photo.jpg"
                // becomes "/abc/photo.jpg", so all variants share one key under the static CDN
                // host.
                String flat = path.replaceAll("/-/.*/(?=[^/]+$)", "/");
                String key = keyFor("static.tildacdn.com", flat);
                if (key != null && hasLocal(key)) return serveLocal(key, null);
                // нет в библиотеке — докачать
                if (key != null && CACHEABLE.contains(extOf(flat))
                        && fetchToOverlay("https://static.tildacdn.com" + flat, key) != null) {
                    return serveLocal(key, null);
                }
                // Any other CDN file that isn't served gets the 1×1 pixel.
                return bytes("image/gif", PIXEL);
            }

            String key = keyFor(host, path);
            if (key == null) return status(403, "Forbidden");
            String ext = extOf(key);

            if (hasLocal(key)) {
                // Local pages are served at once; the site copy is refreshed in the background for
                // the next load.
                if (site && isPage && "html".equals(ext)) revalidate(netUrl(host, path, u.getEncodedQuery()), key);
                return serveLocal(key, range);
            }

            // аудио и видео не трогаем — пускай живёт сетью
            if (AUDIO.contains(ext) || "mp4".equals(ext)) return null;
            if (!CACHEABLE.contains(ext)) return null;

            String url = netUrl(host, path, u.getEncodedQuery());
            // Site hosts go through fetchSite, with its mirror fallback and back-off; bucket hosts
            // go through fetchToOverlay.
            byte[] data = site ? fetchSite(url, key) : fetchToOverlay(url, key);
            if (data != null) {
                // Only bodies with an html tag in their first 4000 bytes start an asset prefetch.
                if ("html".equals(ext) && new String(data, 0, Math.min(4000, data.length),
                        StandardCharsets.UTF_8).toLowerCase().contains("<html")) {
                    prefetchAssets(data);
                }
                // Serves from disk again, so a fresh download goes through the same path as a
                // local hit, including HTML injection and ranges.
                return serveLocal(key, range);
            }
            // A failed page gets offline.html and any other failed file a 404.
            if (isPage) return offlinePage(u.toString());
            return status(404, "Not Found");
        } catch (Exception e) {
            // Any unexpected exception is logged, and returning null lets the WebView load the
            // request itself.
            Log.w("daldatix-lib", "intercept " + req.getUrl() + " : " + e);
            return null;
        }
    }
}
