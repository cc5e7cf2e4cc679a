package com.lanlanix.sharendownload;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlanix.sharendownload.util.BaseActivity;
import com.lanlanix.sharendownload.util.ConfirmDialog;
import com.lanlanix.sharendownload.util.DownloadUtil;
import com.lanlanix.sharendownload.util.FetchTask;
import com.lanlanix.sharendownload.util.WebLinkLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity {

    public static String appId, baseUrl;
    public static int permissionRequestCode = 1234;
    public static boolean displayFileSize;
    Context context = null;
    EditText urlInput = null;
    TextView linksView = null, descriptionView = null;
    ListView listView;
    WebView webView;
    boolean linksReady = false, adsEnabled = true;
    InterstitialAd interstitialAd = null;
    AdView bannerAd = null;
    AdRequest adRequest = null;
    WebLinkLoader webLoader;
    public static String videoTitle = null;
    /**
     * The four lists are parallel: index i in each describes the same entry, and labelList is what
     * the list view shows. resetResults replaces all four together, so entries must always be
     * added to all four at once.
     */
    public static ArrayList<String> labelList = null, formatList = null, sizeList = null, linkList = null;
    public static String selectedFormat = null;
    Button submitButton;
    long startTime;
    boolean interstitialLoaded = false;
    MenuItem updateMenuItem;
    /**
     * Renaming is offered only once results are shown, because the title text is also the download
     * file name.
     */
    View.OnClickListener renameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (linksReady) {
                renameFile();
            }
        }
    };
    /**
     * A value of -1 means no download is waiting. Any other value is the row picked while storage
     * permission may still be pending, and onRetry resumes it.
     */
    public int selectedIndex = -1;
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows whose size still reads "(Show Size)" are downloaded directly. Any other row's
            // link is loaded again through the web loader, and its format is kept for the next
            // round of results.
            if (!sizeList.get(position).equals("(Show Size)")) {
                selectedFormat = formatList.get(position);
                String link = linkList.get(position);
                resetResults();
                webLoader.load(link);
            } else {
                selectedIndex = position;
                // Without permission the index stays set, so onRetry can start the download later.
                if (hasStoragePermission()) {
                    startDownload();
                }
            }
        }
    };
    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DownloadUtil.appendLog("buttonShowLinksOnClick: " + appId, false);
            // Every new submission starts from mp4. A format carries over only when a listed row
            // is reloaded.
            selectedFormat = "mp4";
            if (showMessage()) {
                return;
            }
            // An update prompt also stops the submission, because checkForUpdate returns true
            // whenever config "v" differs from getVersionName.
            if (checkForUpdate()) {
                return;
            }

            String url = urlInput.getText().toString().trim();
            if (!isLinkProcessable(url)) {
                return;
            }
            if (url.trim().equals("")) {
                showToast(BaseActivity.messages.get("msg_provide_url"));
            } else if (!DownloadUtil.matches(url, "^https?://")) {
                showToast(BaseActivity.messages.get("msg_wrong_link"));
            } else {

                resetResults();
                // Story links go to a separate page that is scraped here directly, not through
                // webLoader.
                if (url.contains("facebook.com") && url.contains("story")) {
                    String urlLink = "https://" + ((BaseActivity.messages.get("fbdown") == null) ? "www.fbdown.net" : BaseActivity.messages.get("fbdown")) + "/down.php?URLz=";
                    try {
                        // UTF-8 is always supported, so the fallback below, which appends the raw
                        // link, is not expected to run.
                        urlLink += URLEncoder.encode(url, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        urlLink = "https://" + ((BaseActivity.messages.get("fbdown") == null) ? "www.fbdown.net" : BaseActivity.messages.get("fbdown")) + "/down.php?URLz=" + url;
                    }
                    DownloadUtil.appendLog("urlLink: " + urlLink, true);

                    new FetchTask() {
                        @Override
                        public void onError(Exception error) {
                            handleServerError(error.getMessage());
                        }

                        @Override
                        public void onResult(String html) {
                            // Group 1 is the escaped href of the normal-quality link. Group 2 is
                            // the download attribute up to the hyphen. Only the first match is
                            // used; with no match the lists stay empty and showResults reports no
                            // video.
                            String regex = "<a href=\"([^\"]*?)\" download=\"([^\"]*?)-[^ ]*\".*?Download Video in Normal Quality";
                            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                            Matcher matcher = pattern.matcher(html);

                            if (matcher.find()) {
                                videoTitle = matcher.group(2);
                                labelList.add("MP4");
                                formatList.add("mp4");
                                sizeList.add("(Show Size)");
                                // The href is taken from HTML, so "&amp;" must be turned back into
                                // "&" before the link can be requested.
                                linkList.add(matcher.group(1).replaceAll("&amp;", "&"));
                            }

                            showResults();
                        }
                    }.execute(urlLink);

                } else {
                    String urlLink;

                    // These hosts go to the host from config "off". Everything else goes to
                    // baseUrl.
                    if (url.contains("facebook.com") || url.contains("instagram.com") || url.contains("vimeo.com") || url.contains("twitter.com")) {
                        urlLink = "https://" + ((BaseActivity.messages.get("off") == null) ? "offmp4.com" : BaseActivity.messages.get("off")) + "/process?url=" + url;
                    } else {
                        urlLink = baseUrl + "/process?url=" + url;
                    }
                    DownloadUtil.appendLog("urlLink: " + urlLink, true);
                    webLoader.load(urlLink);
                }
            }
        }
    };
    /**
     * The slider listener reads this field. It can only fire after show() has assigned it.
     */
    AlertDialog timeoutDialog = null;
    public static int timeoutSeconds = 15;
    Intent clipboardServiceIntent;
    int pendingTimeout;

    private void sendErrorReport() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"errorreport@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Share & Download - Error Report");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "There is a debugged error log attached in the mail.");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(DownloadUtil.logFile));

            // prefer the Gmail app when it is installed
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(emailIntent, 0);
            // The loop keeps the last match. If nothing matches, the intent is started without a
            // target class.
            ResolveInfo best = null;
            for (ResolveInfo info : list)
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
            if (best != null) emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

            startActivity(emailIntent);
        } catch (Exception e) {
            // Any failure, such as no app for ACTION_SEND or an unset log file, becomes a toast
            // instead of a crash.
            showToast(e.getMessage());
        }
    }

    private void openYoutubeVideo() {
        String videoId = "FswOZ6TCcMs";
        // The second video id is used once handleServerError has put a value into "m", or whenever
        // "ty" is set.
        if (BaseActivity.messages.get("ty") != null || BaseActivity.messages.get("m") != null) {
            videoId = "ZR630sJM_eU";
        }

        try {
            // vnd.youtube opens only in an installed YouTube app. Without one,
            // ActivityNotFoundException falls back to the web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }
    }

    private void rateApp() {
        // Config "ds" replaces the store link when present. Both paths show msg_rateus if nothing
        // can open the link.
        if (BaseActivity.messages.get("ds") == null) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                showToast(BaseActivity.messages.get("msg_rateus"));
            }
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BaseActivity.messages.get("ds"))));
            } catch (ActivityNotFoundException e) {
                showToast(BaseActivity.messages.get("msg_rateus"));
            }
        }
    }

    private void likeOnFacebook() {
        new ConfirmDialog(this, BaseActivity.messages.get("dlg_title_likeus"), BaseActivity.messages.get("msg_bf_like")) {
            @Override
            public void onPositive(DialogInterface dialogInterface, int i) {
                try {
                    // now we need to check if the Facebook app exists
                    int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
                    if (versionCode >= 3002850) {
                        // open the Facebook app using facebook url scheme
                        Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/samplepage");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } else {
                        // older Facebook app, open the page by its fb:// link
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/samplepage")));
                    }
                } catch (Exception e) {
                    // Facebook is not installed, open the browser
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/samplepage")));
                }

            }
        };
    }

    boolean organizationMirror = false;

    /**
     * The chosen mirror is saved as "isOrganization" and read back in onCreateOptionsMenu. baseUrl
     * changes at once, so the next submission uses it.
     */
    private void toggleOrganization(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            organizationMirror = false;
            savePreference("isOrganization", "unchecked");
            baseUrl = "https://" + ((BaseActivity.messages.get("9x") == null) ? "9xbuddy.com" : BaseActivity.messages.get("9x"));
        } else {
            item.setChecked(true);
            organizationMirror = true;
            savePreference("isOrganization", "checked");
            baseUrl = "https://" + ((BaseActivity.messages.get("9xorg") == null) ? "9xbuddy.org" : BaseActivity.messages.get("9xorg"));
        }
    }

    /**
     * Turning the option on asks for confirmation only while the setting has never been saved.
     * Once it holds either value, later toggles act directly.
     */
    private void toggleFileSize(final MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            displayFileSize = false;
            savePreference("Display_File_Size", "unchecked");
        } else if (getPreference("Display_File_Size") != null) {
            item.setChecked(true);
            displayFileSize = true;
            savePreference("Display_File_Size", "checked");
        } else {
            new ConfirmDialog(context, BaseActivity.messages.get("txt_action_filesize"), BaseActivity.messages.get("msg_filesize")) {
                @Override
                public void onPositive(DialogInterface dialogInterface, int i) {
                    item.setChecked(true);
                    displayFileSize = true;
                    savePreference("Display_File_Size", "checked");
                }
            };
        }
    }

    /**
     * Opens the system overlay settings for this package; the result arrives in onActivityResult
     * with the same code.
     */
    private void requestOverlayPermission(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Cancel only closes the dialog, so the user can decline and keep using the screen without
     * overlay permission.
     */
    private void showPermissionDialog(final int requestCode) {
        if (getApplicationContext() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage(BaseActivity.messages.get("msg_need_permission"));

            alertDialogBuilder.setPositiveButton(BaseActivity.messages.get("btn_txt_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            requestOverlayPermission(requestCode);
                        }
                    });
            alertDialogBuilder.setNegativeButton(BaseActivity.messages.get("btn_txt_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.show();
        }
    }

    String extractUrl(String raw) {
        return DownloadUtil.firstGroup(raw, "(https?://.*)");
    }

    /**
     * When config "ty" is set, YouTube links are refused and that text is shown and logged. All
     * other links pass.
     */
    boolean isLinkProcessable(String url) {
        boolean result = true;

        if (BaseActivity.messages.get("ty") != null && (url.contains("youtu.be") || url.contains("youtube.com"))) {
            result = false;
            ConfirmDialog.showMessage(
                    context,
                    BaseActivity.messages.get("dlg_title_info"),
                    BaseActivity.messages.get("ty"));
            DownloadUtil.appendLog(BaseActivity.messages.get("ty"), true);
        }
        return result;
    }

    @Override
    public void handleServerError(String message) {
        // context is nulled in onDestroy, so errors that arrive after the screen is gone are
        // ignored.
        if (this.context != null) {
            submitButton.setEnabled(true);
            linksView.setText(BaseActivity.messages.get("textview_links"));
            ConfirmDialog.showMessage(this, BaseActivity.messages.get("dlg_title_info"), message);

            DownloadUtil.appendLog("handleToErrorFromServer: " + message, true);
            // Storing msg_connected under "m" switches openYoutubeVideo to its second video id.
            BaseActivity.messages.put("m", BaseActivity.messages.get("msg_connected"));
        }
    }

    void resetResults() {
        // The interstitial is requested at most once per activity instance, on the first lookup.
        if (!interstitialLoaded && interstitialAd != null) {
            interstitialAd.loadAd(adRequest);
            interstitialLoaded = true;
        }
        submitButton.setEnabled(false);
        linksView.setText(BaseActivity.messages.get("processing"));
        listView.setAdapter(null);
        videoTitle = null;
        labelList = new ArrayList<String>();
        formatList = new ArrayList<String>();
        sizeList = new ArrayList<String>();
        linkList = new ArrayList<String>();
        // Renaming stays blocked until showResults finds entries. startTime feeds the elapsed time
        // shown there.
        linksReady = false;
        startTime = new Date().getTime();
    }

    void showResults() {
        // Like handleServerError, a result that arrives after onDestroy is ignored.
        if (this.context == null) {
            return;
        }
        if (labelList != null && !labelList.isEmpty()) {
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labelList));

            // A blank title falls back to a fixed name, because this text becomes the download
            // file name.
            if (videoTitle == null || videoTitle.trim().equals("")) {
                linksView.setText("Share&Download File");
            } else {
                linksView.setText(videoTitle);
            }
            linksReady = true;
            // Elapsed time is rounded to two decimals: 2345 ms gives 2.345, times 100 is 234.5,
            // rounded to 235, shown as 2.35s.
            showToast(BaseActivity.messages.get("msg_click_to_download") + " Time: " + (Math.round((new Date().getTime() - startTime) / 1000.0 * 100.0) / 100.0) + "s");
            DownloadUtil.appendLog(BaseActivity.messages.get("msg_click_to_download") + " Time: " + (Math.round((new Date().getTime() - startTime) / 1000.0 * 100.0) / 100.0) + "s", true);
        } else {
            linksView.setText(BaseActivity.messages.get("msg_no_video"));
            showToast(BaseActivity.messages.get("msg_not_supported") + " Time: " + (Math.round((new Date().getTime() - startTime) / 1000.0 * 100.0) / 100.0) + "s");
            DownloadUtil.appendLog(BaseActivity.messages.get("msg_not_supported") + " Time: " + (Math.round((new Date().getTime() - startTime) / 1000.0 * 100.0) / 100.0) + "s", true);
        }

        // Re-enabled in both branches, so a lookup with no results never leaves the button
        // disabled.
        submitButton.setEnabled(true);

    }

    /**
     * checkForUpdate only tests config "v" against this string for inequality, so any other value
     * counts as an update.
     */
    @Override
    public String getVersionName() {
        return "1.7";
    }

    /**
     * Compared numerically with config "vc" to decide whether the update menu item is enabled.
     */
    public int getVersionCode() {
        return 7;
    }

    /**
     * Config loading and menu creation can finish in either order. Each sets its own flag and
     * checks the other's, so whichever comes last enables the update item.
     */
    boolean configLoaded = false, menuCreated = false;

    @Override
    public void onMessagesFetched() {
        submitButton.setEnabled(false);
        linksView.setText(BaseActivity.messages.get("msg_loading"));
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SYSTEM_ALERT_WINDOW permission not granted
        if (requestCode == permissionRequestCode) {
            if (!DownloadUtil.canDrawOverlays(this)) {
                showPermissionDialog(requestCode);
            }
        }
    }


    @Override
    public void onBackPressed() {
        if (interstitialAd != null && interstitialAd.a()) {

            interstitialAd.b();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Config is not loaded yet here, so the title and icon come from the choice onConfigLoaded
        // saved on an earlier run. With no saved value, the Share & Download look is used.
        if (getPreference("APPICON") == null || getPreference("APPICON").equals("SND")) {
            setTitle("Share & Download");
            g().b(true);
            g().a(R.drawable.ic_action_name);
            g().a(true);
        } else {
            setTitle("Downloader");
            g().b(true);
            g().a(R.drawable.ne_ic_action_name);
            g().a(true);
        }

        setContentView(R.layout.activity_main);

        // The first launch stores the current time in milliseconds as a decimal string, and later
        // launches reuse it.
        if (getPreference("NEAPPID") == null) {
            appId = new Date().getTime() + "";
            savePreference("NEAPPID", appId);
        } else {
            appId = getPreference("NEAPPID");
        }

        // Requested before any views are set up. The answer comes back through onActivityResult.
        if (!DownloadUtil.canDrawOverlays(this)) {
            requestOverlayPermission(permissionRequestCode);
        }

        clipboardServiceIntent = new Intent(getApplicationContext(), SNDClipboardMonitorService.class);

        context = this;
        descriptionView = (TextView) findViewById(R.id.u_des);
        urlInput = (EditText) findViewById(R.id.u_url);
        submitButton = (Button) findViewById(R.id.u_btn);
        linksView = (TextView) findViewById(R.id.links);

        // Only chooseTimeout writes this key, always as a whole number of seconds, which parseInt
        // depends on.
        if (getPreference("timeoutIterations") != null) {
            timeoutSeconds = Integer.parseInt(getPreference("timeoutIterations"));
        }

        descriptionView.setText(BaseActivity.messages.get("textview_caption"));
        submitButton.setText(BaseActivity.messages.get("button_caption"));
        linksView.setText(BaseActivity.messages.get("textview_links"));

        loadMessages();

        listView = (ListView) findViewById(R.id.listLinks);
        webView = (WebView) findViewById(R.id.webview_ne);
        // Showing results touches views, so it is posted to the UI thread whatever thread
        // onFinished runs on.
        webLoader = new WebLinkLoader(webView) {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults();
                    }
                });
            }
        };
        submitButton.setOnClickListener(submitClickListener);
        listView.setOnItemClickListener(itemClickListener);

        linksView.setOnClickListener(renameClickListener);
        // Text shared into the app is cut down to its link and put in the field; the user still
        // has to press the button.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String rawUrl = extras.getString(Intent.EXTRA_TEXT);
            if (rawUrl != null && !rawUrl.trim().equals("")) {
                DownloadUtil.appendLog("RAW sharedlink: " + rawUrl, true);
                String sharedLink = extractUrl(rawUrl);
                urlInput.setText(sharedLink);
                DownloadUtil.appendLog("Extract sharedlink: " + sharedLink, true);
            }
        }

        ViewGroup bannerLayout = (ViewGroup) findViewById(R.id.adMobView);

        // With ads off, the banner space is removed along with the padding reserved for it.
        if (!adsEnabled) {
            bannerLayout.setVisibility(View.GONE);
            findViewById(R.id.linearlayout).setPadding(0, 0, 0, 0);
        } else {
            MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void a() {
                    finish();
                }
            });
            bannerAd = new AdView(this.getApplicationContext());
            bannerAd.setAdSize(AdSize.a);
            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            bannerLayout.addView(bannerAd);

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A banner that fails to load gives back its padding the same way.
                    findViewById(R.id.linearlayout).setPadding(0, 0, 0, 0);
                }
            });

            adRequest = new AdRequest.Builder().a();
            bannerAd.loadAd(adRequest);
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Without storage permission the log file stays unset here; onRetry with no pending
        // download sets it later.
        if (hasStoragePermission()) {
            DownloadUtil.logFile = new File(getStoragePath() + "/ShareAndDownload_dubug.log");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Settings are read again on every menu build. baseUrl follows the saved mirror choice,
        // and a host given in config takes precedence.
        displayFileSize = (getPreference("Display_File_Size") != null && getPreference("Display_File_Size").equals("checked"));
        organizationMirror = (getPreference("isOrganization") != null && getPreference("isOrganization").equals("checked"));
        if (organizationMirror) {
            baseUrl = "https://" + ((BaseActivity.messages.get("9xorg") == null) ? "9xbuddy.org" : BaseActivity.messages.get("9xorg"));
        } else {
            baseUrl = "https://" + ((BaseActivity.messages.get("9x") == null) ? "9xbuddy.com" : BaseActivity.messages.get("9x"));
        }
        // Item ids must match the cases in onOptionsItemSelected. Id 1 is the update item,
        // disabled until a newer "vc" is known.
        addMenuItem(menu, 3, BaseActivity.messages.get("txt_action_filesize"))
                .setCheckable(true)
                .setChecked(displayFileSize);

        addMenuItem(menu, 5, BaseActivity.messages.get("txt_action_org"))
                .setCheckable(true)
                .setChecked(organizationMirror);

        addMenuItem(menu, 4, BaseActivity.messages.get("txt_action_timeout"));
        addMenuItem(menu, 0, BaseActivity.messages.get("txt_action_demo"));

        updateMenuItem = addMenuItem(menu, 1, BaseActivity.messages.get("txt_action_update"))
                .setEnabled(false);

        addMenuItem(menu, 2, BaseActivity.messages.get("txt_action_supports"));
        addMenuItem(menu, 6, BaseActivity.messages.get("txt_action_report_error"));

        menuCreated = true;

        if (configLoaded
                && BaseActivity.messages.get("vc") != null
                && Integer.parseInt(BaseActivity.messages.get("vc")) > getVersionCode()) {
            updateMenuItem.setEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        bannerAd.c();
        super.onDestroy();
        // Cleared after super.onDestroy, so late network callbacks see a null context and skip
        // their UI work.
        context = null;

        // The clipboard monitor service is started as the activity goes away.
        startService(clipboardServiceIntent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that onRestart reads the newest shared text, not the one that first launched
        // the screen.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case 0:
                openYoutubeVideo();
                break;
            case 1:
                rateApp();
                break;
            case 2:
                likeOnFacebook();
                break;
            case 3:
                toggleFileSize(item);
                break;
            case 4:
                chooseTimeout();
                break;
            case 5:
                toggleOrganization(item);
                break;
            case 6:
                sendErrorReport();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        bannerAd.b();
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Same handling as in onCreate, for links shared while the activity was stopped.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String rawUrl = extras.getString(Intent.EXTRA_TEXT);
            if (rawUrl != null && !rawUrl.trim().equals("")) {
                DownloadUtil.appendLog("RAW sharedlink: " + rawUrl, true);
                String sharedLink = extractUrl(rawUrl);
                urlInput.setText(sharedLink);
                DownloadUtil.appendLog("Extract sharedlink: " + sharedLink, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAd.a();
    }

    @Override
    public void onConfigLoaded() {
        // Without "ty", the Downloader look is applied now and saved for the next onCreate. With
        // it, the default look is saved.
        if (BaseActivity.messages.get("ty") == null) {
            setTitle("Downloader");
            g().b(true);
            g().a(R.drawable.ne_ic_action_name);
            g().a(true);
            savePreference("APPICON", "NE");
        } else {
            savePreference("APPICON", "SND");
        }
        configLoaded = true;
        submitButton.setEnabled(true);
        linksView.setText(BaseActivity.messages.get("textview_links"));

        if (menuCreated && BaseActivity.messages.get("vc") != null
                && Integer.parseInt(BaseActivity.messages.get("vc")) > getVersionCode()) {
            updateMenuItem.setEnabled(true);
        }
        if (organizationMirror) {
            baseUrl = "https://" + ((BaseActivity.messages.get("9xorg") == null) ? "9xbuddy.org" : BaseActivity.messages.get("9xorg"));
        } else {
            baseUrl = "https://" + ((BaseActivity.messages.get("9x") == null) ? "9xbuddy.com" : BaseActivity.messages.get("9x"));
        }
        // The result is ignored here; checkForUpdate shows any prompt itself.
        checkForUpdate();
    }

    @Override
    public void onRetry() {
        // With no pending row this only sets the log file path; otherwise the remembered row is
        // downloaded.
        if (selectedIndex == -1) {
            DownloadUtil.logFile = new File(getStoragePath() + "/ShareAndDownload_dubug.log");

        } else {
            startDownload();
        }
    }

    void startDownload() {
        try {
            DownloadManager downloader = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // selectedIndex must be a valid row in the current lists. An out-of-range value throws
            // and is reported by the catch below.
            Uri uri = Uri.parse(linkList.get(selectedIndex));
            DownloadUtil.appendLog("Download link: " + linkList.get(selectedIndex), true);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            String folder = getStoragePath() + "/ShareNDownload";

            File mFolder=new File(folder);
            if(!mFolder.exists()){
                mFolder.mkdirs();
            }

            // The name is the visible title plus the row's format. For example, "My clip" and
            // "mp4" give "My clip.mp4".
            String fileName = linksView.getText().toString() + "." + formatList.get(selectedIndex);
            File destination = new File(mFolder, fileName);
            // Canonical paths resolve "..", so a title such as "../x" points outside the folder
            // and is refused; the exception is caught below and shown as a toast.
            if (!destination.getCanonicalPath().startsWith(mFolder.getCanonicalPath() + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverRoaming(true)
                    .setTitle(linksView.getText().toString() + "." + formatList.get(selectedIndex));
            request.setDestinationUri(Uri.fromFile(destination));
            // The returned id is not kept. Progress is left to the system notification, which
            // stays until the download completes.
            downloader.enqueue(request);
            showToast(BaseActivity.messages.get("msg_download_started"));
        } catch (Exception e) {
            DownloadUtil.appendLog(e.getMessage(), true);
            showToast(e.getMessage());
        } finally {
            // Cleared on success and on failure, so a later onRetry never repeats this download.
            selectedIndex = -1;
        }
    }

    void renameFile() {
        if (getApplicationContext() != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(BaseActivity.messages.get("dlg_title_filename"));
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(linksView.getText());
            input.selectAll();
            alert.setView(input);
            alert.setPositiveButton(BaseActivity.messages.get("btn_txt_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int whichButton) {
                            // A blank name is ignored, so the file always keeps a name.
                            if (!input.getText().toString().trim().equals("")) {
                                linksView.setText(input.getText().toString());
                            }
                        }
                    });

            alert.setNegativeButton(BaseActivity.messages.get("btn_txt_cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int whichButton) {
                            dialog.cancel();
                        }
                    });
            alert.show();
            // Focus and the forced keyboard let the preselected name be replaced by typing
            // straight away.
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    void chooseTimeout() {
        if (getApplicationContext() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Timeout: " + timeoutSeconds + " Seconds");
            // keep the current value when OK is pressed without moving the slider
            pendingTimeout = timeoutSeconds;
            SeekBar timeoutSlider = new SeekBar(context);
            timeoutSlider.setPadding(48, 48, 48, 48);
            // Progress 0 to 59 maps to 1 to 60 seconds through the i + 1 in the listener.
            timeoutSlider.setMax(59);
            timeoutSlider.setProgress(timeoutSeconds - 1);
            // The listener is attached after setProgress, so the initial slider position does not
            // overwrite pendingTimeout.
            timeoutSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    timeoutDialog.setTitle("Timeout: " + (i + 1) + " Seconds");
                    pendingTimeout = i + 1;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            alertDialogBuilder.setView(timeoutSlider);

            alertDialogBuilder.setPositiveButton(BaseActivity.messages.get("btn_txt_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            timeoutSeconds = pendingTimeout;
                            savePreference("timeoutIterations", (timeoutSeconds + ""));
                        }
                    });
            alertDialogBuilder.setNegativeButton(BaseActivity.messages.get("btn_txt_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            timeoutDialog = alertDialogBuilder.show();
        }
    }

    /**
     * Returns true, and shows the prompt, whenever config "v" exists and differs from
     * getVersionName. Accepting opens the same target as rateApp.
     */
    public boolean checkForUpdate() {
        boolean updateAvailable = false;
        String v = BaseActivity.messages.get("v");
        if (v != null && !v.equals(getVersionName())) {
            updateAvailable = true;
            new ConfirmDialog(context, BaseActivity.messages.get("txt_action_update"), BaseActivity.messages.get("msg_update") + v) {
                @Override
                public void onPositive(DialogInterface dialogInterface, int i) {
                    rateApp();
                }
            };
        }
        return updateAvailable;
    }
}
