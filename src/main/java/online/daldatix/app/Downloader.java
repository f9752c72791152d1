/*
 * Queues allowed audio URLs and downloads at most two at a time, each on its own thread, into the
 * file Library.overlayFile gives for the URL's key. save() fills the queue and pump() moves queued
 * URLs into the active map and starts a worker for each. When a worker ends it removes itself,
 * counts a success or records a failure, and pumps again, so the queue drains without further
 * calls from JS. queue, active, failed and done are only read or changed under the Downloader's
 * monitor; Job progress fields are volatile so status() and progress() can read them while a
 * worker writes.
 */
package online.daldatix.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Offline audio saving. Downloads playable audio URLs to the library overlay so they can be read
 *  back offline; JS drives it via save/stop/delete/status/progress. */
final class Downloader {

    /** Exact audio URL set downloads may run for (media host or its storage mirror).
     *  Keeps the JS bridge from being turned into a generic downloader. */
    private static final Pattern AUDIO_URL = Pattern.compile(
        "^https://(media\\.site\\.example/|s3\\.twcstorage\\.ru/audio-bucket/)[^?#]+\\.(mp3|m4a|ogg|wav)$",
        Pattern.CASE_INSENSITIVE);

    /**
     * True only for https URLs under one of the two allowed prefixes whose path has no query or
     * fragment and ends in mp3, m4a, ogg or wav, in any letter case; null is rejected.
     */
    static boolean valid(String u) { return u != null && AUDIO_URL.matcher(u).matches(); }

    /**
     * Downloads always go through the mirror: a media host URL is rewritten to the same path under
     * the mirror prefix, and a mirror URL passes through unchanged.
     */
    private static String net(String u) {
        return u.replace("https://media.site.example/", "https://s3.twcstorage.ru/audio-bucket/");
    }

    /**
     * got and total are written by the worker and read on other threads, hence volatile; cancel is
     * set by stop() or delete() and polled by the worker; tries is only touched by the worker
     * thread.
     */
    private static final class Job {
        final String url;
        volatile long got, total; volatile boolean cancel; int tries;
        Job(String u) { url = u; }
    }

    private final Library lib;
    /**
     * URLs waiting to start, in FIFO order; save() skips URLs already active and pump() removes a
     * URL before making it active, so none is in both.
     */
    private final List<String> queue = new ArrayList<>();
    private final Map<String, Job> active = new LinkedHashMap<>();
    /**
     * URLs whose job gave up after its tries without being cancelled; save() removes a URL from
     * here when it queues it again.
     */
    private final List<String> failed = new ArrayList<>();
    /**
     * Successful downloads since this instance was built; nothing shown resets it.
     */
    private int done;

    Downloader(Library lib) { this.lib = lib; }

    /** queue these URLs and start up to 2 downloads; returns {added, queued}. */
    synchronized JSONObject save(JSONArray urls) throws JSONException {
        int added = 0;
        for (int i = 0; i < urls.length(); i++) {
            String u = urls.optString(i);
            // Invalid URLs, URLs already queued or in flight and files already local are skipped;
            // saving [a, a] adds a once, because the second copy finds a in queue.
            if (!valid(u) || queue.contains(u) || active.containsKey(u) || lib.hasLocal(Library.keyForUrl(u))) continue;
            failed.remove(u);
            queue.add(u); added++;
        }
        pump();
        return new JSONObject().put("added", added).put("queued", queue.size());
    }

    synchronized JSONObject stop() throws JSONException {
        // Only waiting URLs are dropped; active jobs are flagged and stop at their next read or at
        // the rename check, and their worker then records neither done nor failed.
        queue.clear();
        for (Job j : active.values()) j.cancel = true;
        return new JSONObject().put("ok", true);
    }

    synchronized JSONObject delete(JSONArray urls) throws JSONException {
        int removed = 0;
        for (int i = 0; i < urls.length(); i++) {
            String u = urls.optString(i);
            if (!valid(u)) continue;
            queue.remove(u);
            Job j = active.get(u);
            if (j != null) j.cancel = true;   // cancel in-flight download
            // The file is deleted even while a cancelled job is still running: the job checks
            // cancel under this same lock before renaming, so it cannot put the file back after
            // this delete returns.
            if (lib.overlayFile(Library.keyForUrl(u)).delete()) removed++;
        }
        return new JSONObject().put("removed", removed);
    }

    /** {items:[{u,saved,bytes,state,got,total}]} — state: saved|loading|queued|failed|none */
    synchronized JSONObject status(JSONArray urls) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            String u = urls.optString(i);
            if (!valid(u)) continue;
            String key = Library.keyForUrl(u);
            boolean saved = lib.hasLocal(key);
            Job j = active.get(u);
            String state;
            // Order of precedence: a local file wins over a running job, then in flight, queued,
            // failed and none.
            if (saved) state = "saved";
            else if (j != null) state = "loading";
            else if (queue.contains(u)) state = "queued";
            else if (failed.contains(u)) state = "failed";
            else state = "none";
            items.put(new JSONObject()
                .put("u", u).put("saved", saved)
                .put("bytes", saved ? Math.max(0, lib.localSize(key)) : 0)
                .put("state", state)
                .put("got", j == null ? 0 : j.got)
                .put("total", j == null ? 0 : j.total));
        }
        return new JSONObject().put("items", items);
    }

    /** {queued, active:[{u,got,total}], done, failed:[...], paused, offline} */
    synchronized JSONObject progress() throws JSONException {
        JSONArray act = new JSONArray();
        for (Job j : active.values())
            act.put(new JSONObject().put("u", j.url).put("got", j.got).put("total", j.total));
        JSONArray fail = new JSONArray();
        for (String f : failed) fail.put(f);
        // paused and offline are always false here.
        return new JSONObject().put("queued", queue.size()).put("active", act)
            .put("done", done).put("failed", fail).put("paused", false).put("offline", false);
    }

    private void pump() {
        // Runs only under the monitor, from save() and from a finishing worker, and keeps at most
        // two jobs active.
        while (active.size() < 2 && !queue.isEmpty()) {
            Job j = new Job(queue.remove(0));
            active.put(j.url, j);
            run(j);
        }
    }

    private void run(final Job j) {
        new Thread(() -> {
            boolean ok = false;
            // Up to three attempts; each restarts from zero. After every failure that was not a
            // cancel, the worker waits 2.5 s times the try count: 2.5 s, then 5 s, then 7.5 s.
            while (!ok && !j.cancel && j.tries < 3) {
                j.tries++;
                j.got = 0;
                File out = lib.overlayFile(Library.keyForUrl(j.url));
                // Bytes go to a .part sibling first, so an unfinished download never sits at the
                // final overlay path.
                File part = new File(out.getPath() + ".part");
                HttpURLConnection c = null;
                try {
                    if (out.getParentFile() != null) out.getParentFile().mkdirs();
                    c = Library.open(net(j.url));
                    int code = c.getResponseCode();
                    if (code != 200) throw new IOException("HTTP " + code);
                    // This is -1 when the server sends no length, and the short-body check below
                    // is then skipped.
                    j.total = c.getContentLengthLong();
                    try (InputStream in = c.getInputStream(); FileOutputStream fo = new FileOutputStream(part)) {
                        byte[] buf = new byte[65536]; int n;
                        while ((n = in.read(buf)) > 0) {
                            if (j.cancel) throw new IOException("cancel");
                            fo.write(buf, 0, n); j.got += n;
                        }
                    }
                    // Example: total 1000 with got 800 throws "short", so the .part file is
                    // dropped and the download is tried again.
                    if (j.total > 0 && j.got < j.total) throw new IOException("short");
                    // If the rename fails, for example because out already exists, the old file is
                    // deleted and the rename tried once more. Under the lock, so a delete or stop
                    // that came after the last read still cancels the job.
                    synchronized (this) {
                        if (j.cancel) throw new IOException("cancel");
                        if (!part.renameTo(out)) { out.delete(); part.renameTo(out); }
                    }
                    ok = true;
                } catch (Exception e) {
                    // Any failure removes the partial file; a cancelled job leaves the loop at
                    // once without waiting.
                    part.delete();
                    if (j.cancel) break;
                    try { Thread.sleep(2500L * j.tries); } catch (InterruptedException ignored) {}
                } finally {
                    if (c != null) c.disconnect();
                }
            }
            // Frees the slot, counts a success or records a failure unless the job was cancelled,
            // then starts the next queued URL.
            synchronized (this) {
                active.remove(j.url);
                if (ok) done++; else if (!j.cancel) failed.add(j.url);
                pump();
            }
        }, "yg-audio").start();
    }
}
