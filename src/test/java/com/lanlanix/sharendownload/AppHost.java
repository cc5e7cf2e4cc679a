/*
 * Shared base for the Robolectric tests. Before each test it resets the app's static state, routes
 * AsyncTask work onto a counted thread pool, starts ConfigServer and SitesServer, and points the
 * "IP" preference at the config server. Tests then drive MainActivity through launch, submit and
 * webViewPart, and read the result back through pref, rows, dialog and screen. Every step that can
 * start background work ends in settle, which waits on the pool's counter and the main looper
 * together. Results are only stable once settle has returned.
 */
package com.lanlanix.sharendownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanlanix.sharendownload.util.BaseActivity;
import com.lanlanix.sharendownload.util.BrowserHtmlHandler;
import com.lanlanix.sharendownload.util.DownloadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ConfigServer;
import stubs.SitesServer;

/**
 * Android's host part under Robolectric, for the tests and the start command: the config and
 * sites stand-ins, a launch as the launcher or a share does, the waits for background fetches,
 * and the WebView's part (Robolectric's WebView loads no page and runs no script).
 */
public abstract class AppHost {
    /**
     * Each test gets a fresh directory, deleted afterwards; media and any storage folder a test
     * makes live under it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected ConfigServer config;
    protected SitesServer sites;
    protected File media;
    /**
     * Counts AsyncTask bodies that have been handed to the pool but have not finished; settle
     * waits for it to reach zero.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * A cached pool makes a thread whenever none is free, so each task starts at once instead of
     * queuing behind others.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @Before
    public void startHost() throws Exception {
        ((Hashtable<String, String>) BaseActivity.messages).clear();
        MainActivity.timeoutSeconds = 15;
        MainActivity.displayFileSize = false;
        DownloadUtil.logFile = null;
        // The counter goes up before the task reaches the pool, so settle can never see zero
        // between submission and start. The decrement is in finally so a task that throws still
        // brings the count back down.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        media = temp.newFolder("media");
        sites = new SitesServer(media);
        config = new ConfigServer();
        // Every site host under these config keys points at the sites server, so whichever key the
        // app picks, its requests land there.
        for (String key : new String[]{"9x", "9xorg", "off", "fbdown"}) config.config.put(key, sites.host());
        // Written before any launch, so the app's first start fetches its config from this server.
        // commit writes synchronously, so the value is stored before the test goes on.
        RuntimeEnvironment.getApplication().getSharedPreferences("SNDGitaInc", Context.MODE_PRIVATE)
                .edit().putString("IP", config.address()).commit();
    }

    @After
    public void stopHost() {
        config.stop();
        sites.stop();
        // shutdownNow interrupts tasks still running, so they stop instead of outliving the
        // servers stopped just before.
        pool.shutdownNow();
    }

    /** Launches MainActivity as the launcher does, or as a share of sharedText when it is given. */
    protected ActivityController<MainActivity> launch(String sharedText) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A share replaces the launcher intent wholly; setClass then only adds the target and
        // keeps the action.
        if (sharedText != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup runs the activity through create, start and resume. settle then lets the fetches
        // started during start-up finish and deliver their results.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until no background fetch is left and its results are delivered. */
    protected void settle() {
        // The 30 second cap keeps a hung task from blocking the test forever. On timeout the
        // method returns quietly and leaves the failure to the test's asserts.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // A task that finishes posts its result to the main looper, and delivering that result
            // may start another task. Zero is therefore trusted only if it still holds after a
            // second idle. For example, a config fetch ends, the first idle delivers its result,
            // that result starts a translation fetch, and the count is 1 again, so the loop keeps
            // going.
            if (running.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (running.get() == 0) return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, with work possibly still running.
                return;
            }
        }
    }

    /**
     * Reads the same preferences file the app and startHost use; returns null for a key never
     * written.
     */
    protected static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SNDGitaInc", Context.MODE_PRIVATE).getString(key, null);
    }

    protected static MenuItem menuItem(MainActivity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** Installs an app whose activity handles the intent. */
    protected static void installHandler(Intent intent, String packageName, String activityName) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = packageName;
        handler.activityInfo.name = activityName;
        // From here on, package manager queries for a matching intent return this handler.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    protected File mediaFile(String name, int bytes) throws Exception {
        File file = new File(media, name);
        // Writes zero bytes of the given length into the folder the sites server was given, so the
        // page it serves can list the file.
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /** Types the link into the field and presses Show Links; returns the page the app then loads. */
    protected String submit(MainActivity activity, String link) {
        activity.urlInput.setText(link);
        activity.submitButton.performClick();
        settle();
        // Returns null when the app loaded nothing; the blocked-submit tests assert exactly that.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Types the link into the field, presses Show Links and does the WebView's part. */
    protected void showLinks(MainActivity activity, String link) throws Exception {
        submit(activity, link);
        webViewPart(activity);
    }

    /** Loads the page the app last asked for, then hands its HTML to the app as the page script does. */
    protected void webViewPart(MainActivity activity) throws Exception {
        WebView webView = activity.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        // A null or non-https url, for example when a message or update dialog blocked the load,
        // leaves nothing to do.
        if (url == null || !url.startsWith("https://")) return;
        String html;
        // The page is read over a real connection to the sites server.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // onPageFinished runs before processHTML, the same order as a page loading and then its
        // script reporting the HTML.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ((BrowserHtmlHandler) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(html);
        settle();
    }

    protected static String rows(MainActivity activity) {
        ListView list = activity.listView;
        StringBuilder rows = new StringBuilder();
        // An unset adapter gives an empty string rather than an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.append(list.getAdapter().getItem(i)).append('\n');
        }
        return rows.toString();
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null unless the latest dialog is an AlertDialog still on screen, so a dismissed
        // dialog counts as none.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Presses a button of the open dialog, as the user does. */
    protected void press(int button) {
        // An open dialog is required; with none, dialog() is null and this throws
        // NullPointerException.
        dialog().getButton(button).performClick();
        settle();
    }

    /** What the screen shows, as text. */
    protected static String screen(MainActivity activity) {
        AlertDialog dialog = dialog();
        // The whole screen becomes one string, so a test can compare it in one assert. The toast
        // line reads null when no toast has been shown.
        return "title: " + activity.getTitle()
                + "\ncaption: " + activity.descriptionView.getText()
                + "\nfield: " + activity.urlInput.getText()
                + "\nbutton: " + activity.submitButton.getText() + (activity.submitButton.isEnabled() ? "" : " (disabled)")
                + "\nlinks: " + activity.linksView.getText()
                + "\nrows:\n" + rows(activity)
                + (dialog == null ? "" : "dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + "\n")
                + "toast: " + ShadowToast.getTextOfLatestToast();
    }
}
