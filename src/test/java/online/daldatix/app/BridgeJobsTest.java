/*
 * Drives the bridge's offline-pack, offline-audio and app-file update actions against registered
 * remote files, polling progress because the work runs in the background. catalog publishes a
 * gzipped packs.json with two packs that share shared.css, plus the gzipped pages and an image
 * asset. packs re-lists until the catalogue date the test expects shows up. update publishes a
 * manifest with one file entry, triggers update/check and waits until the status is neither
 * checking nor downloading. awake reads the keep-screen-on window flag, which is expected to be
 * set while an install runs.
 */
package online.daldatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static online.daldatix.app.FetchTest.gzip;
import static online.daldatix.app.FetchTest.page;

import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import remote.RemoteHosts;

/** Jobs 8 to 10: offline packs, offline audio, app-file updates. */
public class BridgeJobsTest extends AppTestBase {
    private static final String PAGES = "https://s3.twcstorage.ru/bucket/app/pages/";

    private boolean awake() {
        return (act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private JSONObject packs(boolean refresh, String date) throws Exception {
        String req = "{\"refresh\":" + refresh + "}";
        // The refresh flag goes with every poll, and the loop ends only when the list reports the
        // given catalogue date, which proves the newly published packs.json was read.
        waitFor(() -> date.equals(call("packs/list", req).optString("date")), 5000);
        return api("packs/list", null);
    }

    private void catalog(String date, String hash, int extra) throws Exception {
        // Each file entry is [name, size, hash]; a.html's hash is the parameter the stale-page
        // test changes, and extra adds one-byte x pages to lengthen an install.
        JSONArray a = new JSONArray().put(new JSONArray().put("a.html").put(100).put(hash))
            .put(new JSONArray().put("shared.css").put(10).put("s1"));
        for (int i = 0; i < extra; i++) a.put(new JSONArray().put("x" + i + ".html").put(1).put("x"));
        JSONArray b = new JSONArray().put(new JSONArray().put("b.html").put(50).put("b1"))
            .put(new JSONArray().put("shared.css").put(10).put("s1"));
        // Pack a declares one page and one asset, img/p.png of 3 bytes; pack b has no assets.
        JSONObject cat = new JSONObject().put("date", date).put("packs", new JSONArray()
            .put(new JSONObject().put("id", "a").put("title", "Садхана").put("pages", 1).put("files", a)
                .put("assets", new JSONArray().put(new JSONArray().put("img/p.png").put(3))))
            .put(new JSONObject().put("id", "b").put("title", "Уроки").put("files", b)));
        RemoteHosts.put(PAGES + "packs.json", gzip(cat.toString()));
        for (String f : new String[]{"a.html", "b.html", "shared.css"})
            RemoteHosts.put(PAGES + f + ".gz", gzip(f.endsWith(".html") ? page(f + hash) : ".c{}"));
        for (int i = 0; i < extra; i++) RemoteHosts.put(PAGES + "x" + i + ".html.gz", gzip(page("x")));
        // The image asset is fetched from the storage host under img/, not from the pages mirror.
        RemoteHosts.put("https://storage.example/daldatix/img/p.png", new byte[]{1, 2, 3});
    }

    private void idle() throws Exception {
        // progress reports busy until the queue has run out.
        waitFor(() -> !call("packs/progress", null).optBoolean("busy"), 5000);
    }

    @Test
    public void packsListInstallProgressAndDeleteKeepingSharedFiles() throws Exception {
        start(null);
        catalog("2026-12-01", "h1", 0);
        JSONObject list = packs(false, "2026-12-01");
        assertEquals(2, list.getJSONArray("packs").length());
        assertEquals(0, list.getJSONArray("packs").getJSONObject(0).getInt("filesHave"));

        // With assets true the install fetches three files: a.html, shared.css and img/p.png.
        api("packs/install", new JSONObject().put("id", "a").put("assets", true));
        assertTrue(awake());
        idle();
        // The keep-screen-on flag is cleared once the install is no longer busy.
        assertFalse(awake());
        JSONObject p = api("packs/progress", null);
        assertEquals(3, p.getInt("done"));
        assertEquals(3, p.getInt("total"));
        JSONObject a = api("packs/list", null).getJSONArray("packs").getJSONObject(0);
        // filesHave counts a's two catalogue files; the image is counted separately in assetsHave.
        assertEquals(2, a.getInt("filesHave"));
        assertEquals(1, a.getInt("pagesHave"));
        assertEquals(1, a.getInt("assetsHave"));
        // Installed pages are kept gzipped under daldatix.online/, and the site request for /a is
        // answered from that copy.
        assertTrue(lib("daldatix.online/a.html.gz").isFile());
        assertTrue(body(get("https://site.example/a", true)).contains("a.htmlh1"));

        api("packs/install", new JSONObject().put("id", "b"));
        idle();
        // Deleting a removes its page and its asset, but shared.css stays because the installed
        // pack b also lists it.
        api("packs/delete", "{\"id\":\"a\"}");
        assertFalse(lib("daldatix.online/a.html.gz").exists());
        assertFalse(lib("s3/img/p.png").exists());
        assertTrue(lib("daldatix.online/shared.css.gz").isFile());
        assertTrue(lib("daldatix.online/b.html.gz").isFile());
        // An unknown id gets the same error text from both install and delete.
        assertEquals("нет такого раздела", api("packs/install", "{\"id\":\"zz\"}").getString("error"));
        assertEquals("нет такого раздела", api("packs/delete", "{\"id\":\"zz\"}").getString("error"));
    }

    @Test
    public void changedHashMakesAMirrorPageStaleAndStopTakesWaitingFilesOutOfTheTotals() throws Exception {
        start(null);
        catalog("d1", "h1", 0);
        packs(false, "d1");
        api("packs/install", "{\"id\":\"a\"}");
        idle();
        assertEquals(0, api("packs/list", null).getJSONArray("packs").getJSONObject(0).getInt("updates"));

        // The second catalogue changes a.html's hash and adds 40 extra pages, so installing a
        // again has 41 files to fetch; shared.css is unchanged and not counted.
        catalog("d2", "h2", 40);
        JSONObject a = packs(true, "d2").getJSONArray("packs").getJSONObject(0);
        // updates counts installed files whose catalogue hash no longer matches; here only a.html.
        assertEquals(1, a.getInt("updates"));
        JSONObject started = api("packs/install", "{\"id\":\"a\"}");
        assertEquals(41, started.getInt("total"));
        JSONObject stopped = api("packs/stop", null);
        // stop takes files still waiting out of the totals, so total drops below 41; once idle,
        // done equals total and bytes equals bytesTotal.
        assertTrue(stopped.getInt("total") < 41);
        idle();
        JSONObject p = api("packs/progress", null);
        assertEquals(p.getInt("total"), p.getInt("done"));
        assertEquals(p.getLong("bytesTotal"), p.getLong("bytes"));
        assertTrue(body(get("https://site.example/a", true)).contains("a.htmlh2"));
    }

    @Test
    public void audioSaveProgressStatusOfflineAndDelete() throws Exception {
        start(null);
        RemoteHosts.put("https://s3.twcstorage.ru/audio-bucket/a/1.mp3", "ID3-one".getBytes(StandardCharsets.UTF_8));
        RemoteHosts.put("https://s3.twcstorage.ru/audio-bucket/a/2.mp3", "ID3-two".getBytes(StandardCharsets.UTF_8));
        // Media-host URLs map onto the audio bucket by path; the third URL is on a foreign host
        // and is not added, so added is 2.
        JSONArray urls = new JSONArray().put("https://media.site.example/a/1.mp3")
            .put("https://media.site.example/a/2.mp3").put("https://evil.example/a/3.mp3");
        JSONObject req = new JSONObject().put("urls", urls);
        assertEquals(2, api("audio/save", req).getInt("added"));
        waitFor(() -> call("audio/progress", null).optInt("done") == 2, 5000);
        JSONArray items = api("audio/status", req).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("saved", items.getJSONObject(0).getString("state"));
        // 7 is the byte length of "ID3-two".
        assertEquals(7, items.getJSONObject(1).getLong("bytes"));

        Library.forceOffline = true;
        // With the network forced off, the media URL is answered from the saved copy.
        assertEquals("ID3-one", body(get("https://media.site.example/a/1.mp3", false)));
        assertEquals(2, api("audio/delete", req).getInt("removed"));
        assertEquals("none", api("audio/status", req).getJSONArray("items").getJSONObject(0).getString("state"));
    }

    private static String sha256(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte give the 64-character form used for the manifest's h
        // value.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            out.append(String.format("%02x", b));
        return out.toString();
    }

    private JSONObject update(String version, String name, String text, String hash) throws Exception {
        String base = "https://storage.example/daldatix/app/android/";
        // The manifest offers apk code 7, version 2.0, and one file entry {p: name, h: hash}; the
        // file itself is served gzipped under files/<version>/<name>.
        RemoteHosts.put(base + "manifest.json", new JSONObject()
            .put("apk", new JSONObject().put("code", 7).put("version", "2.0"))
            .put("files", new JSONObject().put("version", version).put("shell", 1)
                .put("list", new JSONArray().put(new JSONObject().put("p", name).put("h", hash))))
            .toString().getBytes(StandardCharsets.UTF_8));
        RemoteHosts.put(base + "files/" + version + "/" + name, gzip(text));
        // Waits for any check already running, such as the one at start, to end before asking for
        // a new one, then waits again until the status is neither checking nor downloading.
        waitFor(() -> !"checking".equals(call("update/info", null).optString("status")), 5000);
        api("update/check", null);
        waitFor(() -> !"checking".equals(call("update/info", null).optString("status"))
            && !"downloading".equals(call("update/info", null).optString("status")), 5000);
        return api("update/info", null);
    }

    @Test
    public void updateAppliesNewerFilesAndRefusesABadChecksumOrName() throws Exception {
        start(null);
        JSONObject info = update("1.0.1", "den.html", "<html><head></head>новая</html>", sha256("<html><head></head>новая</html>"));
        assertEquals("idle", info.getString("status"));
        assertEquals("1.0.1", info.getString("code"));
        assertEquals("2.0", info.getJSONObject("apk").getString("version"));
        assertTrue(body(get("https://site.example/__app/den.html", true)).contains("новая"));
        // splash.html still comes from the built-in files, so an update that replaces one file
        // leaves the other app files in place.
        assertTrue(body(get("https://site.example/__app/splash.html", true)).contains("Йогода"));

        // A hash that does not match the body ends in error with a checksum message, and both the
        // code 1.0.1 and the previous den.html are kept.
        info = update("1.0.2", "den.html", "подмена", sha256("другое"));
        assertEquals("error", info.getString("status"));
        assertTrue(info.getString("error").contains("контрольная сумма"));
        assertEquals("1.0.1", info.getString("code"));
        assertTrue(body(get("https://site.example/__app/den.html", true)).contains("новая"));

        // A name starting with a slash is refused as a bad file name, and the version stays at
        // 1.0.1.
        info = update("1.0.3", "/x.html", "x", sha256("x"));
        assertTrue(info.getString("error").contains("плохое имя файла"));
        assertEquals("1.0.1", info.getString("code"));
    }
}
