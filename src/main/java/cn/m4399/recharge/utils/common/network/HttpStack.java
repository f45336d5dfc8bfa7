package cn.m4399.recharge.utils.common.network;

import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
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
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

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

            if (params != null && !params.isEmpty()) {
                byte[] body = encodeParams(params).getBytes(CHARSET);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=" + CHARSET);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                FtnnLog.d(TAG, "performRequest " + url + " status: " + code);
                return null;
            }
            return new JSONObject(readBody(conn.getInputStream()));
        } catch (Exception e) {
            FtnnLog.d(TAG, "performRequest " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String encodeParams(HashMap<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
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
            return new String(bos.toByteArray(), CHARSET);
        } finally {
            in.close();
        }
    }
}
