package online.daldatix.app;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS→native API for the embedded web UI.
 *
 * One generic JS interface (DaldatixNative) exposes api(token, action, json) rather than many
 * individual methods: every call is checked against the library token, returns JSON, and never
 * crashes the WebView — errors come back as {"error":"..."}.
 */
final class Bridge {
    private final MainActivity act;

    Bridge(MainActivity act) { this.act = act; }

    /**
     * WebView calls this on its own background thread, not the UI thread. keepAwake and
     * askNotifications post to the UI thread for that reason.
     */
    @JavascriptInterface
    public String api(String token, String action, String body) {
        try {
            Library lib = App.library(act);
            // The token is checked before any object is touched. A null or mismatched token gets
            // "forbidden".
            if (token == null || !token.equals(lib.token)) return "{\"error\":\"forbidden\"}";
            JSONObject req;
            // A missing, empty or malformed body becomes an empty request, so the opt* getters
            // below return their defaults.
            try { req = new JSONObject(body == null || body.isEmpty() ? "{}" : body); }
            catch (Exception e) { req = new JSONObject(); }
            // urls is never null for the audio actions; an absent list acts as an empty one.
            JSONArray urls = req.optJSONArray("urls");
            if (urls == null) urls = new JSONArray();
            Assistant assistant = App.assistant(act);
            Downloader downloader = App.downloader(act);
            // A null action throws in the switch, and the catch below turns that into an error
            // reply.
            switch (action) {
                // offline packs
                case "packs/list": return App.packs(act).list(req.optBoolean("refresh")).toString();
                case "packs/install": {
                    // The screen stays on from install until a progress poll reports busy as
                    // false.
                    act.keepAwake(true);
                    return App.packs(act).install(req.optString("id"), req.optBoolean("assets")).toString();
                }
                case "packs/progress": {
                    JSONObject progress = App.packs(act).progress();
                    act.keepAwake(progress.optBoolean("busy"));
                    return progress.toString();
                }
                case "packs/stop": return App.packs(act).stop().toString();
                case "packs/delete": return App.packs(act).delete(req.optString("id")).toString();
                // offline audio
                case "audio/save": return downloader.save(urls).toString();
                case "audio/stop": return downloader.stop().toString();
                case "audio/progress": return downloader.progress().toString();
                case "audio/delete": return downloader.delete(urls).toString();
                case "audio/status": return downloader.status(urls).toString();
                case "update/info": return App.updater(act).info().toString();
                case "update/check":
                    App.updater(act).check(true);
                    return App.updater(act).info().toString();
                // assistant
                case "assistant/get": return assistant.info().toString();
                case "assistant/set": {
                    JSONObject saved = assistant.set(req.optJSONObject("settings"));
                    // Permission is requested only when the saved settings turn some notification
                    // on.
                    if (assistant.anyNotifications()) act.askNotifications();
                    return new JSONObject().put("settings", saved).toString();
                }
                case "assistant/test": {
                    act.askNotifications();
                    return new JSONObject().put("ok",
                        assistant.notify("Йогода", "Так будут выглядеть напоминания о практике.", "/__app/den.html")).toString();
                }
                default: return "{\"error\":\"unknown\"}";
            }
        } catch (Exception ex) {
            // Double quotes become apostrophes, and quote() escapes the rest, so the hand-built
            // JSON still parses. A null message comes out as "null".
            String msg = String.valueOf(ex.getMessage()).replace("\"", "'");
            return "{\"error\":" + JSONObject.quote(msg) + "}";
        }
    }
}
