/*
 * Robolectric tests of the Show Links flow in MainActivity, run against the in-process config and
 * sites servers held by AppHost. Each test launches the activity, submits a link through the field
 * and button, lets the web view or the posted request finish, and then checks the list rows, the
 * header text in linksView, toasts and dialogs. The media files added before each test are what
 * SitesServer turns into pages, so every expected row and size below follows from their names and
 * lengths.
 */
package com.lanlanix.sharendownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowLinksTest extends AppHost {

    @Before
    public void media() throws Exception {
        // 300 KB of video, which the size test expects as 0.3 MB (300 / 1024 = 0.29, rounded up).
        mediaFile("clip.mp4", 300 * 1024);
        // 40 KB of audio, so SitesServer's size() gives "40.0 KB" (40960 / 1024.0).
        mediaFile("clip.mp3", 40 * 1024);
        // A third file of the same name that the process page lists as a File row; the row checks
        // below show it never reaches the list.
        mediaFile("clip.srt", 1024);
    }

    @Test
    public void ordinaryLinkListsTheSiteRows() throws Exception {
        MainActivity activity = launch(null).get();

        String link = "https://example.com/v/clip";
        // The link goes in unencoded after url=, and the server takes everything after url= and
        // then its last segment, clip, to pick the files.
        assertEquals("https://" + sites.host() + "/process?url=" + link, submit(activity, link));
        webViewPart(activity);

        // The process page lists mp3, mp4 and srt in file-name order; only the first two rows are
        // expected, each with its quality label.
        assertEquals("MP3 (Audio)\nMP4 (Video)\n", rows(activity));
        assertEquals("clip", activity.linksView.getText().toString());
        assertTrue(activity.submitButton.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Click on list iteam to download! Time: "));
    }

    @Test
    public void socialLinkGoesToTheOffHost() throws Exception {
        config.config.put("off", sites.host().replace("127.0.0.1", "localhost"));
        MainActivity activity = launch(null).get();

        String link = "https://www.instagram.com/p/clip";
        assertEquals("https://" + config.config.get("off") + "/process?url=" + link, submit(activity, link));
        webViewPart(activity);
        assertEquals("MP3 (Audio)\nMP4 (Video)\n", rows(activity));
    }

    @Test
    public void facebookStoryIsPostedToFbdown() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();

        // A story link loads nothing into the web view; its single mp4 row comes from the page
        // answered at /down.php.
        assertNull(submit(activity, "https://www.facebook.com/story/clip"));

        assertEquals("MP4\n", rows(activity));
        assertEquals("https://" + sites.host() + "/files/clip.mp4", MainActivity.linkList.get(0));
        assertEquals("clip", activity.linksView.getText().toString());

        // leaving the screen before the answer arrives
        activity.urlInput.setText("https://www.facebook.com/story/clip");
        // A second submit, then destroying the activity before pending work runs, checks that the
        // late answer leaves no adapter on the gone screen.
        activity.submitButton.performClick();
        controller.pause().stop().destroy();
        settle();
        assertNull(activity.listView.getAdapter());
    }

    @Test
    public void malformedFbdownHostIsShownAsAnError() {
        // Appending x turns the port into something like 54321x, which can't be parsed, so the
        // post fails and an Info dialog is expected instead of rows.
        config.config.put("fbdown", sites.host() + "x");
        MainActivity activity = launch(null).get();

        submit(activity, "https://www.facebook.com/story/clip");
        assertEquals("Info", shadowOf(dialog()).getTitle().toString());
        assertEquals("* Available Videos to download *", activity.linksView.getText().toString());
        assertTrue(activity.submitButton.isEnabled());
    }

    @Test
    public void mp3RowLoadsItsPageWithTheFormatKept() throws Exception {
        MainActivity activity = launch(null).get();
        showLinks(activity, "https://example.com/v/clip");

        // The first row is MP3, and processPage links non-video files to /convert/, so that page
        // is what gets loaded.
        shadowOf(activity.listView).performItemClick(0);
        assertEquals("mp3", MainActivity.selectedFormat);
        assertEquals("https://" + sites.host() + "/convert/clip.mp3", shadowOf(activity.webView).getLastLoadedUrl());
        webViewPart(activity);

        // The conversion page gives one row, with the size computed from the 40960-byte file.
        assertEquals("MP3 (40.0 KB)\n", rows(activity));
        assertEquals("(Show Size)", MainActivity.sizeList.get(0));
        assertEquals("https://" + sites.host() + "/files/clip.mp3", MainActivity.linkList.get(0));
    }

    @Test
    public void displayFileSizeShowsTheSizeInMegabytes() throws Exception {
        MainActivity activity = launch(null).get();
        // Choosing the option and confirming its dialog turns size display on, which the checked
        // state then shows.
        activity.onOptionsItemSelected(menuItem(activity, 3));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(menuItem(activity, 3).isChecked());

        showLinks(activity, "https://example.com/v/clip");
        // With sizes on, the 300 KB video row reads 0.3 MB, while the audio row keeps its quality
        // label.
        assertEquals("MP3 (Audio)\nMP4 Video (0.3 MB)\n", rows(activity));
    }

    @Test
    public void badInputIsRefused() throws Exception {
        // The text under "ty" is what the dialog for a YouTube link must show.
        config.config.put("ty", "YouTube links are not supported");
        MainActivity activity = launch(null).get();

        submit(activity, "");
        assertEquals("Please provide URL!", ShadowToast.getTextOfLatestToast());
        // A link without a scheme is refused before anything is loaded.
        submit(activity, "example.com/v/clip");
        assertEquals("Wrong Link!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        submit(activity, "https://www.youtube.com/watch?v=clip");
        assertEquals("YouTube links are not supported", shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        // No file is named nothing, so the process page has no rows and the header reports no
        // video.
        showLinks(activity, "https://example.com/v/nothing");
        assertEquals("", rows(activity));
        assertEquals("* No video available! *", activity.linksView.getText().toString());
    }
}
