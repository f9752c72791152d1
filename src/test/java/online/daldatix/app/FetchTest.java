/*
 * Covers how the WebView client gets and caches content. Site pages come from the library if
 * saved, else from the site, else from the gzipped mirror, and saved pages are checked again in
 * the background. Bucket and media files are cached and answer byte ranges offline, while audio
 * and video are left to the network. Requests to the CDN hosts are redirected to other sources or
 * given stub bodies. gzip and page build remote bodies and are shared with BridgeJobsTest. drain
 * shuts down the library's private executor and waits for it, so the library's queued downloads
 * have run before the checks that follow.
 */
package online.daldatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import remote.RemoteHosts;

/** Jobs 4 to 6: site pages offline-first, bucket and media files, the tilda CDN. */
public class FetchTest extends AppTestBase {

    static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Try-with-resources closes the GZIP stream before the buffer is read; closing writes the
        // trailer, and reading earlier would give an incomplete archive.
        try (GZIPOutputStream gz = new GZIPOutputStream(buf)) { gz.write(s.getBytes(StandardCharsets.UTF_8)); }
        return buf.toByteArray();
    }

    static String page(String text) {
        // The long HTML comment makes every built page long, unlike the short
        // "<html>обрезок</html>" body the revalidation test expects to be refused.
        return "<html><head><title>t</title></head><body>" + text + "<!--" + "-".repeat(2100) + "--></body></html>";
    }

    /** Waits until the library's background downloads have run. */
    private void drain() throws Exception {
        // The pool field is private, so it is reached by reflection; shutdown and then
        // awaitTermination, for up to 10 seconds, let every queued download finish.
        Field pool = Library.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ExecutorService es = (ExecutorService) pool.get(App.library(act));
        es.shutdown();
        assertTrue(es.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void missingPageComesFromTheSiteIsSavedInjectedAndItsAssetsPrefetched() throws Exception {
        start(null);
        RemoteHosts.put("https://site.example/uroki", page("<img src=\"https://media.site.example/img/a.png\">"
            + "<script>var p=\"https:\\/\\/media.site.example\\/b.webp\"</script>").getBytes(StandardCharsets.UTF_8));
        // Media-host paths map onto the bucket: /img/a.png is fetched as bucket/img/a.png and
        // saved under s3/img/.
        RemoteHosts.put("https://s3.twcstorage.ru/bucket/img/a.png", new byte[]{1, 2, 3});
        RemoteHosts.put("https://s3.twcstorage.ru/bucket/b.webp", new byte[]{4, 5});
        // The trailing slash in /uroki/ still maps to uroki.html in the library.
        WebResourceResponse r = get("https://site.example/uroki/", true);
        assertEquals(200, r.getStatusCode());
        assertTrue(body(r).contains("<head><script>window.__ygT="));
        assertTrue(lib("daldatix.online/uroki.html").isFile());
        drain();
        assertTrue(lib("s3/img/a.png").isFile());
        assertTrue(lib("s3/b.webp").isFile());
    }

    @Test
    public void withTheSiteDownPagesComeFromTheMirrorAndAreRevalidatedLater() throws Exception {
        start(null);
        Library.forceSiteDown = true;
        // The mirror key keeps %20, while the saved file name below has a real space.
        RemoteHosts.put("https://s3.twcstorage.ru/bucket/app/pages/sadhana/a%20b.html.gz", gzip(page("зеркало")));
        assertTrue(body(get("https://site.example/sadhana/a%20b", true)).contains("зеркало"));
        assertTrue(lib("daldatix.online/sadhana/a b.html.gz").isFile());
        // A page from the mirror stays gzipped, and no plain .html copy is written.
        assertFalse(lib("daldatix.online/sadhana/a b.html").exists());
        assertTrue(body(get("https://site.example/sadhana/a%20b", true)).contains("зеркало"));

        Library.forceSiteDown = false;
        RemoteHosts.put("https://site.example/sadhana/a%20b", page("свежая").getBytes(StandardCharsets.UTF_8));
        // With the site back, the saved mirror copy still answers first; after drain the
        // background check has replaced the .gz with the fresh page, so the next request gets the
        // fresh text.
        assertTrue(body(get("https://site.example/sadhana/a%20b", true)).contains("зеркало"));
        drain();
        assertFalse(lib("daldatix.online/sadhana/a b.html.gz").exists());
        assertTrue(body(get("https://site.example/sadhana/a%20b", true)).contains("свежая"));
    }

    @Test
    public void siteNotFoundSkipsTheMirrorAndShortRevalidationIsRefused() throws Exception {
        start(null);
        RemoteHosts.put("https://s3.twcstorage.ru/bucket/app/pages/gone.html.gz", gzip(page("старая")));
        // Nothing is put for the site URL, so the page counts as not found: the mirror copy is not
        // used, the offline page is shown, and nothing is saved.
        assertTrue(body(get("https://site.example/gone", true)).contains("Нет соединения"));
        assertFalse(lib("daldatix.online/gone.html.gz").exists());

        lib("daldatix.online").mkdirs();
        java.nio.file.Files.write(lib("daldatix.online/keep.html.gz").toPath(), gzip(page("сохранённая")));
        // During revalidation the short reply from the site is refused, so the saved .gz stays and
        // no .html is written.
        RemoteHosts.put("https://site.example/keep", "<html>обрезок</html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(body(get("https://site.example/keep", true)).contains("сохранённая"));
        drain();
        assertTrue(lib("daldatix.online/keep.html.gz").isFile());
        assertFalse(lib("daldatix.online/keep.html").exists());
    }

    @Test
    public void bucketFilesAreCachedRangesAnsweredAndAudioLeftToTheNetwork() throws Exception {
        start(null);
        byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
        RemoteHosts.put("https://s3.twcstorage.ru/bucket/img/c.jpg", data);
        // The media-host image is fetched from the bucket and cached under s3/img/.
        WebResourceResponse r = get("https://media.site.example/img/c.jpg", false);
        assertEquals(200, r.getStatusCode());
        assertArrayEquals(data, Library.readAll(r.getData()));
        assertTrue(lib("s3/img/c.jpg").isFile());

        Library.forceOffline = true;
        // Offline, a Range request is answered from the cached file: bytes=2-5 of 10 bytes gives
        // 206, the body "2345" and Content-Range bytes 2-5/10.
        r = get("https://s3.twcstorage.ru/bucket/img/c.jpg", false, "Range", "bytes=2-5");
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 2-5/10", r.getResponseHeaders().get("Content-Range"));
        assertEquals("2345", body(r));
        // The lowercase header name also works; the suffix range bytes=-3 means the last three
        // bytes, 7-9.
        assertEquals("bytes 7-9/10", get("https://media.site.example/img/c.jpg", false, "range", "bytes=-3")
            .getResponseHeaders().get("Content-Range"));
        // Start 10 is past the last index 9, so the range cannot be satisfied and the answer is
        // 416.
        assertEquals(416, get("https://media.site.example/img/c.jpg", false, "Range", "bytes=10-").getStatusCode());

        // null means the client does not intercept, leaving audio and video to the WebView's own
        // loading.
        assertNull(get("https://media.site.example/audio/x.mp3", false));
        assertNull(get("https://media.site.example/video/x.mp4", false));
    }

    @Test
    public void tildaScriptsEmptyStylesFromTheSiteImagesFromStaticKeysElsePixel() throws Exception {
        start(null);
        // The CDN's scripts file is answered with an empty body.
        assertEquals("", body(get("https://static.tildacdn.com/js/tilda-scripts.min.js", false)));
        RemoteHosts.put("https://site.example/tilda-blocks-page1.min.css", ".t{color:red}".getBytes(StandardCharsets.UTF_8));
        // A blocks stylesheet on the CDN is fetched from the site root by file name, dropping the
        // ws/project123 folders.
        WebResourceResponse css = get("https://static.tildacdn.com/ws/project123/tilda-blocks-page1.min.css", false);
        assertEquals("text/css", css.getMimeType());
        assertEquals(".t{color:red}", body(css));
        RemoteHosts.put("https://site.example/css/x.css", "<!DOCTYPE html><html></html>".getBytes(StandardCharsets.UTF_8));
        // When the site returns an HTML document for a stylesheet, an empty body is served and
        // nothing is cached.
        assertEquals("", body(get("https://static.tildacdn.com/css/x.css", false)));
        assertFalse(lib("daldatix.online/css/x.css").exists());

        RemoteHosts.put("https://static.tildacdn.com/tild3130/photo.jpg", new byte[]{9, 9, 9});
        // The thumbnail host's resize segment is dropped, so the original is fetched from the
        // static host and cached under that host's folder.
        WebResourceResponse img = get("https://thb.tildacdn.com/tild3130/-/resize/20x/photo.jpg", false);
        assertArrayEquals(new byte[]{9, 9, 9}, Library.readAll(img.getData()));
        assertTrue(lib("static.tildacdn.com/tild3130/photo.jpg").isFile());
        // A path with the "empty" segment is answered with a GIF pixel.
        WebResourceResponse pixel = get("https://static.tildacdn.com/tild1/-/empty/none.png", false);
        assertEquals("image/gif", pixel.getMimeType());
        assertTrue(body(pixel).startsWith("GIF89a"));
    }
}
