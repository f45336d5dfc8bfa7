package cn.m4399.recharge.utils.common.network;

import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking JSON requests over HttpURLConnection; call it from a worker thread. Every failure
 * (network, status other than 2xx, body that is not a JSON object) gives null.
 */
public class HttpStack {
    protected static final String TAG = "HttpStack";
    private static final String CHARSET = "UTF-8";
    /**
     * The timeouts are in milliseconds: 10 s to connect and 15 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * This is used for both the connect and each read, so a slow but steady transfer never times
     * out.
     */
    private static final int DOWNLOAD_TIMEOUT = 15000;

    private HttpStack() {
    }

    public static HttpStack newHttpStack() {
        return new HttpStack();
    }

    /**
     * GET the url.
     */
    public JSONObject performRequest(String url) {
        return performRequest(url, null);
    }

    /**
     * POSTs params as a UTF-8 form when there are any, otherwise GETs the url.
     */
    public JSONObject performRequest(String url, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);

            // An empty map counts as no params and gives a GET.
            if (params != null && !params.isEmpty()) {
                // The body is encoded first so that its length is known for fixed-length mode.
                byte[] body = encodeParams(params).getBytes(CHARSET);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=" + CHARSET);
                // Fixed length sends Content-Length and streams the body without buffering all of
                // it in the connection.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    // The body stream is closed before getResponseCode, so the request is complete
                    // when the response is read.
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }

            // An error status returns here, before getInputStream, which would throw for it.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                FtnnLog.d(TAG, "performRequest " + url + " status: " + code);
                return null;
            }
            // A JSON array or plain text throws here and ends as null.
            return new JSONObject(readBody(conn.getInputStream()));
        } catch (Exception e) {
            FtnnLog.d(TAG, "performRequest " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // Disconnecting on every path releases the connection even when the body was never
                // read.
                conn.disconnect();
            }
        }
    }

    /**
     * GETs the url into target, telling the listener after each chunk written.
     *
     * @return true when the whole body is written; false when the listener stopped it, and the
     *         part written is deleted
     * @throws IOException on a network error or a status other than 200
     */
    public boolean download(String url, File target, OnDownloadingListener listener)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(DOWNLOAD_TIMEOUT);
        conn.setReadTimeout(DOWNLOAD_TIMEOUT);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Only 200 counts, so a 204 or 206 is an error too.
                throw new IOException("Http status " + conn.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length, and it goes to the listener as is.
            int total = conn.getContentLength();
            in = conn.getInputStream();
            // Any existing target is overwritten, and its directory must already exist.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long written = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                written += len;
                // The listener is asked after every chunk, so with an 8192-byte buffer a 1 MB body
                // calls it at least 128 times.
                if (!listener.onDownloading(written, total)) {
                    // The stream is closed before the delete so the file is not open when it is
                    // removed.
                    out.close();
                    out = null;
                    target.delete();
                    return false;
                }
            }
            return true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // If an exception is thrown, whatever was already written stays in target.
            conn.disconnect();
        }
    }

    public interface OnDownloadingListener {
        /**
         * @param total the announced length, -1 when unknown
         * @return false to stop the download
         */
        boolean onDownloading(long written, int total);
    }

    private String encodeParams(HashMap<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // This follows HashMap order, so the order of the parameters in the body is not fixed.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as empty, e.g. {a=null} gives "a=".
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                    .append(URLEncoder.encode(value, CHARSET));
        }
        return sb.toString();
    }

    private String readBody(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Decoding once after the whole body is read keeps a multi-byte character whole across
            // reads.
            return new String(bos.toByteArray(), CHARSET);
        } finally {
            in.close();
        }
    }
}
