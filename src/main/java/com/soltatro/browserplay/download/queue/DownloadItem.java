/*
 * Plain data holder that Gson writes and reads by field name, so renaming a field drops its value
 * from saved lists.
 */
package com.soltatro.browserplay.download.queue;

/**
 * One video to download, as saved in DownloadBatch and DownloadStorage. size is a decimal byte
 * count; chunked items are fetched chunk by chunk and may have no size.
 */
public class DownloadItem {
    public String name;
    public String link;
    public String type;
    public String size;
    public String page;
    public String website;
    public boolean chunked;
}
