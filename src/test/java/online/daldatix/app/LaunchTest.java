/*
 * Starts MainActivity through AppTestBase and checks what launching sets up: the splash URL, the
 * DaldatixNative bridge, the assistant's notification channel, a scheduled alarm, and an update
 * check that reads the registered manifest. A deep link in the "url" extra is opened only if it
 * points at the site, both at start and through onNewIntent; otherwise start falls back to the
 * splash page. The last test drives the WebViewClient's link routing and the WebChromeClient's
 * full-screen video view. It also checks back handling, which closes the video first, then walks
 * history, then finishes the activity.
 */
package online.daldatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import remote.RemoteHosts;

/** Jobs 1 to 3: the start, deep links, navigation. */
public class LaunchTest extends AppTestBase {

    @Test
    public void startLoadsSplashWithBridgeChannelAlarmAndUpdateCheck() throws Exception {
        RemoteHosts.put("https://storage.example/daldatix/app/android/manifest.json",
            "{\"apk\":{\"code\":9}}".getBytes(StandardCharsets.UTF_8));
        start(null);
        assertEquals("https://site.example/__app/splash.html?next=1", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("DaldatixNative"));
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Assistant.CHANNEL));
        assertEquals("Помощник практики", nm.getNotificationChannel(Assistant.CHANNEL).getName());
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        waitFor(() -> call("update/info", null).has("apk"), 5000);
    }

    @Test
    public void deepLinkOpensSitePagesOnlyAtStartAndLater() throws Exception {
        // A relative path in the extra is resolved against the site.
        start("/den.html");
        assertEquals("https://site.example/den.html", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("url", "https://site.example/uroki"));
        assertEquals("https://site.example/uroki", shadowOf(web).getLastLoadedUrl());
        // A foreign URL arriving through onNewIntent is ignored, and the last loaded page stays.
        controller.newIntent(new Intent().putExtra("url", "https://evil.example/x"));
        assertEquals("https://site.example/uroki", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void foreignDeepLinkAtStartOpensSplash() throws Exception {
        start("https://evil.example/");
        assertEquals("https://site.example/__app/splash.html?next=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void siteLinksStayForeignLinksOpenOutsideBackWalksHistoryAndVideo() throws Exception {
        start(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A site subdomain such as www stays in the WebView, as does a foreign request that is not
        // for the main frame, such as an embedded player; neither starts an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.site.example/a", true, null)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://youtube.example/embed", false, null)));
        assertNull(shadowOf(act).getNextStartedActivity());
        // A foreign main-frame link is handed to an ACTION_VIEW intent, and true tells the WebView
        // not to load it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.example/chat", true, null)));
        Intent out = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://t.example/chat", out.getDataString());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new FrameLayout(act);
        boolean[] hidden = {false};
        // The callback sets the flag, so the test can see that the app called it when the custom
        // view was hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // While the video shows, the WebView is GONE and the video view is attached to a parent.
        assertEquals(View.GONE, web.getVisibility());
        assertNotNull(video.getParent());
        // Back with a video up closes the video: the WebView is visible again, the view is
        // detached and the callback has run.
        act.onBackPressed();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        assertTrue(hidden[0]);

        shadowOf(web).pushEntryToHistory("https://site.example/");
        shadowOf(web).pushEntryToHistory("https://site.example/uroki");
        // With two history entries, back goes back once and does not finish; with none left, the
        // next back finishes the activity.
        act.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
