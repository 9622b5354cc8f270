/*
 * A request intent without an action is queued and handled on the IntentService worker thread. A
 * CANCEL intent is caught in onStartCommand and written into cancelTimes, which the worker checks
 * before connecting and after each read. onHandleIntent opens the connection, checks the status
 * and content type, and streams the body into the target file while broadcasting progress. It
 * deletes the partial file on cancel or error. Every broadcast copies the request's extras, so
 * receivers can match it to their own download.
 */
package com.mivorio.dev626263.app689520;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on the service's worker
 * thread. Sends the ACCEPT_HEADER and refuses answers of the UNACCEPTABLE_MIME_TYPES. Tells its
 * progress by local broadcasts (category DEFAULT) that carry the request's extras: DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE).
 * The CANCEL action stops the downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, as in EXTRA + "FROM_URI"; anyone sending requests or reading
     * broadcasts must build keys the same way.
     */
    private static final String EXTRA = "com.mivorio.dev626263.app689520.extra.";
    /**
     * A broadcast action is this prefix plus the event name, for example the prefix followed by
     * PROGRESS.
     */
    private static final String BROADCAST = "com.mivorio.dev626263.app689520.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.mivorio.dev626263.app689520.FileDownloader.action.CANCEL";

    // Time of the last cancel of each URI.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // A cancel is noted here, on arrival, so it reaches the download under way; the queue then
    // passes it by.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only cancels that name a URI are recorded. A missing TIMESTAMP uses the arrival time, so
        // every earlier request for that URI is stopped. The intent still goes on to super and is
        // queued, but onHandleIntent drops it because it has an action.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            this.cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when a cancel for its URI is stamped at or after the request's own
     * TIMESTAMP. For example, a request stamped 1000 is stopped by a cancel at 1000 or 1500, while
     * one stamped 2000 survives a cancel at 1500. A request without a TIMESTAMP reads as 0 and is
     * stopped by any recorded cancel.
     */
    private boolean isCancelled(Intent request) {
        final Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void send(String broadcast, Intent request, Intent extras) {
        final Intent intent = new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so event extras such as PROGRESS_BYTES added next
        // replace any key of the same name.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents and any other intent with an action end here; only action-less requests
        // are downloads.
        if (request == null || request.getAction() != null) {
            return;
        }
        // Checked before connecting, so a request cancelled while still queued sends CANCELLED
        // with no network traffic.
        if (isCancelled(request)) {
            send("CANCELLED", request, null);
            return;
        }
        File target = null;
        try {
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (request.getStringExtra(EXTRA + "ACCEPT_HEADER") != null) {
                    connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                }
                // Any status other than 200 becomes an ERROR whose message carries the code and
                // the reason text.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg". The refused list must therefore hold bare lowercase
                // types.
                final String type = connection.getContentType() == null ? ""
                        : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
                final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // getContentLength returns -1 when the size is unknown; clamping it to 0 marks
                // that case for the progress step and is the TOTAL_BYTES value receivers get.
                final long totalBytes = Math.max(connection.getContentLength(), 0);
                send("DOWNLOADING", request, null);

                target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(target);
                try {
                    final byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long lastStep = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked once per buffer, so a cancel takes effect within one read of at
                        // most 8192 bytes, and the partial file is gone before CANCELLED is sent.
                        if (isCancelled(request)) {
                            out.close();
                            target.delete();
                            send("CANCELLED", request, null);
                            return;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // PROGRESS at each whole percent, or each 64 KB when the size is unknown
                        final long step = totalBytes > 0 ? progressBytes * 100 / totalBytes : progressBytes >> 16;
                        if (step != lastStep) {
                            lastStep = step;
                            send("PROGRESS", request, new Intent()
                                    .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                    .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Sent only after the streams are closed and the connection is released, so the file
            // is complete when receivers hear of it.
            send("DOWNLOADED", request, null);
        } catch (IOException e) {
            // target is set only once the file path is reached, so a failure while connecting or
            // checking headers deletes no file.
            if (target != null) {
                target.delete();
            }
            // toString stands in for an exception without a message, so ERROR_MESSAGE always has
            // text.
            send("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
