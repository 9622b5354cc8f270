/*
 * Fetches a stream server's status page off the main thread and reports the result. doInBackground
 * returns either a ListenerStats or an Integer error code, and onPostExecute tells the two apart
 * by type. The stream URL is kept in a field between the two calls, so the error report can name
 * it.
 */
package com.mivorio.dev626263.app689520;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on the stream's server) and hands its
 * ListenerStats to the listener on the main thread. A status page that can't be fetched (-1) or
 * read (-3) is first reported with the stream's URL; ListenerStats.empty() then stands for it.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    public interface ProgressListener {
        void onProgress(String url, int errorCode);

        void onComplete(ListenerStats stats);
    }

    private final ProgressListener listener;
    private String url;

    public MetadataFetchTask(final ProgressListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... urls) {
        this.url = urls[0];
        final Uri stream = Uri.parse(this.url);
        final ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html").openConnection();
            // SHOUTCAST servers answer their status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (Exception ex) {
            // Any failure to connect or read gives -1. This includes an HTTP error status, which
            // makes getInputStream throw.
            return -1;
        }
        try {
            // The page is decoded as UTF-8. A body without six leading integer fields makes parse
            // throw, which gives -3.
            return ListenerStats.parse(page.toString("UTF-8"));
        }
        catch (Exception ex) {
            return -3;
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        if (result instanceof Integer) {
            // The error report comes before onComplete, so the listener learns of the failure
            // before it gets the empty stats.
            this.listener.onProgress(this.url, (Integer) result);
            this.listener.onComplete(ListenerStats.empty());
        }
        else {
            this.listener.onComplete((ListenerStats) result);
        }
    }
}
