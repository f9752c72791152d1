/*
 * Keeps practice-notification settings in SharedPreferences, computes upcoming holidays and the
 * quote of the day from bundled JSON, and posts them as system notifications. Stored settings are
 * always read through settings(), which lays them over built-in defaults; set() cleans input,
 * saves it and calls schedule(). schedule() arms one alarm at the nearest moment today or
 * tomorrow. fireDue() checks what has come due, posts it, and records keys for the current day in
 * the "fired" preference so each item is posted at most once per day.
 */
package online.daldatix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Помощник практики: напоминания, праздники и мысль дня в системных уведомлениях. */
final class Assistant {
    /**
     * One channel id serves both channel creation and the API 26+ builder, so the two must stay
     * the same.
     */
    static final String CHANNEL = "practice";
    private static final String PREFS = "assistant";
    /**
     * A static counter shared by all instances. It is added to the clock in notify() to build ids.
     */
    private static int seq;
    /**
     * Genitive month names indexed by Calendar.MONTH, which counts from 0. They are used in the
     * quote notification title.
     */
    private static final String[] MON = {"января","февраля","марта","апреля","мая","июня","июля","августа","сентября","октября","ноября","декабря"};

    private final Context ctx; private final Library lib;
    Assistant(Context c, Library l) { ctx = c.getApplicationContext(); lib = l; }
    private SharedPreferences prefs() { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Every default reminder starts with on=false, so nothing fires until the user enables one.
     */
    private static JSONObject reminder(String id, String t, String tx, String tm, int[] days, String u) throws JSONException {
        JSONArray d = new JSONArray(); for (int i : days) d.put(i);
        return new JSONObject().put("id", id).put("title", t).put("text", tx).put("time", tm).put("days", d).put("on", false).put("url", u);
    }
    /**
     * Builds a new object on each call, so settings() can change it without touching a shared
     * copy.
     */
    private static JSONObject defaults() throws JSONException {
        int[] all = {0,1,2,3,4,5,6};
        JSONArray rs = new JSONArray();
        rs.put(reminder("utro", "Утренняя медитация", "Время побыть в тишине с Богом и Гуру.", "06:30", all, "/sadhana/tajmer-meditacii-po-etapam"));
        rs.put(reminder("energ", "Энергизирующие упражнения", "15 минут, чтобы наполнить тело энергией.", "07:00", all, "/sadhana/tajmer-energizacii"));
        // Days count from Sunday as 0, so 1..5 means Monday to Friday.
        rs.put(reminder("urok", "Урок Йогоды", "Несколько страниц Урока — шаг на пути.", "13:00", new int[]{1,2,3,4,5}, "/uroki"));
        rs.put(reminder("vecher", "Вечерняя медитация", "Завершите день в покое и благодарности.", "21:00", all, "/sadhana/tajmer-meditacii-po-etapam"));
        return new JSONObject().put("reminders", rs)
            .put("holidays", new JSONObject().put("on", true).put("time", "09:00").put("eve", true))
            .put("quote", new JSONObject().put("notify", false).put("time", "08:00").put("launch", true))
            .put("background", true).put("autostart", true);
    }
    /**
     * A stored reminders array replaces the defaults whole, while holidays and quote are merged
     * key by key. So stored {"quote":{"notify":true}} yields notify=true, time "08:00",
     * launch=true. background and autostart always come from the defaults. A parse error falls
     * back to plain defaults.
     */
    JSONObject settings() {
        try { JSONObject d = defaults(); String raw = prefs().getString("settings", null);
            if (raw != null) { JSONObject st = new JSONObject(raw);
                if (st.optJSONArray("reminders") != null) d.put("reminders", st.getJSONArray("reminders"));
                for (String k : new String[]{"holidays", "quote"}) { JSONObject s = st.optJSONObject(k);
                    if (s != null) { JSONObject cur = d.getJSONObject(k); JSONArray n = s.names();
                        if (n != null) for (int i = 0; i < n.length(); i++) cur.put(n.getString(i), s.get(n.getString(i))); } } }
            return d; } catch (JSONException e) { try { return defaults(); } catch (JSONException ig) { return new JSONObject(); } }
    }
    /**
     * Accepts only two-digit 24-hour times: "23:59" passes, while "7:05" and "24:00" fail.
     */
    private static boolean isTime(String s) { return s != null && s.matches("([01]\\d|2[0-3]):[0-5]\\d"); }
    /**
     * Starts from the current merged settings and replaces only the sections present in sIn. The
     * result is saved, the alarm is re-armed and the saved object is returned.
     */
    JSONObject set(JSONObject sIn) throws JSONException {
        JSONObject s = settings();
        if (sIn != null) {
            JSONArray rin = sIn.optJSONArray("reminders");
            // Reads at most 24 reminders and skips entries that are not objects. In days, only
            // integers 0..6 are kept, and duplicates stay.
            if (rin != null) { JSONArray out = new JSONArray(); for (int i = 0; i < Math.min(rin.length(), 24); i++) {
                JSONObject x = rin.optJSONObject(i); if (x == null) continue;
                String u = x.optString("url", "/"); JSONArray days = new JSONArray(); JSONArray da = x.optJSONArray("days");
                if (da != null) for (int j = 0; j < da.length(); j++) { int v = da.optInt(j, -1); if (v >= 0 && v <= 6) days.put(v); }
                String ttl = x.optString("title", "").trim();
                // A missing id becomes "r" plus the current millis plus the index, so reminders
                // added in one call get different ids. A blank title becomes "Напоминание", and an
                // invalid time becomes 08:00.
                JSONObject ne = new JSONObject().put("id", cut(x.optString("id", "r" + System.currentTimeMillis() + i), 40))
                    .put("title", ttl.isEmpty() ? "Напоминание" : cut(ttl, 80)).put("text", cut(x.optString("text", ""), 160))
                    .put("time", isTime(x.optString("time")) ? x.optString("time") : "08:00").put("days", days).put("on", x.optBoolean("on", false));
                out.put(ne.put("url", (!u.startsWith("/") || u.startsWith("//")) ? "/" : cut(u, 200))); }
                s.put("reminders", out); }
            JSONObject h = sIn.optJSONObject("holidays");
            // Unlike the merge in settings(), a flag missing here becomes false, because
            // optBoolean defaults to false.
            if (h != null) s.put("holidays", new JSONObject().put("on", h.optBoolean("on")).put("time", isTime(h.optString("time")) ? h.optString("time") : "09:00").put("eve", h.optBoolean("eve")));
            JSONObject q = sIn.optJSONObject("quote");
            if (q != null) s.put("quote", new JSONObject().put("notify", q.optBoolean("notify")).put("time", isTime(q.optString("time")) ? q.optString("time") : "08:00").put("launch", q.optBoolean("launch")));
        }
        // apply() updates the in-memory preferences at once, so the settings() call inside
        // schedule() already sees the new values.
        prefs().edit().putString("settings", s.toString()).apply();
        schedule();
        return s;
    }
    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    /**
     * True when any reminder is on, holiday notices are on or the quote notification is on.
     */
    boolean anyNotifications() {
        JSONObject s = settings(); JSONArray rs = s.optJSONArray("reminders");
        if (rs != null) for (int i = 0; i < rs.length(); i++) { JSONObject r = rs.optJSONObject(i); if (r != null && r.optBoolean("on")) return true; }
        JSONObject h = s.optJSONObject("holidays"); JSONObject q = s.optJSONObject("quote");
        return (h != null && h.optBoolean("on")) || (q != null && q.optBoolean("notify"));
    }

    /* ===== Календарь — чистая математика ===== */
    static String dayKey(Calendar c) { return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)); }
    /**
     * Gregorian Easter computus. month comes out as 3 or 4 and is shifted to Calendar's 0-based
     * month.
     */
    private static Calendar westernEaster(int y) {
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4; int L = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * L) / 451; int month = (h + L - 7 * m + 114) / 31, day = ((h + L - 7 * m + 114) % 31) + 1;
        return new GregorianCalendar(y, month - 1, day);
    }
    /**
     * Computes Easter in the Julian calendar, then adds a fixed 13 days to get a Gregorian date.
     */
    private static Calendar orthodoxEaster(int y) {
        int a = y % 4, b = y % 7, c = y % 19, d = (19 * c + 15) % 30, e = (2 * a + 4 * b - d + 34) % 7;
        int month = (d + e + 114) / 31, day = ((d + e + 114) % 31) + 1;
        Calendar cal = new GregorianCalendar(y, month - 1, day); cal.add(Calendar.DAY_OF_MONTH, 13); return cal;
    }
    /**
     * Copies k, u and ph from the source object. For Easter, that source is the "easter" block or
     * an empty object.
     */
    private static JSONObject ev(String date, String t, String x, JSONObject h) throws JSONException {
        return new JSONObject().put("date", date).put("t", t).put("x", x).put("k", h.optString("k")).put("u", h.optString("u")).put("ph", h.optString("ph"));
    }
    /**
     * Fixed entries need a 1-based "m" and a "d", and getInt throws if either is missing. Lunar
     * entries carry a full date in "s" and are kept only when it starts with the requested year.
     */
    private List<JSONObject> holidaysOfYear(JSONObject data, int year) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray fixed = data.optJSONArray("fixed");
        if (fixed != null) for (int i = 0; i < fixed.length(); i++) { JSONObject h = fixed.getJSONObject(i); out.add(ev(dayKey(new GregorianCalendar(year, h.getInt("m") - 1, h.getInt("d"))), h.optString("t"), h.optString("x"), h)); }
        JSONArray lunar = data.optJSONArray("lunar");
        if (lunar != null) for (int i = 0; i < lunar.length(); i++) { JSONObject h = lunar.getJSONObject(i); if (h.optString("s").startsWith(year + "-")) out.add(ev(h.getString("s"), h.optString("t"), h.optString("x"), h)); }
        JSONObject ea = data.optJSONObject("easter"); if (ea == null) ea = new JSONObject();
        String west = dayKey(westernEaster(year)), ortho = dayKey(orthodoxEaster(year));
        // When both Easters fall on the same day, one combined entry replaces the two separate
        // ones.
        if (west.equals(ortho)) out.add(ev(west, "Пасха (Воскресение Христово)", "В этом году западная и православная Пасха совпадают.", ea));
        else {
            out.add(ev(west, "Пасха (западная)", "Воскресение Христово по григорианскому календарю.", ea));
            out.add(ev(ortho, "Пасха (православная)", "Воскресение Христово по юлианскому календарю.", ea));
        }
        return out;
    }
    /**
     * Gathers this year and next so the list runs past year end. A read or parse failure leaves
     * whatever was added before it, possibly nothing. Entries dated today are included. The result
     * is sorted by date key and cut to limit.
     */
    List<JSONObject> upcoming(Calendar from, int limit) {
        List<JSONObject> p = new ArrayList<>();
        try { JSONObject data = new JSONObject(lib.readAppText("holidays.json")); int y = from.get(Calendar.YEAR);
            p.addAll(holidaysOfYear(data, y)); p.addAll(holidaysOfYear(data, y + 1)); } catch (Exception ignored) {}
        String today = dayKey(from); List<JSONObject> fut = new ArrayList<>();
        for (JSONObject e : p) if (e.optString("date").compareTo(today) >= 0) fut.add(e);
        Collections.sort(fut, (a, b) -> a.optString("date").compareTo(b.optString("date")));
        return fut.size() > limit ? fut.subList(0, limit) : fut;
    }
    /**
     * Picks the first file by half-year (January–June first, otherwise the second), then tries
     * both files as fallbacks. In each row, element 0 is the MM-DD key, 1 is the text and 2 is an
     * index into authors. The first match wins, and null means no file has the day.
     */
    JSONObject quoteFor(Calendar date) {
        String md = String.format(Locale.US, "%02d-%02d", date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
        String primary = date.get(Calendar.MONTH) < 6 ? "s3/data/dnevnik-1.json" : "s3/data/dnevnik-2.json";
        String[] files = {primary, "s3/data/dnevnik-1.json", "s3/data/dnevnik-2.json"};
        for (String f : files) { try {
            JSONObject data = new JSONObject(lib.readText(f)); JSONArray j = data.optJSONArray("rows"); JSONArray auth = data.optJSONArray("authors");
            if (j == null) continue;
            for (int k = 0; k < j.length(); k++) { JSONArray row = j.getJSONArray(k); if (md.equals(row.optString(0)))
                return new JSONObject().put("text", row.optString(1)).put("author", auth == null ? "" : auth.optString(row.optInt(2))).put("source", row.optString(3))
                    .put("practice", row.optString(4)).put("practiceUrl", row.optString(5)).put("holiday", row.optString(6)).put("theme", row.optString(7))
                    .put("lessonN", row.opt(8)).put("lessonTitle", row.optString(9)).put("lessonUrl", row.optString(10)).put("photo", row.optString(11)); } } catch (Exception ignored) {} }
        return null;
    }
    /**
     * A snapshot for the app UI: settings, today's key, up to 8 holidays, and the quote or JSON
     * null.
     */
    JSONObject info() throws JSONException {
        Calendar now = Calendar.getInstance(); JSONArray hs = new JSONArray();
        for (JSONObject h : upcoming(now, 8)) hs.put(h); Object q = quoteFor(now);
        return new JSONObject().put("settings", settings()).put("today", dayKey(now)).put("quote", q == null ? JSONObject.NULL : q).put("holidays", hs).put("platform", "android").put("packaged", true).put("tray", true);
    }

    /* ===== Уведомления (системный трей) ===== */
    void ensureChannel() {
        // Channels exist only from API 26. An existing channel is left unchanged, so its name and
        // importance are set only once.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(ctx.getString(R.string.channel_desc));
                nm.createNotificationChannel(ch);
            }
        }
    }
    /** true — если уведомление реально показано (учитывает разрешение). */
    @SuppressWarnings("deprecation")
    boolean notify(String title, String body, String url) {
        try {
            ensureChannel();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // Returns false without posting when notifications are disabled. fireDue() records its
            // key before calling, so that item is not retried the same day.
            if (!nm.areNotificationsEnabled()) return false;   // нет разрешения
            // These flags reuse an existing MainActivity at the top of a new or existing task and
            // pass it the "url" extra.
            Intent in = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (url != null) in.putExtra("url", url);
            // The 27-bit mask keeps the id non-negative, and it wraps about every 37 hours (2^27
            // ms ≈ 134,218 s). The id is also the PendingIntent request code, so each notification
            // keeps its own "url" extra instead of FLAG_UPDATE_CURRENT overwriting an earlier one.
            // The running count keeps two notifications posted in the same millisecond apart.
            int id = (int) ((System.currentTimeMillis() + seq++) & 0x7FFFFFF);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Before API 26, the builder has no channel argument.
            Notification.Builder nb = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            nb.setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(body)
              .setStyle(new Notification.BigTextStyle().bigText(body)).setAutoCancel(true).setContentIntent(pi)
              .setColor(0xFFC9A961).setShowWhen(true);
            // The notification id equals the PendingIntent request code, so both are unique
            // together.
            nm.notify(id, nb.build());
            return true;
        } catch (Exception e) { return false; }
    }

    /* ===== Срабатывание ===== */
    private static long at(Calendar base, String hhmm, int dayShift) {
        // Works on a clone, so the caller's Calendar is unchanged. hhmm must be HH:MM, or parseInt
        // or the index throws. For example, base 22:10 with "06:30" and shift 1 gives the next day
        // at 06:30:00.000.
        String[] t = hhmm.split(":"); Calendar d = (Calendar) base.clone();
        d.add(Calendar.DAY_OF_MONTH, dayShift);
        d.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0])); d.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }

    /** Все моменты срабатывания на сегодня и завтра (исходя из настроек). */
    private List<Long> moments(Calendar now) {
        // Builds every candidate firing moment for today (d=0) and tomorrow (d=1).
        List<Long> out = new ArrayList<>();
        JSONObject s = settings();
        JSONArray rs = s.optJSONArray("reminders");
        for (int d = 0; d <= 1; d++) {
            if (rs != null) for (int i = 0; i < rs.length(); i++) {
                JSONObject r = rs.optJSONObject(i);
                // The days list is not checked here, so an alarm may fire on a day the reminder
                // skips; fireDue() filters by weekday.
                if (r != null && r.optBoolean("on") && isTime(r.optString("time")))
                    out.add(at(now, r.optString("time"), d));
            }
            JSONObject h = s.optJSONObject("holidays");
            if (h != null && h.optBoolean("on")) {
                // The holiday time is added every day, not only on holidays, because fireDue()
                // decides whether there is anything to post.
                out.add(at(now, isTime(h.optString("time")) ? h.optString("time") : "09:00", d));
                if (h.optBoolean("eve")) out.add(at(now, "19:00", d));
            }
            JSONObject q = s.optJSONObject("quote");
            if (q != null && q.optBoolean("notify"))
                out.add(at(now, isTime(q.optString("time")) ? q.optString("time") : "08:00", d));
        }
        return out;
    }

    /** Одноразовый будильник на БЛИЖАЙШИЙ момент срабатывания (сегодня
       или завтра); прежний будильник при этом отменяется. */
    void schedule() {
        // Re-arms a single alarm for the nearest moment returned by moments(); moments after it
        // need another schedule() call.
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent base = new Intent(ctx, AlarmReceiver.class);
            // A fixed request code 1 with the same intent matches the earlier PendingIntent, so
            // cancel() removes the previous alarm.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, base,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            Calendar now = Calendar.getInstance();
            long ref = now.getTimeInMillis();
            long next = Long.MAX_VALUE;
            // Moments within 5 s of now are skipped. At 06:29:57, a 06:30:00 moment is only 3 s
            // ahead, so the next one is taken.
            for (long fire : moments(now)) { if (fire > ref + 5000 && fire < next) next = fire; }
            // Returns after the cancel, so no alarm remains armed.
            if (next == Long.MAX_VALUE) return;   // ни сегодня, ни завтра срабатывать нечему
            // setAndAllowWhileIdle lets the RTC_WAKEUP alarm go off in Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        } catch (Exception ignored) {}
    }

    /** Наступил ли сегодня момент hhmm и прошло ли с него не больше minTol минут. */
    private static boolean due(Calendar now, String hhmm, int minTol) {
        // delta is in whole minutes, truncated. With 09:00 and minTol 45, 09:45:59 is due (delta
        // 45) but 09:46:00 is not. Times before the scheduled moment fail the first test.
        long scheduled = at(now, hhmm, 0);
        long delta = (now.getTimeInMillis() - scheduled) / 60000;
        return now.getTimeInMillis() >= scheduled && delta <= minTol;
    }

    /** Проверка «что уже наступило, но ещё не сработало сегодня».
       Идемпотентность — через поле ids в prefs «fired». */
    void fireDue() {
        // Any exception ends the run before the final save, so keys added earlier in that run are
        // not stored.
        try {
            Calendar now = Calendar.getInstance(); String today = dayKey(now);
            SharedPreferences sp = prefs(); JSONObject fired = new JSONObject(sp.getString("fired", "{}"));
            // A new day discards old keys, so keys block repeats only within one calendar day.
            if (!today.equals(fired.optString("day"))) fired = new JSONObject().put("day", today).put("ids", new JSONObject());
            JSONObject ids = fired.getJSONObject("ids");
            // DAY_OF_WEEK gives Sunday as 1, so subtracting 1 matches the reminders' convention of
            // Sunday as 0.
            JSONObject s = settings(); int dow = now.get(Calendar.DAY_OF_WEEK) - 1;
            JSONArray rs = s.optJSONArray("reminders");
            if (rs != null) for (int i = 0; i < rs.length(); i++) {
                JSONObject r = rs.optJSONObject(i); if (r == null || !r.optBoolean("on") || !isTime(r.optString("time"))) continue;
                JSONArray dn = r.optJSONArray("days"); boolean ok = false; if (dn != null) for (int j = 0; j < dn.length(); j++) if (dn.optInt(j, -1) == dow) ok = true;
                // The time is part of the key, so a reminder whose time changes can fire again the
                // same day.
                String key = "r:" + r.optString("id") + ":" + r.optString("time");   // день уже в day-check
                if (ok && due(now, r.optString("time"), 45) && !ids.has(key)) { ids.put(key, 1); notify(r.optString("title"), r.optString("text"), r.optString("url")); }
            }
            JSONObject h = s.optJSONObject("holidays");
            if (h != null && h.optBoolean("on")) {
                Calendar tmrw = (Calendar) now.clone(); tmrw.add(Calendar.DAY_OF_MONTH, 1); String tmrwKey = dayKey(tmrw);
                // Holiday notices may come up to 960 minutes (16 h) after the set time. The eve
                // notice at 19:00 allows 240 minutes, until 23:00. Keys use the title, so each
                // title notifies once per day.
                for (JSONObject e : upcoming(now, 12)) {
                    // Without a "u", the link opens the calendar anchor on the root page.
                    String u = e.optString("u").isEmpty() ? "/#yh-calendar" : e.optString("u");
                    if (today.equals(e.optString("date")) && due(now, isTime(h.optString("time")) ? h.optString("time") : "09:00", 960) && !ids.has("h:" + e.optString("t"))) { ids.put("h:" + e.optString("t"), 1); notify("Сегодня: " + e.optString("t"), e.optString("x") + " День долгой медитации.", u); }
                    if (h.optBoolean("eve") && tmrwKey.equals(e.optString("date")) && due(now, "19:00", 240) && !ids.has("he:" + e.optString("t"))) { ids.put("he:" + e.optString("t"), 1); notify("Завтра: " + e.optString("t"), e.optString("x"), u); }
                }
            }
            JSONObject q = s.optJSONObject("quote");
            if (q != null && q.optBoolean("notify") && due(now, isTime(q.optString("time")) ? q.optString("time") : "08:00", 45) && !ids.has("q")) {
                // The key is set only when a quote is found, so a missing quote is looked up again
                // on later runs within the 45-minute window.
                JSONObject qod = quoteFor(now); if (qod != null) { ids.put("q", 1); notify("Мысль дня · " + now.get(Calendar.DAY_OF_MONTH) + " " + MON[now.get(Calendar.MONTH)], "«" + qod.optString("text") + "» — " + qod.optString("author"), "/__app/den.html"); }
            }
            // Saves the set even when nothing fired, which also stores the reset after a day
            // change.
            sp.edit().putString("fired", fired.toString()).apply();
        } catch (Exception ignored) {}
    }
}
