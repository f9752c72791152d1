/*
 * Keeps a catalog of downloadable packs and mirrors their pages and assets to local storage. The
 * catalog is held in memory and on disk, and a background thread refreshes it. list() compares
 * each pack's catalog entries with the local files and reports counts and sizes. install() queues
 * download tasks, pump() hands them to at most four worker threads, and work() retries failures
 * and records page hashes. The hash index is saved to disk after changes, at most once every five
 * seconds unless a save is forced. All shared counters, the queue and the index are guarded by
 * this object's monitor.
 */
package online.daldatix.app;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Packs {

    /**
     * Upper bound on worker threads alive at once; pump() compares it with running.
     */
    private static final int THREADS = 4;

    private final Library lib;
    private final File catFile, idxFile;
    private JSONObject catalog;
    /**
     * Milliseconds of the last successful load, taken from the file's modification time when read
     * from disk. It drives the one-hour refresh.
     */
    private long catalogAt;
    /**
     * True while a catalog fetch thread is in flight, so no second fetch starts.
     */
    private boolean loading;
    private String catalogError;
    /**
     * Maps a page's rel path to the catalog hash recorded when that page was downloaded. stale()
     * reads it and saveIndex() persists it.
     */
    private JSONObject hashes;
    private final ArrayDeque<Task> queue = new ArrayDeque<>();
    private int running;
    /**
     * Counters for the current batch. install() resets them only when idle, so a pack added during
     * a running batch extends the totals.
     */
    private int total, done, failed;
    private long bytesTotal, bytesDone;
    private String title = "";
    /**
     * Marks index changes not yet written. Together with lastIdxSave it throttles unforced saves.
     */
    private boolean idxDirty;
    private long lastIdxSave;

    /**
     * One queued download. page is true for text pages, which carry a hash to record, and false
     * for assets. tries counts failed attempts.
     */
    private static final class Task {
        final String url, key, rel, hash;
        final boolean page;
        final long bytes;
        int tries;
        Task(String url, String key, String rel, String hash,
             boolean page, long bytes) {
            this.url = url;
            this.key = key;
            this.rel = rel;
            this.hash = hash;
            this.page = page;
            this.bytes = bytes;
        }
    }

    /**
     * A missing or unparsable index file leaves an empty index, so no page is treated as stale.
     */
    Packs(Library lib, File dir) {
        this.lib = lib;
        catFile = new File(dir, "packs.json");
        idxFile = new File(dir, "packs-index.json");
        try {
            hashes = new JSONObject(
                new String(Library.readAll(new FileInputStream(idxFile)),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            hashes = new JSONObject();
        }
    }

    /**
     * Returns the cached catalog at once, which may be null or old. A refresh runs asynchronously,
     * so callers see new data only on a later call. The first call loads the disk copy.
     */
    private synchronized JSONObject catalog(boolean force) {
        long now = System.currentTimeMillis();
        if (catalog == null && catFile.isFile()) {
            try {
                catalog = new JSONObject(new String(
                    Library.readAll(new FileInputStream(catFile)),
                    StandardCharsets.UTF_8));
                catalogAt = catFile.lastModified();
            } catch (Exception ignore) {}
        }
        // Refreshes when nothing is loaded, when forced, or when the data is older than 3,600,000
        // ms, but never while a fetch is already running.
        if ((catalog == null || force || now - catalogAt > 60 * 60 * 1000)
                && !loading) {
            loading = true;
            new Thread(() -> {
                try {
                    // The t parameter changes once a minute, so fetches made in different minutes
                    // use distinct URLs.
                    byte[] gz = Library.download(Library.mirror
                        + "packs.json?t=" + System.currentTimeMillis() / 60000);
                    byte[] body = Library.gunzip(gz);
                    JSONObject j = new JSONObject(
                        new String(body, StandardCharsets.UTF_8));
                    // A body without a packs array is rejected before the disk copy is
                    // overwritten, so the previous catalog survives a bad response.
                    if (j.optJSONArray("packs") == null)
                        throw new IOException("нет списка");
                    try (FileOutputStream out = new FileOutputStream(catFile)) {
                        out.write(body);
                    }
                    synchronized (Packs.this) {
                        catalog = j;
                        catalogAt = System.currentTimeMillis();
                        catalogError = null;
                    }
                } catch (Exception e) {
                    synchronized (Packs.this) {
                        catalogError = String.valueOf(e.getMessage());
                        // retry in five minutes instead of an hour
                        catalogAt = System.currentTimeMillis() - 55 * 60 * 1000;
                    }
                } finally {
                    // Cleared in finally so that success or failure both allow the next refresh.
                    synchronized (Packs.this) { loading = false; }
                }
            }, "daldatix-packs").start();
        }
        return catalog;
    }

    /**
     * Linear search of the cached catalog. Returns null when the catalog is not loaded yet or the
     * id is absent.
     */
    private JSONObject pack(String id) {
        JSONObject j = catalog(false);
        JSONArray packs = j == null ? null : j.optJSONArray("packs");
        for (int i = 0; packs != null && i < packs.length(); i++) {
            if (id.equals(packs.optJSONObject(i).optString("id")))
                return packs.optJSONObject(i);
        }
        return null;
    }

    private static String assetUrl(String key) {
        StringBuilder u = new StringBuilder("https://storage.example/daldatix");
        // Each path segment is encoded on its own, so slashes stay separators. For example, "a
        // b/c" becomes ".../a%20b/c".
        for (String part : key.split("/")) u.append('/').append(Uri.encode(part));
        return u.toString();
    }

    /**
     * A page counts as outdated only when it has a gz copy and no overlay file, and the index
     * holds a non-empty hash that differs from the catalog's. Pages with no recorded hash are
     * never stale.
     */
    private synchronized boolean stale(String key, String rel, String hash) {
        if (lib.overlayFile(key).isFile() || !lib.gzFile(key).isFile())
            return false;
        String local = hashes.optString(rel, "");
        return !local.isEmpty() && !local.equals(hash);
    }

    /**
     * When the catalog is still null, this returns an empty packs array and, unless a fetch is
     * running, an error message.
     */
    JSONObject list(boolean refresh) throws Exception {
        JSONObject j = catalog(refresh);
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONArray packs = j == null ? null : j.optJSONArray("packs");
        for (int i = 0; packs != null && i < packs.length(); i++) {
            JSONObject pk = packs.getJSONObject(i);
            JSONArray files = pk.optJSONArray("files");
            JSONArray assets = pk.optJSONArray("assets");
            int have = 0, pagesHave = 0, updates = 0, assetsHave = 0;
            long bytes = 0, left = 0, aBytes = 0, aLeft = 0;
            for (int k = 0; files != null && k < files.length(); k++) {
                JSONArray f = files.getJSONArray(k);
                String rel = f.getString(0);
                // Pages live under the "daldatix.online/" key prefix and assets under "s3/"; install
                // and delete use the same prefixes.
                String key = "daldatix.online/" + rel;
                long sz = f.optLong(1);
                bytes += sz;
                // Missing sizes count as 0. For files of 100 and 200 bytes with only the first one
                // local, textBytes is 300 and textLeft is 200.
                if (lib.hasLocal(key)) {
                    have++;
                    if (rel.endsWith(".html")) pagesHave++;
                    if (stale(key, rel, f.optString(2))) updates++;
                } else left += sz;
            }
            for (int k = 0; assets != null && k < assets.length(); k++) {
                JSONArray a = assets.getJSONArray(k);
                long sz = a.optLong(1);
                aBytes += sz;
                if (lib.hasLocal("s3/" + a.getString(0))) assetsHave++;
                else aLeft += sz;
            }
            arr.put(new JSONObject()
                .put("id", pk.optString("id"))
                .put("title", pk.optString("title"))
                .put("sub", pk.optString("sub"))
                .put("icon", pk.optString("icon"))
                .put("pages", pk.optInt("pages"))
                .put("pagesHave", pagesHave)
                .put("files", files == null ? 0 : files.length())
                .put("filesHave", have)
                .put("textBytes", bytes)
                .put("textLeft", left)
                .put("assets", assets == null ? 0 : assets.length())
                .put("assetsHave", assetsHave)
                .put("assetBytes", aBytes)
                .put("assetLeft", aLeft)
                .put("updates", updates));
        }
        out.put("packs", arr).put("date", j == null ? "" : j.optString("date"))
            .put("progress", progress());
        // loading and catalogError are read under the lock because the fetch thread writes them.
        synchronized (this) {
            out.put("loading", loading);
            if (j == null && !loading)
                out.put("error", catalogError == null ? "нет списка"
                    : catalogError);
        }
        return out;
    }

    synchronized JSONObject progress() throws Exception {
        return new JSONObject()
            .put("busy", running > 0 || !queue.isEmpty())
            .put("done", done).put("total", total).put("failed", failed)
            .put("bytes", bytesDone).put("bytesTotal", bytesTotal)
            .put("title", title);
    }

    synchronized boolean busy() {
        return running > 0 || !queue.isEmpty();
    }

    /**
     * Queues pages that are missing or stale and, when withAssets is set, assets that are missing.
     * It returns the progress snapshot straight away, while the downloads run on worker threads.
     */
    JSONObject install(String id, boolean withAssets) throws Exception {
        JSONObject pk = pack(id);
        if (pk == null)
            return new JSONObject().put("error", "нет такого раздела");
        JSONArray files = pk.optJSONArray("files");
        JSONArray assets = pk.optJSONArray("assets");
        synchronized (this) {
            if (!busy()) {
                total = 0; failed = 0; done = 0; bytesTotal = 0; bytesDone = 0;
            }
            // Holds the keys of tasks still waiting, so calling install twice does not queue the
            // same file twice.
            Set<String> queued = new HashSet<>();
            for (Task t : queue) queued.add(t.key);
            // The progress title always shows the most recently installed pack.
            title = pk.optString("title");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONArray f = files.getJSONArray(i);
                String rel = f.getString(0);
                String key = "daldatix.online/" + rel;
                String hash = f.optString(2);
                if (queued.contains(key)) continue;
                // A page that is already local is queued again only when stale() reports a changed
                // hash.
                if (lib.hasLocal(key) && !stale(key, rel, hash)) continue;
                queue.add(new Task(Library.mirrorUrl(key), key, rel, hash,
                    true, f.optLong(1)));
                total++;
                bytesTotal += f.optLong(1);
            }
            for (int i = 0; withAssets && assets != null && i < assets.length();
                    i++) {
                JSONArray a = assets.getJSONArray(i);
                String rel = a.getString(0);
                String key = "s3/" + rel;
                if (queued.contains(key) || lib.hasLocal(key)) continue;
                queue.add(new Task(assetUrl(rel), key, rel, null, false,
                    a.optLong(1)));
                total++;
                bytesTotal += a.optLong(1);
            }
            pump();
        }
        return progress();
    }

    /**
     * Removes only waiting tasks and subtracts their counts and bytes. Tasks already on worker
     * threads keep running and still update done or failed.
     */
    synchronized JSONObject stop() throws Exception {
        total -= queue.size();
        for (Task t : queue) bytesTotal -= t.bytes;
        queue.clear();
        return progress();
    }

    /**
     * Removes this pack's files except those listed by any other pack, compared by rel path, so
     * shared files survive. It returns the refreshed list.
     */
    JSONObject delete(String id) throws Exception {
        JSONObject pk = pack(id);
        if (pk == null)
            return new JSONObject().put("error", "нет такого раздела");
        stop();
        // pack() found the entry, so the cached catalog is non-null here; the field is never set
        // back to null.
        JSONArray all = catalog(false).optJSONArray("packs");
        Set<String> otherFiles = new HashSet<>();
        Set<String> otherAssets = new HashSet<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (id.equals(o.optString("id"))) continue;
            JSONArray fs = o.optJSONArray("files");
            JSONArray as = o.optJSONArray("assets");
            for (int k = 0; fs != null && k < fs.length(); k++)
                otherFiles.add(fs.getJSONArray(k).getString(0));
            for (int k = 0; as != null && k < as.length(); k++)
                otherAssets.add(as.getJSONArray(k).getString(0));
        }
        JSONArray files = pk.optJSONArray("files");
        JSONArray assets = pk.optJSONArray("assets");
        synchronized (this) {
            for (int i = 0; files != null && i < files.length(); i++) {
                String rel = files.getJSONArray(i).getString(0);
                String key = "daldatix.online/" + rel;
                if (otherFiles.contains(rel)) continue;
                // Both the overlay and the gz copies go, and the hash is dropped, so the page no
                // longer counts as local or stale. Assets have only an overlay file.
                lib.overlayFile(key).delete();
                lib.gzFile(key).delete();
                hashes.remove(rel);
            }
            for (int i = 0; assets != null && i < assets.length(); i++) {
                String rel = assets.getJSONArray(i).getString(0);
                if (otherAssets.contains(rel)) continue;
                lib.overlayFile("s3/" + rel).delete();
            }
            saveIndex(true);
        }
        return list(false);
    }

    /**
     * Every caller holds the monitor. The data is written to a .part file and then renamed over
     * the index. If the rename fails, the old file is deleted and the rename is tried again.
     */
    private void saveIndex(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && (!idxDirty || now - lastIdxSave < 5000)) return;
        try {
            File tmp = new File(idxFile.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(hashes.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(idxFile)) {
                idxFile.delete();
                tmp.renameTo(idxFile);
            }
            idxDirty = false;
            // An IOException leaves idxDirty set, so a later call tries the write again.
            lastIdxSave = now;
        } catch (IOException ignore) {}
    }

    /**
     * Runs after queueing and after each finished task, so the pool refills until four workers are
     * busy or the queue is empty.
     */
    private synchronized void pump() {
        while (running < THREADS && !queue.isEmpty()) {
            Task t = queue.poll();
            running++;
            new Thread(() -> work(t), "daldatix-pack").start();
        }
    }

    /**
     * Network and file work run outside the lock. Afterwards the result is booked under the lock,
     * and the task either counts as done, goes back on the queue, or counts as failed.
     */
    private void work(Task t) {
        boolean ok = false;
        try {
            if (t.page) {
                byte[] body = Library.download(t.url);
                lib.saveMirror(t.key, body);
                // A gzip body also removes any overlay file for the key. stale() compares hashes
                // only when no overlay exists.
                if (Library.isGzip(body)) lib.overlayFile(t.key).delete();
                synchronized (this) {
                    try { hashes.put(t.rel, t.hash); idxDirty = true; }
                    catch (Exception ignore) {}
                }
                ok = true;
            } else if (lib.hasLocal(t.key)) {
                ok = true;
            } else {
                byte[] body = Library.download(t.url);
                // An empty asset body is treated as a failure, so the task is retried.
                if (body.length == 0) throw new IOException("пусто");
                lib.save(t.key, body);
                ok = true;
            }
        } catch (Library.HttpError e) {
            // Setting tries to 9 makes the ++tries < 3 test fail, so a 404 or 403 fails at once
            // without a retry.
            if (e.code == 404 || e.code == 403) t.tries = 9;
        } catch (Exception ignore) {}
        synchronized (this) {
            running--;
            if (ok) {
                done++;
                bytesDone += t.bytes;
            } else if (++t.tries < 3 && !Library.forceOffline) {
                queue.add(t);
                try { wait(600L * t.tries); }
                catch (InterruptedException ignore) {}
            } else {
                // A final failure is removed from the totals so that done can still reach total.
                // For example, with 10 queued and 1 failed, total becomes 9 and finishes at 9
                // done.
                failed++;
                total--;
                bytesTotal -= t.bytes;
            }
            if (queue.isEmpty() && running == 0)
                Log.i("daldatix-lib",
                    "загрузки: готово " + done + ", не удалось " + failed);
            // The save is forced once the batch has drained; otherwise it is throttled.
            saveIndex(queue.isEmpty() && running == 0);
            pump();
        }
    }
}
