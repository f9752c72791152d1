/*
 * Hosts one full-screen WebView that shows the site, with every resource request passed to
 * Library.intercept and Bridge exposed to pages as DaldatixNative. onCreate creates the
 * assistant's notification channel, re-arms reminders and starts a quiet update check. It then
 * sets up insets, settings and clients, and loads a deep link from the launch intent or the splash
 * page unless saved WebView state is restored. Fullscreen video appears as a custom view over the
 * root layout with the system bars hidden; Back and onHideCustomView both undo it through
 * hideCustom. keepAwake and the permission request post their UI work to the UI thread, because
 * Bridge calls them from its JavaScript thread.
 */
package online.daldatix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    private FrameLayout root;
    private WebView web;
    /**
     * The fullscreen video view now shown, or null; onShowCustomView, onBackPressed and hideCustom
     * use it as the flag for fullscreen mode.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;

    /** versionName of the running build. */
    String versionName() {
        // Falls back to "0" when the package lookup throws.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "0"; }
    }
    /**
     * Set once a request has been made, so the prompt appears at most once per activity instance,
     * even if the user dismisses it.
     */
    private boolean askedNotifications;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Library serves site requests in the WebView from local files.
        Library lib = App.library(this);
        // Both run on every activity creation, including recreation after a configuration change.
        App.assistant(this).ensureChannel();   // assistant reminder channel
        App.assistant(this).schedule();        // re-arm reminders

        root = new FrameLayout(this);
        // Root and WebView share one dark colour, so the padding areas added for insets match the
        // page backdrop.
        root.setBackgroundColor(Color.rgb(0x0A, 0x1C, 0x13));
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(0x0A, 0x1C, 0x13));
        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        App.updater(this).check(false);        // quiet background update check

        // Keep the WebView clear of the status bar, navigation bar, display cutout and keyboard.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // From API 30, pads by the combined system bar, cutout and keyboard insets and
            // consumes them, so the WebView itself gets none; older APIs use the system-window
            // insets instead.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets b = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(b.left, b.top, b.right, b.bottom);
                return WindowInsets.CONSUMED;
            }
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                         insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets pages start audio or video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportMultipleWindows(false);
        s.setBuiltInZoomControls(false);
        // Appends an app marker to the default user agent, so pages and the server can tell app
        // traffic apart.
        s.setUserAgentString(s.getUserAgentString() + " DaldatixApp/Android");

        // Makes Bridge.api callable from every page loaded here; Bridge rejects any call that
        // lacks the library token.
        web.addJavascriptInterface(new Bridge(this), "DaldatixNative");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Called on a WebView background thread for each request; a null result lets the
                // WebView fetch the resource normally.
                return lib.intercept(r);            // serve the site from the local library
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                android.util.Log.i("daldatix-app", "page " + url);
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                android.util.Log.w("daldatix-app", "load error " + e.getErrorCode() + " " + e.getDescription() + " " + r.getUrl());
            }
            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
                android.util.Log.w("daldatix-app", "http " + e.getStatusCode() + " " + r.getUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // A URI without a host is checked as an empty host name.
                String h = u.getHost() == null ? "" : u.getHost();
                if (Library.isSiteHost(h)) return false;          // keep navigation in-app
                // Foreign URLs in subframes stay inside their frame; only top-level navigation
                // leaves the app.
                if (!r.isForMainFrame()) return false;
                openOutside(u);                                    // foreign main-frame links open outside
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second custom view while one is showing is refused at once through its own
                // callback.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view; customCallback = cb;
                root.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE);
                systemBars(false);
            }
            @Override
            public void onHideCustomView() { hideCustom(); }

            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                // Surface site diagnostics (yg-* console messages) and any page error to logcat.
                boolean err = cm.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR;
                // valueOf turns a null message into text, so startsWith cannot throw.
                String m = String.valueOf(cm.message());
                if (err || m.startsWith("yg-")) android.util.Log.w("daldatix-js", m
                        + (err ? (" @ " + cm.sourceId() + ":" + cm.lineNumber()) : ""));
                // Returning true marks the message as handled by this client.
                return true;
            }
        });

        // restoreState returns null when nothing could be restored, so a fresh start and a failed
        // restore both load the start page; a restored WebView keeps its history and ignores the
        // intent's url extra.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            String deep = urlFromIntent(getIntent());
            // Open the in-app splash by default.
            web.loadUrl(deep != null ? deep : "https://site.example/__app/splash.html?next=1");
        }
    }

    /** Show or hide the status/navigation bars (hidden during fullscreen video). */
    private void systemBars(boolean show) {
        // From API 30, bars are hidden through the insets controller and come back briefly on a
        // swipe; older APIs set immersive-sticky fullscreen flags, and 0 clears them.
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController wc = w.getInsetsController();
            if (wc != null) {
                int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
                if (show) wc.show(types);
                else { wc.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); wc.hide(types); }
            }
        } else {
            w.getDecorView().setSystemUiVisibility(show ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // Re-applies insets so the root padding follows the bars as they appear or disappear.
        root.requestApplyInsets();
    }

    /**
     * Restores the WebView and bars before notifying the callback once and clearing it; it returns
     * at once when nothing is shown, so calls from both Back and onHideCustomView are harmless.
     */
    private void hideCustom() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        web.setVisibility(View.VISIBLE);
        systemBars(true);
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
    }

    private void openOutside(Uri u) {
        // Any failure, such as no app that can handle the URI, is swallowed, and the link simply
        // does not open.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
    }

    /** An intent may carry a site path or URL to open directly. */
    private static String urlFromIntent(Intent i) {
        if (i == null) return null;
        String p = i.getStringExtra("url");
        if (p == null || p.isEmpty()) return null;
        if (p.startsWith("/")) return "https://site.example/" + p.substring(1);
        if (p.startsWith("https://site.example/")) return p;
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String u = urlFromIntent(intent);
        // web is null after onDestroy, so a late intent loads nothing.
        if (u != null && web != null) web.loadUrl(u);
    }

    /** Ask for POST_NOTIFICATIONS once (Android 13+). */
    void askNotifications() {
        // Below API 33 there is no runtime notification permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < 33 || askedNotifications) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        askedNotifications = true;
        // Posted to the UI thread because Bridge calls this from its JavaScript thread; 7 is the
        // request code.
        runOnUiThread(() -> requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7));
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video, then goes back in WebView history, and only then
        // finishes the activity.
        if (customView != null) { hideCustom(); return; }
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // Detached before it is destroyed; the null field makes onNewIntent, onBackPressed and
            // onSaveInstanceState skip the WebView afterwards.
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /** Keep the screen on while offline packs install. */
    void keepAwake(final boolean on) {
        // Posted to the UI thread since callers include the bridge thread. Bridge turns it on for
        // an install and sets it from the busy flag on each progress poll, so it clears once a
        // poll reports idle.
        runOnUiThread(() -> {
            Window w = getWindow();
            if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }
}
