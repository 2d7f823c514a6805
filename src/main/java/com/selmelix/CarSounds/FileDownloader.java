/*
 * Runs as an IntentService. Each download request arrives as an intent carrying the source uri,
 * target path, an optional Accept header, the refused content types and an autoplay flag, and is
 * handled on the service's worker thread. A cancel intent is caught early in onStartCommand on the
 * main thread and sets a shared flag that the copy loop polls, so the two threads share
 * downloadingUri and cancelled. Every outcome is reported as a broadcast that names both the uri
 * and the path.
 */
package com.selmelix.CarSounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and reports
 * DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. An answer whose
 * content type starts with one of UNACCEPTABLE_MIME_TYPES (an error page, say) is an ERROR.
 * A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selmelix.CarSounds.FileDownloader.action.CANCEL";

    /**
     * Both fields are written on the worker thread and read or written from the main thread, hence
     * volatile.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is seen here on the main thread, so it stops the running download at once instead of
     * waiting behind it in the queue. It is still queued, where onHandleIntent drops it, so the
     * service stops itself as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
            // A cancel only counts for the uri being downloaded right now; a cancel for a queued
            // or finished uri leaves the flag untouched.
            if (fromUri != null && fromUri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.selmelix.CarSounds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selmelix.CarSounds.extra.TO_PATH");
        String accept = intent.getStringExtra("com.selmelix.CarSounds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.selmelix.CarSounds.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Reset before each request so a cancel left over from an earlier download does not stop
        // this one.
        cancelled = false;
        downloadingUri = fromUri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is a failure: a 404, for example, gives an IOException
            // whose message becomes the ERROR broadcast's message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // Lowercasing with Locale.US keeps the match independent of the device
                    // language, and the refused prefixes must be lowercase to ever match;
                    // "text/html" matches a type of "Text/HTML; charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(refused)) {
                        throw new IOException(fromUri + ": unacceptable content type " + type);
                    }
                }
            }
            send("DOWNLOADING", fromUri, toPath);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte buffer.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closing in finally releases both streams even when a read or write throws.
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                send("CANCELLED", fromUri, toPath);
            } else {
                Intent done = new Intent("com.selmelix.CarSounds.FileDownloader.broadcast.DOWNLOADED");
                // The request's autoplay flag is passed through unchanged, and is false when
                // absent.
                done.putExtra("com.selmelix.CarSounds.extra.AUTOPLAY", intent.getBooleanExtra("com.selmelix.CarSounds.extra.AUTOPLAY", false));
                send(done, fromUri, toPath);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = new Intent("com.selmelix.CarSounds.FileDownloader.broadcast.ERROR");
            error.putExtra("com.selmelix.CarSounds.extra.ERROR_MESSAGE", e.getMessage());
            send(error, fromUri, toPath);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing it means a cancel arriving after the download ended matches nothing.
            downloadingUri = null;
        }
    }

    private void send(String result, String fromUri, String toPath) {
        send(new Intent("com.selmelix.CarSounds.FileDownloader.broadcast." + result), fromUri, toPath);
    }

    private void send(Intent intent, String fromUri, String toPath) {
        // Every broadcast carries the default category and both FROM_URI and TO_PATH, so a
        // receiver can tell which item it concerns.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selmelix.CarSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.selmelix.CarSounds.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
}
