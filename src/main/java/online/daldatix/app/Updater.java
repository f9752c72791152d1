/*
 * Checks a remote gzip manifest for newer app files and APK information. A files set with a newer
 * version is downloaded into a temporary directory, each file is checked against its SHA-256, and
 * the directory is renamed to a per-version folder marked with .ok. The version is then stored in
 * preferences and Library is pointed at that folder. At startup the constructor drops a stored
 * version that is not newer than the installed app or has no .ok marker. check() runs run() on a
 * background thread, and info() reports the state.
 */
package online.daldatix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class Updater {

    /**
     * Manifest file sets whose shell number differs from this are ignored; a missing number counts
     * as 1.
     */
    static final int SHELL = 1;

    /**
     * Static and volatile, so it can be reassigned at runtime. Every manifest and file URL is
     * built from it.
     */
    static volatile String BASE =
        "https://storage.example/daldatix/app/android/";

    private final Context ctx;
    private final Library lib;
    private final SharedPreferences prefs;
    private final String builtin;
    private final int builtinCode;
    /**
     * Volatile because the update thread writes these fields and info() reads them from other
     * threads.
     */
    private volatile boolean busy;
    private volatile String status = "idle";
    private volatile String error = "";

    Updater(Context ctx, Library lib) {
        this.ctx = ctx.getApplicationContext();
        this.lib = lib;
        prefs = this.ctx.getSharedPreferences("update", Context.MODE_PRIVATE);
        String v = "0";
        int code = 0;
        try {
            PackageInfo pi = this.ctx.getPackageManager()
                .getPackageInfo(this.ctx.getPackageName(), 0);
            v = pi.versionName;
            code = pi.versionCode;
        } catch (Exception ignore) {}
        builtin = v;
        builtinCode = code;
        String fv = prefs.getString("files", "");
        // A stored version not newer than the app is discarded, as is one whose folder lacks the
        // .ok marker written after a complete download. For example, a stored 2.5.1 with app
        // version 2.5.1 is removed.
        if (!fv.isEmpty() && (cmp(fv, builtin) <= 0
            || !new File(dir(fv), ".ok").isFile())) {
            prefs.edit().remove("files").apply();
            fv = "";
        }
        this.lib.setAppOverlay(fv.isEmpty() ? null : dir(fv));
    }

    private File root() { return new File(ctx.getFilesDir(), "appfiles-upd"); }

    private File dir(String v) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "2.5/1" maps to "2.5_1".
        return new File(root(), v.replaceAll("[^0-9A-Za-z._-]", "_"));
    }

    /** Сравнение версий вида 2.5.10 — компоненты по порядку, как числа. */
    static int cmp(String a, String b) {
        // Parts that are missing or not numeric count as 0. So "2.5" equals "2.5.0", "2.5-beta"
        // equals "2.5", and "2.10" is greater than "2.9".
        String[] pa = a.split("[.\\-]"), pb = b.split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = 0, y = 0;
            try { if (i < pa.length) x = Integer.parseInt(pa[i]); }
            catch (NumberFormatException ignore) {}
            try { if (i < pb.length) y = Integer.parseInt(pb[i]); }
            catch (NumberFormatException ignore) {}
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    String filesVersion() {
        String v = prefs.getString("files", "");
        return v.isEmpty() ? builtin : v;
    }

    /**
     * The stored APK entry is reported only when its version code or version name is newer than
     * the installed app.
     */
    JSONObject info() throws Exception {
        JSONObject j = new JSONObject()
            .put("platform", "android")
            .put("shell", builtin).put("builtin", builtin)
            .put("code", filesVersion())
            .put("status", status).put("error", error)
            .put("checked", prefs.getLong("checked", 0));
        String apk = prefs.getString("apk", "");
        if (!apk.isEmpty()) {
            JSONObject a = new JSONObject(apk);
            if (a.optInt("code") > builtinCode
                    || cmp(a.optString("version", "0"), builtin) > 0)
                j.put("apk", a);
        }
        return j;
    }

    void check(boolean force) {
        // Without force, a check runs at most once per 14,400,000 ms. "checked" is set only after
        // a manifest downloads, so failed checks retry on the next call.
        if (busy || Library.forceOffline) return;
        if (!force && System.currentTimeMillis()
                - prefs.getLong("checked", 0) < 4 * 3600 * 1000) return;
        busy = true;
        status = "checking";
        error = "";
        new Thread(() -> {
            try { run(); status = "idle"; }
            catch (Exception e) {
                status = "error";
                error = String.valueOf(e.getMessage());
                Log.w("daldatix-lib", "обновление: " + e);
            } finally { busy = false; }
        }, "daldatix-update").start();
    }

    private void run() throws Exception {
        byte[] gz = Library.download(
            BASE + "manifest.json?t=" + System.currentTimeMillis() / 60000);
        JSONObject m = new JSONObject(
            new String(Library.gunzip(gz), StandardCharsets.UTF_8));
        // APK information is stored or removed before the files section is examined, so it updates
        // even when no file update follows.
        SharedPreferences.Editor ed = prefs.edit()
            .putLong("checked", System.currentTimeMillis());
        JSONObject apk = m.optJSONObject("apk");
        if (apk != null) ed.putString("apk", apk.toString());
        else ed.remove("apk");
        ed.apply();

        JSONObject files = m.optJSONObject("files");
        if (files == null) return;
        String version = files.optString("version", "");
        if (version.isEmpty()) return;
        if (files.optInt("shell", 1) != SHELL) return;
        if (cmp(version, filesVersion()) <= 0) return;
        JSONArray list = files.optJSONArray("list");
        if (list == null || list.length() == 0) return;

        status = "downloading";
        File tmp = new File(root(), ".tmp");
        File d = dir(version);
        // The temporary folder is cleared and recreated so that leftovers from an aborted download
        // are not mixed in.
        wipe(tmp);
        tmp.mkdirs();
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            String p = f.getString("p");
            // Rejecting these paths keeps every written file inside the temporary folder.
            if (p.contains("..") || p.startsWith("/") || p.contains("\\"))
                throw new Exception("плохое имя файла: " + p);
            byte[] body = Library.gunzip(
                Library.download(BASE + "files/" + version + "/" + p));
            // The hash is computed over the decompressed body and compared as hex, ignoring case.
            if (!sha256(body).equalsIgnoreCase(f.optString("h")))
                throw new Exception("не сошлась контрольная сумма: " + p);
            File out = new File(tmp, p);
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream o = new FileOutputStream(out)) {
                o.write(body);
            }
        }
        // The marker is written only after every file has been verified; the constructor requires
        // it.
        new File(tmp, ".ok").createNewFile();
        wipe(d);
        if (!tmp.renameTo(d))
            throw new Exception("не удалось сохранить обновление");
        String old = prefs.getString("files", "");
        prefs.edit().putString("files", version).apply();
        lib.setAppOverlay(d);
        // The previous version's folder is removed only after the switch to the new one.
        if (!old.isEmpty() && !old.equals(version)) wipe(dir(old));
        Log.i("daldatix-lib", "обновление: файлы " + version);
    }

    /**
     * Deletes depth-first; failed deletions are ignored.
     */
    private static void wipe(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) wipe(k);
        f.delete();
    }

    /**
     * Returns 64 lowercase hex characters.
     */
    private static String sha256(byte[] b) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder s = new StringBuilder();
        for (byte x : d) s.append(String.format("%02x", x));
        return s.toString();
    }
}
