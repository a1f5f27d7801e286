package com.cyrevik.almeaqli;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's "/7.html" page, whose body (maybe wrapped in
 * html and body tags) is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". The song title may itself hold commas.
 */
public class TrackInfoCallbacks extends AudioCacheConnection<String, TrackInfo> {
    /**
     * Gets the stream's info, or null when the page could not be read or understood.
     */
    public interface Listener {
        void onTrackInfoReady(TrackInfo info);
    }

    private final Listener listener;

    public TrackInfoCallbacks(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            // Keeps the stream's protocol, host and port and replaces only the path; a port of -1
            // (none in the url) means the protocol default.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast servers send the stream itself instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s each to connect and to read; a timeout throws and ends as null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any reply but 200 gives null, the same as an unreadable page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the status page body; null when it is short or malformed.
     */
    static TrackInfo parse(String body) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas in the title:
        // "5,1,9,100,8,128,A, B" gives title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or any of the first six not an integer, gives null.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Null is passed on too, so the listener must handle it.
        listener.onTrackInfoReady(info);
    }
}
