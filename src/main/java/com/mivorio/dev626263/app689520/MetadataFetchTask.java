package com.mivorio.dev626263.app689520;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on the stream's server) and hands its
 * ListenerStats to the listener on the main thread; ListenerStats.empty() when it can't be had.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    public interface Listener {
        void onMetadataFetched(ListenerStats stats);
    }

    private final Listener listener;

    public MetadataFetchTask(final Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... urls) {
        final Uri stream = Uri.parse(urls[0]);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html").openConnection();
            // SHOUTCAST servers answer their status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                return ListenerStats.parse(page.toString("UTF-8"));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (Exception ex) {
            return ListenerStats.empty();
        }
    }

    @Override
    protected void onPostExecute(final Object stats) {
        this.listener.onMetadataFetched((ListenerStats) stats);
    }
}
