/*
 * Tests how MainActivity opens: the screen it shows and the config it saves on a plain launch, the
 * link it takes from shared text, and the clipboard service that reopens it. The share test reuses
 * one activity and delivers a second share through newIntent. The clipboard test builds the
 * service from the intent the app started and feeds it clips through the real ClipboardManager.
 */
package com.lanlanix.sharendownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest extends AppHost {

    @Test
    public void openShowsScreenAppliesConfigAndAsksForOverlay() {
        MainActivity activity = launch(null).get();

        assertEquals("Downloader", activity.getTitle().toString());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertEquals("Type or Share URL from other App:", activity.descriptionView.getText().toString());
        assertEquals("Show Links", activity.submitButton.getText().toString());
        assertTrue(activity.submitButton.isEnabled());
        assertEquals("* Available Videos to download *", activity.linksView.getText().toString());
        // The ad view holds one child after start, and the layout keeps no bottom padding.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adMobView)).getChildCount());
        assertEquals(0, activity.findViewById(R.id.linearlayout).getPaddingBottom());
        // Saved on the first start, with names and values as they stand.
        assertEquals("NE", pref("APPICON"));
        assertEquals(MainActivity.appId, pref("NEAPPID"));
        assertEquals("https://" + sites.host(), MainActivity.baseUrl);
        // Start may launch other activities for a result first, so the loop skips them until the
        // overlay request appears. If none is queued, this throws NullPointerException.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(overlay.getAction())) {
            overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.lanlanix.sharendownload", overlay.getDataString());
    }

    @Test
    public void sharedTextPutsItsLinkIntoTheField() {
        ActivityController<MainActivity> controller = launch("watch this https://example.com/v/clip");
        // Only the link is taken from the shared text; the words before it are dropped.
        assertEquals("https://example.com/v/clip", controller.get().urlInput.getText().toString());

        // A share that arrives while the activity is stopped is applied on restart, replacing the
        // field's earlier link.
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "and https://example.com/v/other"));
        controller.restart();
        assertEquals("https://example.com/v/other", controller.get().urlInput.getText().toString());
    }

    @Test
    public void clipboardMonitorOpensTheAppWithACopiedLink() {
        // After the activity's full lifecycle, the next started service is the clipboard monitor.
        launch(null).pause().stop().destroy();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent service = app.getNextStartedService();
        assertEquals(SNDClipboardMonitorService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records startService, so the service is built and started by hand from
        // the recorded intent.
        Robolectric.buildService(SNDClipboardMonitorService.class, service).create().startCommand(0, 1);
        // Starts made so far are cleared, so the queue then holds only what the listener starts.
        app.clearNextStartedActivities();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"));
        // Idling runs anything posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedActivity());

        clipboard.setPrimaryClip(ClipData.newPlainText("", "see https://example.com/v/clip"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The whole clip text is passed on; MainActivity picks the link out of it, as the share
        // test shows.
        assertEquals("see https://example.com/v/clip", opened.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
