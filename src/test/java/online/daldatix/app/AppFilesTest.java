/*
 * Checks how the WebView client installed by MainActivity answers requests under /__app/. The
 * splash page comes back as HTML with the library token injected at the start of its head and a
 * link to android.js. An unknown name gives 404, and an encoded parent-folder step gives 403. A
 * fonts stylesheet gets a body that starts with a CSS comment. With the library forced offline, a
 * missing page is replaced by the offline page, which carries the encoded original URL, while a
 * missing image still gets 404.
 */
package online.daldatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;

/** Job 7: app files under /__app/ and the offline page. */
public class AppFilesTest extends AppTestBase {

    @Test
    public void appFilesAreServedWithTheTokenAndRefusedOutsideTheirFolder() throws Exception {
        start(null);
        WebResourceResponse splash = get("https://site.example/__app/splash.html?next=1", true);
        assertEquals(200, splash.getStatusCode());
        assertEquals("text/html", splash.getMimeType());
        String html = body(splash);
        assertTrue(html.contains("<head><script>window.__ygT=\"" + App.library(act).token + "\""));
        assertTrue(html.contains("https://site.example/__app/android.js"));
        assertEquals(404, get("https://site.example/__app/nope.js", false).getStatusCode());
        assertEquals(403, get("https://site.example/__app/..%2Fsecret", false).getStatusCode());
        assertTrue(body(get("https://fonts.googleapis.com/css2?family=X", false)).startsWith("/*"));
    }

    @Test
    public void pageThatCannotBeHadGetsTheOfflinePage() throws Exception {
        start(null);
        Library.forceOffline = true;
        String url = "https://site.example/sadhana/missing";
        WebResourceResponse r = get(url, true);
        assertEquals(200, r.getStatusCode());
        String html = body(r);
        assertTrue(html.contains("Нет соединения"));
        assertTrue(html.contains(Uri.encode(url)));
        assertEquals(404, get("https://site.example/img/missing.png", false).getStatusCode());
    }
}
