/*
 * Holds the app's connectivity checks and its single HTTP path. Every request goes through open(),
 * which rewrites the address with resolve() and sets the timeouts, and then through read(), which
 * accepts only 2xx answers. The GET helpers build on getBytes, while the form and multipart POSTs
 * build their body in memory and hand it to send. Failures of every kind, a non-2xx status
 * included, come back as null rather than as exceptions.
 */
package com.velreto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.velreto.service.DBService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The network state and every HTTP request of the app. The setting {@code velreto.server} (a
 * Java system property such as {@code http://127.0.0.1:8080}) sends {@code http://HOST/path?q}
 * to {@code $velreto.server/HOST/path?q}; unset, the real host is used.
 */
public class NetUtil {
    public static final String SERVER_SETTING = "velreto.server";
    /**
     * The value is in milliseconds and applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;

    public static boolean checkNet(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A null active network, whether there is no connection or no manager, means offline.
        return info != null && info.isConnected();
    }

    public static boolean isWIFI(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the user chose to hide pictures and the phone is off Wi-Fi. */
    public static boolean isHiddenPic(Context context) {
        // Wi-Fi is tested first, so on Wi-Fi the config item is never read.
        return !isWIFI(context)
                && "1".equals(DBService.getSharedDBService(context).getConfigItem("hiddenPic"));
    }

    /** The device's id, sent with requests as "imei". */
    public static String getIMEI(Context context) {
        // The secure ANDROID_ID setting is what callers send under the imei name; null becomes an
        // empty string.
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The address a request for {@code url} really goes to, after the velreto.server setting. */
    public static String resolve(String url) {
        // The property is read on every call, so setting it at runtime redirects all later
        // requests.
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        String rest = scheme < 0 ? url : url.substring(scheme + 3);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/" + rest;
    }

    /** Form-encodes the parameters, UTF-8. */
    public static String encode(Map<String, String> params) {
        // Entries are joined in the map's iteration order, and a null or empty map gives ""; a
        // null value is sent as an empty value, so {a=x y, b=null} gives a=x+y&b=.
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported by Java, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** GET; the body, or null on any failure. */
    public static String httpGet(String url) {
        byte[] body = getBytes(url);
        // The body is always decoded as UTF-8, whatever charset the server names.
        return body == null ? null : new String(body, java.nio.charset.Charset.forName("UTF-8"));
    }

    /** GET of {@code url?params}; the body, or null on any failure. */
    public static String httpGet(String url, Map<String, String> params) {
        String query = encode(params);
        if (query.length() == 0) {
            return httpGet(url);
        }
        // The separator is & when the address already has a query, so a?x=1 plus b=2 gives
        // a?x=1&b=2.
        return httpGet(url + (url.indexOf('?') < 0 ? "?" : "&") + query);
    }

    /** Form POST; the body, or null on any failure. */
    public static String httpPost(String url, Map<String, String> params) {
        // A null map posts an empty body.
        byte[] form = encode(params).getBytes(java.nio.charset.Charset.forName("UTF-8"));
        return send(url, "application/x-www-form-urlencoded", form);
    }

    /** POST of a ready body with its content type; the answer, or null on any failure. */
    public static String send(String url, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            // The body is fully written and closed before read() asks for the response code.
            out.close();
            byte[] answer = read(conn);
            return answer == null ? null : new String(answer, "UTF-8");
        } catch (IOException e) {
            // Any I/O error ends as null, including a timeout and a malformed address
            // (MalformedURLException is an IOException).
            return null;
        } finally {
            if (conn != null) {
                // The connection is disconnected on every path: success, a null answer or an
                // exception.
                conn.disconnect();
            }
        }
    }

    /** GET; the raw body, or null on any failure. */
    public static byte[] getBytes(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            return read(conn);
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static byte[] read(HttpURLConnection conn) throws IOException {
        // Any status outside 200 to 299 gives null before the body is read, so error pages never
        // reach callers.
        if (conn.getResponseCode() / 100 != 2) {
            return null;
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // Reading stops at the end of the stream, and the whole body is held in memory.
        in.close();
        return out.toByteArray();
    }

    /**
     * Multipart form POST of the parameters and, when {@code file} is not null, the file as the
     * part {@code fileField}; the answer, or null on any failure.
     */
    public static String postMultipart(String url, Map<String, String> params, String fileField,
            File file) {
        // With a null file, only the parameters are sent.
        Map<String, File> files = new LinkedHashMap<String, File>();
        if (file != null) {
            files.put(fileField, file);
        }
        return postMultipart(url, params, files);
    }

    /**
     * Multipart form POST of the parameters, then each file under its part name; the answer, or
     * null on any failure, a file that can't be read included.
     */
    public static String postMultipart(String url, Map<String, String> params,
            Map<String, File> files) {
        // The boundary is made from the current time; each part starts with --boundary, and the
        // body ends with --boundary--.
        String boundary = "----velreto" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // params must not be null here, unlike in encode; all parameters come before any file,
            // in the map's order.
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + e.getKey() + "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue())
                        + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                // Each file part carries its field name and the file's own name, and is always
                // typed application/octet-stream.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + e.getKey() + "\"; filename=\"" + e.getValue().getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(e.getValue());
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                in.close();
                body.write("\r\n".getBytes("UTF-8"));
            }
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // A missing or unreadable file makes the whole post give null, and no request is sent.
            return null;
        }
        // The whole body, files included, is built in memory before it is sent.
        return send(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }
}
