/*
 * Checks three static helpers against fixed expectations: Library.keyFor maps a host and request
 * path to a storage key or null, Library.mirrorUrl turns a key into a gzipped page URL on the
 * mirror bucket, and Updater.cmp orders version strings.
 */
package online.daldatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the fetching jobs rest on: library keys, mirror URLs, version order. */
public class RulesTest extends AppTestBase {

    @Test
    public void keysDecodeKeepPlusAndRefuseEscapes() {
        // The site root maps to index.html, and an uppercase WWW prefix plus a trailing slash
        // still give about.html.
        assertEquals("daldatix.online/index.html", Library.keyFor("site.example", "/"));
        assertEquals("daldatix.online/about.html", Library.keyFor("WWW.site.example", "/about/"));
        assertEquals("daldatix.online/img/x.png", Library.keyFor("site.example", "/img/x.png"));
        // Escapes decode but a plus stays literal, so a+b%20c keeps its plus and gains a space.
        assertEquals("daldatix.online/a+b c.html", Library.keyFor("site.example", "/a+b%20c"));
        assertEquals("s3/img/x.png", Library.keyFor("s3.twcstorage.ru", "/bucket/img/x.png"));
        assertEquals("s3/img/x.png", Library.keyFor("media.site.example", "/img/x.png"));
        // The audio bucket is not folded into s3/, so its host and bucket stay in the key.
        assertEquals("s3.twcstorage.ru/audio-bucket/x.mp3", Library.keyFor("s3.twcstorage.ru", "/audio-bucket/x.mp3"));
        // Dot-dot segments give null, even when spelled as escapes.
        assertNull(Library.keyFor("site.example", "/a/../b"));
        assertNull(Library.keyFor("media.site.example", "/a/%2e%2e/b.png"));
        // Colon, star and question mark become underscores instead of making the key null.
        assertEquals("s3/a_b__/c_.png", Library.keyFor("media.site.example", "/a:b*../c?.png"));
    }

    @Test
    public void mirrorUrlsEncodeEachSegment() {
        // Each segment is encoded on its own, so space becomes %20 and plus %2B while slashes
        // remain.
        assertEquals("https://s3.twcstorage.ru/bucket/app/pages/a%20b/c%2Bd.html.gz",
            Library.mirrorUrl("daldatix.online/a b/c+d.html"));
        assertEquals(Library.mirrorUrl(Library.keyFor("site.example", "/uroki/")),
            "https://s3.twcstorage.ru/bucket/app/pages/uroki.html.gz");
    }

    @Test
    public void versionsCompareByNumericParts() {
        // Missing parts count as zero and parts compare numerically, so 10 beats 9; a dash suffix
        // sorts later, and a non-numeric part equals 0.
        assertEquals(0, Updater.cmp("2.5", "2.5.0"));
        assertTrue(Updater.cmp("2.5.10", "2.5.9") > 0);
        assertTrue(Updater.cmp("1.0", "1.0-1") < 0);
        assertEquals(0, Updater.cmp("1.x", "1.0"));
    }
}
