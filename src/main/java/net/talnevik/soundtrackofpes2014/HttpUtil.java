/*
 * Static helpers that FileDownloader uses in order: openConnection configures a GET request
 * without connecting, isUnacceptableContentType lets the caller inspect the response type
 * (connecting on first use), and downloadTo checks the status, streams the body to a file and
 * reports progress. The ProgressListener is told the expected length once through addBytes and
 * then the running total after each buffer; returning true aborts. downloadTo always disconnects
 * the connection, whether it returns or throws. A file left incomplete by a stop or by a read or
 * write failure is deleted.
 */
package net.talnevik.soundtrackofpes2014;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpUtil {

    /**
     * Told the content length (-1 when unknown) once, then the bytes read so far after each
     * buffer; answering true from onProgress stops the download.
     */
    public interface ProgressListener {
        boolean onProgress(long progressBytes);
        void addBytes(long bytes);
    }

    private HttpUtil() {
    }

    /**
     * An unconnected GET connection that follows redirects. accept and userAgent are sent when
     * not null.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        // The cast requires an http or https URL; a connection of any other scheme fails with
        // ClassCastException.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }

    /**
     * True when the response's media type (the content type before any ';') is one of types,
     * ignoring case. Connects when not yet connected.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        // A response with no content type is treated as acceptable.
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // For "text/html; charset=UTF-8" the media type is "text/html", which matches "TEXT/HTML"
        // in types.
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (mediaType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. A non-2xx response throws an IOException. When the
     * listener stops the download or reading fails, the partial file is deleted.
     */
    public static void downloadTo(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                // A non-2xx status such as 404 throws before the file is opened, so an existing
                // file at that path is left untouched.
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            // getContentLength gives -1 when the server sends no length.
            listener.addBytes(conn.getContentLength());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                boolean stopped = false;
                int count;
                // stopped is tested before the next read, so a stop takes effect right after the
                // buffer just written; with reads of 8192 and then 1000 bytes, onProgress sees
                // 8192 and then 9192.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    stopped = listener.onProgress(bytesRead);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // complete also stays false when read or write throws, so the partial file is
                // removed in that case too.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
