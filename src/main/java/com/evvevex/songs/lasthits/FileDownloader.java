package com.evvevex.songs.lasthits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on the worker thread, and reports
 * each step as a local broadcast carrying the uri, path, cache file name and autoplay extras it
 * was given. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.evvevex.songs.lasthits.FileDownloader.action.CANCEL";

    private LocalBroadcastManager broadcaster;
    /**
     * The latest CANCEL time of each uri. A download of the uri requested at or before that time
     * is cancelled, one requested later is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here on the main thread, because onHandleIntent would only see it
        // after the running download ends. The running download checks the time between reads.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
            long timestamp = intent.getLongExtra("com.evvevex.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
            if (uri != null && !isCancelled(uri, timestamp)) {
                cancelTimes.put(uri, timestamp);
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
        final String to = intent.getStringExtra("com.evvevex.songs.lasthits.extra.TO_PATH");
        final long timestamp = intent.getLongExtra("com.evvevex.songs.lasthits.extra.TIMESTAMP", 0);
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            sendError(intent, "Nothing to download");
            return;
        }
        if (isCancelled(from, timestamp)) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);

        final File file = new File(to);
        boolean done = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.evvevex.songs.lasthits.extra.ACCEPT_HEADER");
            if (accept != null && !accept.isEmpty()) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + from;
            }
            else if (isUnacceptable(type, intent.getStringArrayListExtra("com.evvevex.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error = "Unacceptable content type " + type + ": " + from;
            }
            else {
                done = copy(connection, file, intent, from, timestamp);
            }
        }
        catch (IOException e) {
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (done) {
            send("DOWNLOADED", intent);
        }
        else {
            file.delete();
            // A cancel wins over the result, as in the playlist manager.
            if (isCancelled(from, timestamp)) {
                send("CANCELLED", intent);
            }
            else {
                sendError(intent, error);
            }
        }
    }

    /**
     * A content type matches when its media type, without parameters, equals one of the types,
     * ignoring case.
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim();
        for (String type : unacceptable) {
            if (mediaType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when cancelled. PROGRESS goes out for each further hundredth of a known
     * length (each 64 KB of an unknown one), and once at the end. A body shorter than its
     * Content-Length is an error.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent job, String from, long timestamp) throws IOException {
        final long total = connection.getContentLength();
        final long step = total > 0 ? total / 100 : 65536;
        long progress = 0;
        long lastSent = 0;
        byte[] buffer = new byte[8192];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled(from, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                if (progress - lastSent >= step) {
                    lastSent = progress;
                    sendProgress(job, progress, total);
                }
            }
        }
        finally {
            out.close();
            in.close();
        }
        if (total >= 0 && progress != total) {
            throw new IOException("Connection closed after " + progress + " of " + total + " bytes");
        }
        sendProgress(job, progress, total);
        return !isCancelled(from, timestamp);
    }

    private Intent broadcast(String name, Intent job) {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", job.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI"));
        intent.putExtra("com.evvevex.songs.lasthits.extra.TO_PATH", job.getStringExtra("com.evvevex.songs.lasthits.extra.TO_PATH"));
        intent.putExtra("com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", job.getStringExtra("com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", job.getBooleanExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = job.getParcelableExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void send(String name, Intent job) {
        broadcaster.sendBroadcast(broadcast(name, job));
    }

    private void sendProgress(Intent job, long progress, long total) {
        Intent intent = broadcast("PROGRESS", job);
        intent.putExtra("com.evvevex.songs.lasthits.extra.PROGRESS_BYTES", progress);
        // An unknown length (-1) goes out as 0, which shows no bar.
        intent.putExtra("com.evvevex.songs.lasthits.extra.TOTAL_BYTES", Math.max(total, 0));
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(Intent job, String message) {
        Intent intent = broadcast("ERROR", job);
        intent.putExtra("com.evvevex.songs.lasthits.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
