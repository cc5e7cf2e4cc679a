package com.lanlanix.sharendownload.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// useful methods for downloading
public class DownloadUtil {

    /**
     * This must be set before appendLog is used. Otherwise every write fails and is only printed
     * to stdout.
     */
    static public File logFile;

    // use this tag to filter adb log messages
    static public String logTag = "NE_DOWNLOADER";

    // get a size in megabytes for an url
    static public float toMegabytes (String url) {

        // fetch an integer for the url
        int size = fetchInt(url);

        // but if sizing failed, default to zero
        if (size == -1) size = 0;

        // return the file size in megabytes rounded to one decimal place
        return Math.round((float) size / (1024 * 1024) * 10.0F) / 10.0F;
    }

    // get a reg ex string match - first group only
    static public String firstGroup (String source, String regex) {

        // The result stays null on null input or no match.
        String result = null;
        if (source != null && regex != null)
        {
            // note: enabling DOTALL will make the period match all symbol
            Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(source);
            // I only need the first match - future ones will be discarded
            if (matcher.find()) result = matcher.group(1);
        }
        return result;
    }

    // fetch an integer for a url, -1 on failure
    static public int fetchInt (String url) {

        int result;
        try {
            // This blocks the calling thread until the task finishes. A non-numeric result or any
            // exception yields -1.
            result = Integer.parseInt(new SizeFetchTask().execute(url).get());
        } catch(Exception e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    // append a message to the log file
    static public void appendLog (String text, boolean append) {

        try {

            // Passing false truncates the file first. The file is opened and closed on every call.
            OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(DownloadUtil.logFile, append));
            outputStream.write(text + "\n");
            outputStream.close();

        } catch (Exception e) {
            System.out.println("############# Exception: File write failed: " + e.toString());
        }
    }

    // convenience method for checking if the permission to display overlays exists
    static public boolean canDrawOverlays (Context context) {

        // Below API 23 the overlay permission comes with install, and Settings.canDrawOverlays
        // does not exist there.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // only makes sense to use on Marshmallow or above
        else return Settings.canDrawOverlays(context);
    }

    /**
     * This uses find, so the regex may match anywhere unless it is anchored with ^. Null input
     * gives false.
     */
    static public boolean matches (String source, String regex) {

        boolean matches = false;
        if (source != null && regex != null)
            matches = Pattern.compile(regex, Pattern.DOTALL).matcher(source).find();

        return matches;
    }
}
