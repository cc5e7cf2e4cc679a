/*
 * Tests the options menu items and the server config the app reads at start. ConfigServer entries
 * set before launch decide the site host, message dialogs, update prompts and translations. Menu
 * items are then driven through onOptionsItemSelected and dialog buttons, and the results are read
 * as started intents, saved preferences, toasts or the page the WebView was asked to load. Several
 * tests launch twice to show what is saved at one start and used at the next.
 */
package com.lanlanix.sharendownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuAndConfigTest extends AppHost {

    /**
     * Takes the next started activity off Robolectric's queue, so each call sees a later start.
     * Returns null when nothing was started.
     */
    private static String started(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Makes an ACTION_VIEW for this uri resolvable, which matters once checkActivities(true) is
     * on.
     */
    private static void resolvable(String uri) {
        installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), "some.app", "some.app.Viewer");
    }

    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        // Every dialog shown since the last ShadowDialog.reset, in the order shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return messages;
    }

    @Test
    public void organizationSwitchesTheSiteHost() throws Exception {
        // Same server under another host name, so the organization host can be told apart from the
        // normal one.
        config.config.put("9xorg", sites.host().replace("127.0.0.1", "localhost"));
        MainActivity activity = launch(null).get();

        // The first selection of item 5 sets isOrganization to "checked", and links are then
        // processed on the 9xorg host.
        activity.onOptionsItemSelected(menuItem(activity, 5));
        assertEquals("checked", pref("isOrganization"));
        assertEquals("https://" + config.config.get("9xorg") + "/process?url=https://example.com/v/clip",
                submit(activity, "https://example.com/v/clip"));

        activity.onOptionsItemSelected(menuItem(activity, 5));
        assertEquals("unchecked", pref("isOrganization"));
        // The second selection unchecks the item and puts baseUrl back on the normal host.
        assertEquals("https://" + sites.host(), MainActivity.baseUrl);
    }

    @Test
    public void timeoutSliderStartsOnTheCurrentTimeoutAndSavesTheChoice() {
        MainActivity activity = launch(null).get();

        activity.onOptionsItemSelected(menuItem(activity, 4));
        // The slider's progress is the timeout minus one: 15 seconds gives 14, and progress 29
        // reads as 30 seconds. The title follows the slider before any button is pressed.
        assertEquals("Timeout: 15 Seconds", shadowOf(dialog()).getTitle().toString());
        SeekBar slider = (SeekBar) shadowOf(dialog()).getView();
        assertEquals(14, slider.getProgress());
        slider.setProgress(29);
        assertEquals("Timeout: 30 Seconds", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button saves the choice as the string "30".
        assertEquals("30", pref("timeoutIterations"));

        activity.onOptionsItemSelected(menuItem(activity, 4));
        assertEquals(29, ((SeekBar) shadowOf(dialog()).getView()).getProgress());
        ((SeekBar) shadowOf(dialog()).getView()).setProgress(4);
        // The negative button drops the move to 5 seconds; the saved 30 stays.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(30, MainActivity.timeoutSeconds);

        // The static is set back to 15, and a new launch restores 30 from the saved preference.
        MainActivity.timeoutSeconds = 15;
        launch(null);
        assertEquals(30, MainActivity.timeoutSeconds);
    }

    @Test
    public void videoDemoOpensYoutubeAppElseTheWebPage() {
        MainActivity activity = launch(null).get();
        shadowOf(activity).clearNextStartedActivities();

        // With activity checks off, Robolectric accepts any intent, so the app's first choice, the
        // vnd.youtube uri, is what gets started.
        activity.onOptionsItemSelected(menuItem(activity, 0));
        assertEquals("vnd.youtube:FswOZ6TCcMs", started(activity));

        // Once checks are on, only intents with a registered handler resolve, so the app falls
        // back to the web page registered here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        resolvable("https://www.youtube.com/watch?v=ZR630sJM_eU");
        activity.handleServerError("Server error!");
        activity.onOptionsItemSelected(menuItem(activity, 0));
        assertEquals("https://www.youtube.com/watch?v=ZR630sJM_eU", started(activity));
    }

    @Test
    public void updateOpensTheStoreOnceANewerVersionIsKnown() {
        // With vc at 8 the update item is enabled and opens the store's market uri.
        config.config.put("vc", "8");
        MainActivity activity = launch(null).get();
        shadowOf(activity).clearNextStartedActivities();

        assertTrue(menuItem(activity, 1).isEnabled());
        activity.onOptionsItemSelected(menuItem(activity, 1));
        assertEquals("market://details?id=com.lanlanix.sharendownload", started(activity));

        // With activity checks on and no market handler, the app toasts instead of starting
        // anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onOptionsItemSelected(menuItem(activity, 1));
        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // With vc at 7 the item is disabled, yet selecting it still opens the ds link.
        config.config.put("vc", "7");
        config.config.put("ds", "https://store.example/sharendownload");
        resolvable("https://store.example/sharendownload");
        activity = launch(null).get();
        assertFalse(menuItem(activity, 1).isEnabled());
        activity.onOptionsItemSelected(menuItem(activity, 1));
        assertEquals("https://store.example/sharendownload", started(activity));
    }

    @Test
    public void supportsOpensTheFacebookPage() {
        MainActivity activity = launch(null).get();
        shadowOf(activity).clearNextStartedActivities();

        activity.onOptionsItemSelected(menuItem(activity, 2));
        // Item 2 first asks in a "Like Us" dialog; the positive button opens the page on the web.
        assertEquals("Like Us", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.facebook.com/samplepage", started(activity));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 4000000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        activity.onOptionsItemSelected(menuItem(activity, 2));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/samplepage", started(activity));
    }

    @Test
    public void serverMessagesAreShownAndMessageMBlocksShowLinks() {
        // The m, i and otm entries each show as a dialog, in that order. otmlink is opened by the
        // otm dialog's positive button, and an IP entry equal to the current address leaves the
        // saved address as it was.
        config.config.put("m", "Service paused");
        config.config.put("i", "New version soon");
        config.config.put("otm", "Read our news");
        config.config.put("otmlink", "https://news.example/");
        config.config.put("IP", config.address());
        MainActivity activity = launch(null).get();
        shadowOf(activity).clearNextStartedActivities();

        assertEquals(List.of("Service paused", "New version soon", "Read our news"), shownMessages());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://news.example/", started(activity));
        assertEquals(config.address(), pref("IP"));

        // While m is set, Show Links shows m again and loads no page.
        submit(activity, "https://example.com/v/clip");
        assertEquals("Service paused", shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        // With m and i removed and the dialog record cleared, the next launch shows no message
        // dialog, even though otm is still set.
        activity.onBackPressed();
        config.config.remove("m");
        config.config.remove("i");
        ShadowDialog.reset();
        launch(null);
        assertEquals(List.of(), shownMessages());
    }

    @Test
    public void otherVersionPromptsAnUpdateAndBlocksShowLinks() {
        // A version other than the app's own raises an update prompt at start. After that prompt
        // is dismissed, Show Links shows an Update dialog and loads nothing.
        config.config.put("v", "1.8");
        MainActivity activity = launch(null).get();
        assertEquals("Please update Share & Download to version 1.8", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);

        submit(activity, "https://example.com/v/clip");
        assertEquals("Update", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void offlineStartOrBadServerAddressBlocksShowLinks() {
        // The trailing x makes the saved address unusable. The start shows the
        // MalformedURLException, and the button stays enabled, but a submit is refused with the
        // network message.
        RuntimeEnvironment.getApplication().getSharedPreferences("SNDGitaInc", Context.MODE_PRIVATE)
                .edit().putString("IP", config.address() + "x").commit();
        MainActivity unreachable = launch(null).get();
        assertTrue(unreachable.submitButton.isEnabled());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("java.net.MalformedURLException"));
        submit(unreachable, "https://example.com/v/clip");
        assertEquals("Please open Share & Download while connected to network!", shadowOf(dialog()).getMessage().toString());
        unreachable.onBackPressed();

        // With no active network, start only toasts, and a submit is refused with the same
        // message.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = launch(null).get();
        assertEquals("You are NOT conncted", ShadowToast.getTextOfLatestToast());

        submit(activity, "https://example.com/v/clip");
        assertEquals("Please open Share & Download while connected to network!", shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void translationsAreFetchedAndUsedFromTheNextStart() {
        config.languages.put("fr_FR", Map.of("button_caption", "Afficher les liens", "hl", "fr_FR"));
        MainActivity activity = launch(null).get();
        assertEquals("Show Links", activity.submitButton.getText().toString());
        assertEquals("Afficher les liens", pref("button_caption"));

        activity = launch(null).get();
        assertEquals("Afficher les liens", activity.submitButton.getText().toString());
    }

    @Test
    public void backShowsTheLoadedInterstitialThenCloses() throws Exception {
        MainActivity activity = launch(null).get();
        // Back on a fresh start finishes the activity and leaves messages empty.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(com.lanlanix.sharendownload.util.BaseActivity.messages.isEmpty());

        activity = launch(null).get();
        showLinks(activity, "https://example.com/v/clip");
        // After links have been shown, back still finishes, but messages now holds at least one
        // entry.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(com.lanlanix.sharendownload.util.BaseActivity.messages.isEmpty());
    }

    @Test
    public void overlayPermissionIsAskedAgainWhenRefused() {
        MainActivity activity = launch(null).get();
        shadowOf(activity).clearNextStartedActivities();

        // A result of 0 for the overlay request brings up the "You need to allow permission"
        // dialog. The negative button starts nothing, while the positive button opens the overlay
        // settings for a result.
        activity.onActivityResult(MainActivity.permissionRequestCode, 0, null);
        assertEquals("You need to allow permission", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.onActivityResult(MainActivity.permissionRequestCode, 0, null);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
    }
}
