/*
 * Tests what happens after a link's rows are listed: a row click queues a DownloadManager request,
 * the title field renames the file, and storage permission gates the download. It also covers
 * mailing the log, the storage menu, and the debug log written into the storage path. Each test
 * starts with clip.mp4 and clip.mp3 in the media folder. listed launches the app and runs the full
 * show-links flow for one link, with storage permission granted or left out.
 */
package com.lanlanix.sharendownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.lanlanix.sharendownload.util.DownloadUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppHost {
    /**
     * The permission the download click asks for; tests grant it up front or answer the request by
     * hand.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void media() throws Exception {
        // Both files exist before any launch, so the page for the link lists them; each is 1024
        // zero bytes.
        mediaFile("clip.mp4", 1024);
        mediaFile("clip.mp3", 1024);
    }

    private MainActivity listed(boolean permission) throws Exception {
        // Granting before launch lets a row click download at once; leaving it out makes the click
        // ask first.
        if (permission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = launch(null).get();
        showLinks(activity, "https://example.com/v/clip");
        return activity;
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void directRowDownloadsIntoTheStorageFolder() throws Exception {
        MainActivity activity = listed(true);

        // Row 1 is the clip.mp4 row, as the request asserts below show.
        shadowOf(activity.listView).performItemClick(1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("https://" + sites.host() + "/files/clip.mp4", request.getUri().toString());
        assertEquals("clip.mp4", request.getTitle().toString());
        // The destination is the saved storage path, then /ShareNDownload/, then the name taken
        // from the title.
        assertEquals(Uri.fromFile(new File(pref("__STORAGE_PATH__") + "/ShareNDownload/clip.mp4")), request.getDestination());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download has started."));

        // The title view supplies the file name. "../x" is refused with a toast and no new
        // request, so the count stays at 1.
        activity.linksView.setText("../x");
        shadowOf(activity.listView).performItemClick(1);
        assertEquals(1, downloads().getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid file name"));
    }

    @Test
    public void downloadWaitsForTheStoragePermission() throws Exception {
        MainActivity activity = listed(false);

        shadowOf(activity.listView).performItemClick(1);
        // Robolectric never answers a permission request, so the test feeds the result back by
        // hand with the same request code, 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Do not have access to Storage!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        // With the rationale flag set, a second click raises a fresh request instead of staying
        // silent.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(activity.listView).performItemClick(1);
        assertNotSame(denied, shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The grant carries out the download that was waiting, with no further click: one request,
        // for clip.mp4.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads().getRequestCount());
        assertEquals("clip.mp4", shadowOf(downloads().getRequest(0)).getTitle().toString());
    }

    @Test
    public void titleRenamesTheFileOnceRowsAreShown() throws Exception {
        MainActivity activity = launch(null).get();
        // Before any rows are shown, a click on the title opens no dialog.
        activity.linksView.performClick();
        assertNull(dialog());

        showLinks(activity, "https://example.com/v/clip");
        activity.linksView.performClick();
        assertEquals("Filename", shadowOf(dialog()).getTitle().toString());
        EditText name = (EditText) shadowOf(dialog()).getView();
        // The rename dialog starts with the current name, "clip", without its extension.
        assertEquals("clip", name.getText().toString());
        name.setText("holiday");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("holiday", activity.linksView.getText().toString());

        activity.linksView.performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("  ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("holiday", activity.linksView.getText().toString());
    }

    @Test
    public void reportErrorMailsTheLogPreferringGmail() throws Exception {
        MainActivity withoutLog = launch(null).get();
        // With no log file (startHost sets logFile to null), menu item 6 starts nothing and only
        // toasts "file".
        shadowOf(withoutLog).clearNextStartedActivities();
        withoutLog.onOptionsItemSelected(menuItem(withoutLog, 6));
        assertNull(shadowOf(withoutLog).getNextStartedActivity());
        assertEquals("file", ShadowToast.getTextOfLatestToast());

        // With a handler of this package installed, the mail intent is addressed to that package.
        installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"),
                "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        // The show-links run writes the log first, so the mail has a file to attach as
        // EXTRA_STREAM.
        MainActivity activity = listed(true);
        shadowOf(activity).clearNextStartedActivities();
        activity.onOptionsItemSelected(menuItem(activity, 6));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals(Uri.fromFile(DownloadUtil.logFile), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void storageMenuChoosesTheDownloadRoot() {
        MainActivity activity = launch(null).get();
        String internal = Environment.getExternalStorageDirectory().getAbsolutePath();

        // On this device item 10000 is checked and item 10001 is hidden; item 10002 only shows the
        // version.
        assertTrue(menuItem(activity, 10000).isChecked());
        assertEquals("Internal Storage", menuItem(activity, 10000).getTitle().toString());
        assertFalse(menuItem(activity, 10001).isVisible());
        assertEquals("Version 1.7", menuItem(activity, 10002).getTitle().toString());
        assertEquals(internal, pref("__STORAGE_PATH__"));

        // Choosing item 10000 writes the internal root back over any other saved path.
        activity.savePreference("__STORAGE_PATH__", "/elsewhere");
        activity.onOptionsItemSelected(menuItem(activity, 10000));
        assertEquals(internal, pref("__STORAGE_PATH__"));
    }

    @Test
    public void debugLogIsWrittenIntoTheStoragePath() throws Exception {
        // The storage path points at a temp folder, so the log is written where the test can read
        // it.
        File storage = temp.newFolder("storage");
        RuntimeEnvironment.getApplication().getSharedPreferences("SNDGitaInc", Context.MODE_PRIVATE)
                .edit().putString("__STORAGE_PATH__", storage.getPath()).commit();
        MainActivity activity = listed(true);

        String log = new String(Files.readAllBytes(new File(storage, "ShareAndDownload_dubug.log").toPath()));
        // The log's first line names the button handler and appId; a later line records the
        // process url built from the link.
        assertTrue(log.startsWith("buttonShowLinksOnClick: " + MainActivity.appId + "\n"));
        assertTrue(log.contains("urlLink: https://" + sites.host() + "/process?url=https://example.com/v/clip"));
    }
}
