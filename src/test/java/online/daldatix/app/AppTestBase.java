/*
 * Gives every test a freshly started MainActivity under Robolectric, plus helpers that act as the
 * WebView. cleanApp runs before each test and resets App's static singletons and the Library and
 * Updater statics, so start must come after it. start launches the activity from the package's
 * launcher intent and takes the WebView out of the content view. get, token, api and call send
 * requests and bridge calls through that WebView, so they need start to have run first. waitFor
 * polls a condition and drains the main looper between polls.
 */
package online.daldatix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import remote.RemoteHosts;

/** Starts the app as Android does and plays the WebView's part; each test begins from a clean app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<? extends Activity> controller;
    protected MainActivity act;
    protected WebView web;

    @Before
    public void cleanApp() throws Exception {
        // Setting these five static fields to null by reflection makes App build new instances on
        // next use, so no library, assistant, pack, download or update state carries over between
        // tests; if a field is renamed, getDeclaredField throws and every test fails here.
        for (String f : new String[]{"library", "assistant", "packs", "downloader", "updater"}) {
            Field field = App.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        Library.forceOffline = false;
        Library.forceSiteDown = false;
        // The mirror and update base are set to fixed URLs that the tests register remote
        // responses under.
        Library.mirror = "https://s3.twcstorage.ru/bucket/app/pages/";
        Updater.BASE = "https://storage.example/daldatix/app/android/";
        // Forgets all registered remote responses, so one test's pages cannot answer another
        // test's requests.
        RemoteHosts.clear();
    }

    /** Starts MainActivity from the manifest's launcher intent, with an optional extra "url". */
    @SuppressWarnings("unchecked")
    protected MainActivity start(String url) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("online.daldatix.app");
        if (url != null) launch.putExtra("url", url);
        // The activity class is taken from the launcher intent's component rather than named
        // directly, so the manifest's launcher entry is exercised too; if it is not MainActivity,
        // the cast below throws.
        Class<? extends Activity> cls =
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives create, start and resume, so the WebView, its clients and the bridge
        // exist when it returns.
        controller = Robolectric.buildActivity(cls, launch).setup();
        act = (MainActivity) controller.get();
        // Expects the WebView to be the first child of the first view inside android.R.id.content;
        // any other view tree makes these casts throw ClassCastException.
        ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        return act;
    }

    /** A file of the app's library. */
    protected File lib(String key) { return new File(act.getFilesDir(), "library/" + key); }

    protected static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** A request as the WebView hands it to the client that MainActivity set. */
    protected WebResourceResponse get(String url, boolean mainFrame, String... header) {
        Map<String, String> h = new HashMap<>();
        // Headers come as name, value pairs; a trailing name without a value is dropped, so a lone
        // "Range" gives an empty map.
        for (int i = 0; i + 1 < header.length; i += 2) h.put(header[i], header[i + 1]);
        // Calls shouldInterceptRequest on the installed client directly; a null result means the
        // client leaves the request to the WebView's own loading.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, mainFrame, h));
    }

    protected static String body(WebResourceResponse r) throws Exception {
        return new String(Library.readAll(r.getData()), StandardCharsets.UTF_8);
    }

    /** The token that every served page carries as window.__ygT. */
    protected String token() throws Exception {
        // The token is read back from the served splash HTML, so it is the value pages actually
        // carry; only lowercase hex digits match, and a page without it fails the assertion.
        Matcher m = Pattern.compile("__ygT=\"([0-9a-f]+)\"")
            .matcher(body(get("https://site.example/__app/splash.html", true)));
        assertTrue(m.find());
        return m.group(1);
    }

    /** A call of the page through the DaldatixNative object on MainActivity's WebView. */
    protected JSONObject api(String action, Object body) throws Exception {
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("DaldatixNative");
        // A null body is passed on as null rather than the text "null", so actions that take no
        // body see no argument.
        return new JSONObject(bridge.api(token(), action, body == null ? null : body.toString()));
    }

    /** api() for a wait's condition. */
    protected JSONObject call(String action, Object body) {
        // Checked exceptions are wrapped in AssertionError so the call can be used inside a
        // BooleanSupplier lambda.
        try { return api(action, body); } catch (Exception e) { throw new AssertionError(e); }
    }

    protected static void waitFor(BooleanSupplier done, long ms) throws Exception {
        // The deadline is in nanoseconds: 5000 ms puts it 5,000,000,000 ns ahead; nanoTime is
        // unaffected by wall-clock changes.
        long end = System.nanoTime() + ms * 1000000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            // Idling runs any main-thread work posted since the last poll, which the condition may
            // depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
