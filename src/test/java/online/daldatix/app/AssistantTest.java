package online.daldatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 11 and 12: the practice assistant and its reminders. */
public class AssistantTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private NotificationManager nm() { return ctx.getSystemService(NotificationManager.class); }

    private AlarmManager am() { return ctx.getSystemService(AlarmManager.class); }

    private void cancelAlarm() {
        // cancel only removes the app's alarm if the request code and intent match the scheduled
        // ones; the assertion confirms nothing is left scheduled.
        am().cancel(PendingIntent.getBroadcast(ctx, 1, new Intent(ctx, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        assertEquals(null, shadowOf(am()).peekNextScheduledAlarm());
    }

    /** The library's diary file with a row for today. */
    private void quoteOfToday(String name) throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based, so the fifth of March gives "03-05"; Locale.US keeps the
        // digits ASCII.
        String md = String.format(Locale.US, "%02d-%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        File f = lib("s3/data/" + name);
        f.getParentFile().mkdirs();
        // A row is [month-day, text, author index]; index 1 selects the second author, which
        // getListsHolidaysAndTheQuoteOfToday expects as the quote's author.
        Files.writeString(f.toPath(), new JSONObject()
            .put("authors", new JSONArray().put("Гуру").put("Учитель"))
            .put("rows", new JSONArray().put(new JSONArray().put(md).put("Тишина — алтарь духа.").put(1))).toString());
    }

    private static String now() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void getListsHolidaysAndTheQuoteOfToday() throws Exception {
        start(null);
        JSONObject info = api("assistant/get", null);
        assertTrue(info.isNull("quote"));
        JSONArray hs = info.getJSONArray("holidays");
        assertTrue(hs.length() > 0);
        boolean easter = false;
        // |= keeps the flag true once any holiday title starts with the Easter prefix; the number
        // of holidays is not fixed, so only its presence is checked.
        for (int i = 0; i < hs.length(); i++) easter |= hs.getJSONObject(i).getString("t").startsWith("Пасха");
        assertTrue(easter);

        // Calendar.MONTH below 6 means January to June, when the test writes dnevnik-2.json;
        // otherwise it writes dnevnik-1.json and expects the assistant to read the file for the
        // current half of the year.
        quoteOfToday(Calendar.getInstance().get(Calendar.MONTH) < 6 ? "dnevnik-2.json" : "dnevnik-1.json");
        JSONObject q = api("assistant/get", "{}").getJSONObject("quote");
        assertEquals("Тишина — алтарь духа.", q.getString("text"));
        assertEquals("Учитель", q.getString("author"));
    }

    @Test
    public void setKeepsCheckedValuesReplacesBadOnesAndRearms() throws Exception {
        start(null);
        JSONArray rs = new JSONArray();
        // Reminder a has a blank title, an hour out of range, day numbers outside 0 to 6 and a
        // foreign URL; the assertions below expect a default title, 08:00, days [0,3] and the URL
        // "/".
        rs.put(new JSONObject().put("id", "a").put("title", "  ").put("time", "25:00")
            .put("days", new JSONArray().put(0).put(7).put(-1).put(3)).put("on", true).put("url", "https://evil.example/"));
        rs.put(new JSONObject().put("id", "b").put("title", "Йога").put("time", "10:15")
            .put("days", new JSONArray().put(1)).put("url", "/sadhana"));
        // Thirty more entries bring the list to 32, and 24 come back, so entries past the 24th are
        // dropped; their "//x" URLs are replaced by "/".
        for (int i = 0; i < 30; i++) rs.put(new JSONObject().put("url", "//x"));
        JSONObject in = new JSONObject().put("reminders", rs)
            .put("holidays", new JSONObject().put("on", false).put("time", "7:00"))
            .put("quote", new JSONObject().put("notify", false));
        // Cancelling first means the alarm checked at the end can only come from assistant/set
        // re-arming it.
        cancelAlarm();
        JSONArray out = api("assistant/set", new JSONObject().put("settings", in))
            .getJSONObject("settings").getJSONArray("reminders");
        assertEquals(24, out.length());
        JSONObject a = out.getJSONObject(0), b = out.getJSONObject(1);
        assertEquals("Напоминание", a.getString("title"));
        assertEquals("08:00", a.getString("time"));
        assertEquals("[0,3]", a.getJSONArray("days").toString());
        assertEquals("/", a.getString("url"));
        assertEquals("Йога", b.getString("title"));
        assertEquals("10:15", b.getString("time"));
        assertEquals("/sadhana", b.getString("url"));
        assertEquals("/", out.getJSONObject(2).getString("url"));
        JSONObject saved = api("assistant/get", null).getJSONObject("settings");
        assertEquals("09:00", saved.getJSONObject("holidays").getString("time"));
        assertEquals(24, saved.getJSONArray("reminders").length());

        // the one reminder on is at 08:00: the alarm is re-armed for it
        Calendar at = Calendar.getInstance();
        // triggerAtTime is read in the device's time zone; 8 and 0 match reminder a, the only
        // reminder with on set to true.
        at.setTimeInMillis(shadowOf(am()).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Saving settings that include an active reminder makes the activity ask for
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void testNotificationOpensThoughtOfTheDayAndBadCallsAreRefused() throws Exception {
        start(null);
        assertTrue(api("assistant/test", null).getBoolean("ok"));
        // assistant/test posts one notification whose content intent carries the den.html app page
        // in its "url" extra.
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("/__app/den.html", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        assertEquals(Assistant.CHANNEL, n.getChannelId());

        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("DaldatixNative");
        // A wrong or null token gets forbidden; the right token with an unknown action gets
        // unknown; a null action still returns an error JSON rather than throwing.
        assertEquals("{\"error\":\"forbidden\"}", bridge.api("bad", "assistant/get", null));
        assertEquals("{\"error\":\"forbidden\"}", bridge.api(null, "assistant/get", null));
        assertEquals("{\"error\":\"unknown\"}", bridge.api(token(), "assistant/nope", "{}"));
        assertTrue(new JSONObject(bridge.api(token(), null, "{}")).has("error"));
    }

    private void alarm() throws Exception {
        // Cancel, then broadcast: the wait can only end once the receiver has re-armed the next
        // alarm, which is taken as the sign that it has handled the broadcast.
        cancelAlarm();
        ctx.sendBroadcast(new Intent(ctx, AlarmReceiver.class));
        waitFor(() -> shadowOf(am()).peekNextScheduledAlarm() != null, 5000);
    }

    @Test
    public void dueReminderAndQuoteFireOnceADayThroughTheAlarm() throws Exception {
        start(null);
        quoteOfToday("dnevnik-1.json");
        quoteOfToday("dnevnik-2.json");
        // The reminder and quote time are both set to the current minute with all seven days
        // selected, so both are due when the alarm runs.
        String now = now();
        JSONObject s = new JSONObject()
            .put("reminders", new JSONArray().put(new JSONObject().put("id", "m").put("title", "Медитация")
                .put("time", now).put("days", new JSONArray("[0,1,2,3,4,5,6]")).put("on", true).put("url", "/uroki")))
            .put("holidays", new JSONObject().put("on", false))
            .put("quote", new JSONObject().put("notify", true).put("time", now));
        api("assistant/set", new JSONObject().put("settings", s));
        alarm();
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm()).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Медитация"));
        assertTrue(titles.stream().anyMatch(t -> t.startsWith("Мысль дня")));
        // A second alarm on the same day adds nothing; the count stays at 2, so each item fires at
        // most once a day.
        alarm();
        assertEquals(2, shadowOf(nm()).getAllNotifications().size());
    }

    @Test
    public void bootArmsTheAlarm() throws Exception {
        cancelAlarm();
        // setPackage limits the boot broadcast to this app's receivers.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        waitFor(() -> shadowOf(am()).peekNextScheduledAlarm() != null, 5000);
    }

    private static List<String> easter(int year) {
        List<String> out = new ArrayList<>();
        // Asks for 40 upcoming events from January 1 of the year and keeps only Easter entries
        // dated in that year, formatted as "date title".
        for (JSONObject e : App.assistant(RuntimeEnvironment.getApplication())
                .upcoming(new GregorianCalendar(year, 0, 1), 40))
            if (e.optString("t").startsWith("Пасха") && e.optString("date").startsWith(year + "-"))
                out.add(e.optString("date") + " " + e.optString("t"));
        return out;
    }

    @Test
    public void easterWesternAndOrthodox() {
        // In a year where the western and Orthodox dates differ, both are listed with labels; in a
        // year where they fall together, one combined entry is expected.
        assertEquals(List.of("2024-03-31 Пасха (западная)", "2024-05-05 Пасха (православная)"), easter(2024));
        assertEquals(List.of("2025-04-20 Пасха (Воскресение Христово)"), easter(2025));
    }
}
