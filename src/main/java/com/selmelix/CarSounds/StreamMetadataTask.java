package com.selmelix.CarSounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (/7.html) of the server of a live stream's URI.
 */
class StreamMetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface ShoutcastListeners {
        void retrievalCompleted(ShoutcastInfo shoutcastInfo);

        void retrievalFailed();
    }

    /** The page is a single short line; reading stops here in case a server sends more. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final ShoutcastListeners listener;

    StreamMetadataTask(ShoutcastListeners listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                return ShoutcastInfo.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    void completed(ShoutcastInfo shoutcastInfo) {
        listener.retrievalCompleted(shoutcastInfo);
    }

    @Override
    void failed() {
        listener.retrievalFailed();
    }
}
