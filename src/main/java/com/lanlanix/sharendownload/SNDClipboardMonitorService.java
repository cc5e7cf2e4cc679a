/*
 * Listens for clipboard changes while the service runs. When the first clip item's text contains
 * an http or https link, it starts MainActivity in a new task and passes the whole text as
 * EXTRA_TEXT. The listener is added in onCreate and removed in onDestroy, so it only fires between
 * the two.
 */
package com.lanlanix.sharendownload;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanlanix.sharendownload.util.DownloadUtil;

// watches the clipboard and opens the app with a copied link, as a share from another app does
public class SNDClipboardMonitorService extends Service {

    /**
     * Set in onCreate before the listener is added, so the listener never sees it null.
     */
    ClipboardManager clipboard;

    ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboard.getPrimaryClip();
            // An absent or empty clip is ignored, and only the first item is read.
            if (clip == null || clip.getItemCount() == 0) return;
            CharSequence text = clip.getItemAt(0).getText();
            if (text != null && DownloadUtil.matches(text.toString(), "https?://")) {
                Intent intent = new Intent(SNDClipboardMonitorService.this, MainActivity.class);
                // Needed because a service has no activity task of its own to start an activity
                // into.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipChangedListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
