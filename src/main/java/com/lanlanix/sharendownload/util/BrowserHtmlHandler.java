/*
 * Receives a page's HTML from JavaScript, pulls download options out of it with regular
 * expressions, and appends them to MainActivity's labelList, formatList, sizeList and linkList.
 * Each accepted option adds one entry to all four lists, so the same index in each list describes
 * one option. MP3 mode reads a single name, size and link; otherwise every "Download Now" block in
 * the page is scanned. Each path through processHTML ends by calling onHtmlProcessed so the
 * subclass can act on the filled lists.
 */
package com.lanlanix.sharendownload.util;

import android.webkit.JavascriptInterface;

import com.lanlanix.sharendownload.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// this is used by webView to process the page HTML passed in from JavaScript
public abstract class BrowserHtmlHandler {

    /**
     * Called after processing whether or not any option was added, so an implementation should
     * check the lists rather than assume entries exist.
     */
    public abstract void onHtmlProcessed ();

    @JavascriptInterface
    public void processHTML (String html) {

        // Null or whitespace-only HTML skips all parsing and goes to the branch that only logs and
        // fires the callback.
        if (html != null && !html.trim().equals(""))
        {
            // make sure to label new videos if indicated
            html = html.replaceAll("\">New</div>", "\"><span>New</span></div>");

            if (MainActivity.selectedFormat.equals("mp3"))
            {
                DownloadUtil.appendLog("MP3: Found match in browser", true);

                // Each capture is the text found after the label and two tags, e.g. "Name :
                // <td><b> Song </b>" yields "Song".
                String name = DownloadUtil.firstGroup(html, "Name :\\s*<[^>]+?>\\s*<[^>]+?>\\s*([^<>]+?)\\s*<[^>]+?>");
                String size = DownloadUtil.firstGroup(html, "size :\\s*<[^>]+?>\\s*<[^>]+?>\\s*([^<>]+?)\\s*<[^>]+?>");
                String link = DownloadUtil.firstGroup(html, "<a href=\"([^\"]*?)\"\\s.*?Download MP3");
                DownloadUtil.appendLog("title: " + name, true);
                DownloadUtil.appendLog("size: " + size, true);
                DownloadUtil.appendLog("downloadLink: " + link, true);
                // All three values must be found, or none of the four lists grows.
                if (name != null && size != null && link != null)
                {
                    MainActivity.videoTitle = name;

                    MainActivity.labelList.add("MP3 (" + size + ")");
                    MainActivity.formatList.add("mp3");
                    // The MP3 size appears only in the label; sizeList gets the placeholder
                    // instead.
                    MainActivity.sizeList.add("(Show Size)");
                    MainActivity.linkList.add(link.replaceAll("&amp;", "&"));
                }
            }
            else
            {
                DownloadUtil.appendLog("NON MP3: Found match in browser", true);

                // Falls back to "Video" when the page has no title tag.
                MainActivity.videoTitle = DownloadUtil.firstGroup(html, "<title>([^<]*)</title>");
                if (MainActivity.videoTitle == null) MainActivity.videoTitle = "Video";

                // Groups are 1 format, 2 quality text, 3 span text (a size or "(Show Size)") and 4
                // the link before "Download Now"; DOTALL lets the lazy gaps span lines.
                String regex = "\">\\s*([^<>]+?)\\s*?</div>.*?\">\\s*([^<>]+?)\\s*?</div>.*?<span>\\s*([^<>]+?)\\s*?</span>.*?<a href=\"([^\"]*?)\"\\s.*?Download Now";
                Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(html);
                while (matcher.find())
                {
                    String url = matcher.group(4).replaceAll("&amp;", "&");
                    if (url.indexOf("//") == 0) url = "https:" + url;
                    else if (!DownloadUtil.matches(url, "^http.*")) url = MainActivity.baseUrl + url;

                    DownloadUtil.appendLog(matcher.group(1)
                            + " " + matcher.group(2)
                            + " " + matcher.group(3)
                            + " " + url, true);

                    // SRT rows are dropped only when their size is given; "(Show Size)" rows are
                    // kept whatever the format.
                    if (!matcher.group(3).equals("(Show Size)"))
                    {
                        if (!matcher.group(1).toUpperCase().equals("SRT"))
                        {
                            MainActivity.labelList.add(matcher.group(1).toUpperCase() + " (" + matcher.group(2) + ")");
                            MainActivity.formatList.add(matcher.group(1).toLowerCase());
                            MainActivity.sizeList.add(matcher.group(3));
                            MainActivity.linkList.add(url);
                        }
                    }
                    else
                    {
                        // toMegabytes blocks on a size fetch for each such row, and a failed fetch
                        // shows "0.0 MB"; 5452595 bytes shows as 5.2.
                        if (MainActivity.displayFileSize) MainActivity.labelList.add(matcher.group(1).toUpperCase() + " " + matcher.group(2) + " (" + DownloadUtil.toMegabytes(url) + " MB)");
                        else MainActivity.labelList.add(matcher.group(1).toUpperCase() + " (" + matcher.group(2) + ")");

                        MainActivity.formatList.add(matcher.group(1).toLowerCase());
                        MainActivity.sizeList.add(matcher.group(3));
                        MainActivity.linkList.add(url.replaceAll("&amp;", "&"));
                    }
                }
            }
            onHtmlProcessed();
        }
        else
        {
            DownloadUtil.appendLog("NO match in browser", true);
            onHtmlProcessed();
        }
    }
}
