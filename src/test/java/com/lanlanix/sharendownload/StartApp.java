/*
 * A manual run that reuses the tests' AppHost helpers and prints MainActivity's screen after an
 * optional share is shown as links.
 */
package com.lanlanix.sharendownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stand-ins, launches MainActivity as the launcher does,
 * or as a share of -Dshare=<text>, lets the config load, presses Show Links when the field holds
 * a link, and prints the screen. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        String shared = System.getProperty("share");
        // An empty -Dshare counts as none, so the activity starts as from the launcher.
        MainActivity activity = launch(shared == null || shared.isEmpty() ? null : shared).get();
        String link = activity.urlInput.getText().toString();
        // Media files are added only when the field holds a link, so a bare launch just prints the
        // first screen.
        if (!link.isEmpty()) {
            mediaFile("clip.mp4", 300 * 1024);
            mediaFile("clip.mp3", 40 * 1024);
            showLinks(activity, link);
        }
        System.out.println("\n" + screen(activity) + "\n");
    }
}
