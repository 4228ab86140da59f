/*
 * Fetches the status page from the same host and port as the stream, strips its HTML, and parses
 * the remaining comma-separated line into a ShoutcastInfo that onPostExecute hands to the
 * listener. Any exception in doInBackground, including a number that fails to parse, is caught
 * there, so the listener always receives a non-null result.
 */
package net.talnevik.soundtrackofpes2014;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a stream's server. A failed fetch or an
 * unreadable line gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server answers the status page only to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // Removing every tag leaves just the data line, so <html><body>12,1,…</body></html>
            // becomes 12,1,…; the body is decoded as UTF-8.
            return parse(body.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
        } catch (Exception e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The line holds current listeners, stream status, peak, max and unique listeners, bitrate
     * and the song title, which may itself hold commas.
     */
    private static ShoutcastInfo parse(String line) {
        // The limit of 7 keeps later commas in the title: 12,1,40,500,30,128,Song, Live gives the
        // title "Song, Live".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A non-numeric field throws NumberFormatException, which doInBackground catches and
        // answers with the empty info.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        // The title is not trimmed, so a space after the sixth comma stays in it.
        info.title = fields[6];
        return info;
    }

    // Not called once the task is cancelled.
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfo(info);
    }
}
