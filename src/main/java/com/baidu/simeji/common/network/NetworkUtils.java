/*
 * Sends a body to a URL by HTTP POST and reports only whether the server answered 200. The String
 * variant sends UTF-8 JSON as it is. The byte variant gzips the body in memory and marks the
 * request with Content-Encoding gzip. Both go through one private method, which opens the
 * connection, sets the timeouts, writes the body, reads the status and disconnects once a
 * connection exists. An IOException anywhere becomes false, so callers never see an exception.
 */
package com.baidu.simeji.common.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP POSTs to the statistics server: true only for HTTP 200, false when it can't be reached.
 */
public class NetworkUtils {

    /**
     * Used for both the connect timeout and the read timeout, and each limit applies on its own.
     */
    private static final int TIMEOUT_MS = 15000;

    public static boolean post(String url, String body) {
        return post(url, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", false);
    }

    public static boolean postGzip(String url, byte[] body) {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // Closing the GZIP stream at the end of the try block writes the gzip trailer, so the
        // buffer is only read after the block; reading it inside would give a truncated stream.
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(body);
        } catch (IOException e) {
            return false;
        }
        return post(url, gzipped.toByteArray(), "application/octet-stream", true);
    }

    private static boolean post(String url, byte[] body, String contentType, boolean gzip) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            // Closing the output stream completes the request body before getResponseCode waits
            // for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Every other status counts as failure, including 201 and 204.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
