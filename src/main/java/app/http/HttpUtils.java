package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import api.ApiConfig;
import app.chat3.ChatSession;
import app.util.StreamUtils;
import json.JsonUtils;

/** Requests to the SDK's server: form bodies, response text, and one call with the SDK's headers. */
public final class HttpUtils {

    private HttpUtils() {
    }

    /** What the server answered: the status and the JSON body (null when there was none). */
    public static final class Reply {
        public final int status;
        public final Hashtable body;

        Reply(int status, Hashtable body) {
            this.status = status;
            this.body = body;
        }

        public boolean isSuccess() {
            // Any 2xx status counts, e.g. 200 or 204.
            return status / 100 == 2;
        }

        /** The body's "data" object, or an empty one. */
        public Hashtable data() {
            Object data = body == null ? null : body.get("data");
            // Never null, so callers can read keys without checking.
            return data instanceof Hashtable ? (Hashtable) data : new Hashtable();
        }

        /** The error code the server gave ({"error": {"code": ...}}), else the status. */
        public int errorCode() {
            Object error = body == null ? null : body.get("error");
            // A present code goes through ChatSession.asInt. An error object without "code", or no
            // error at all, falls back to the HTTP status, e.g. 404.
            return error instanceof Hashtable && ((Hashtable) error).containsKey("code") ? ChatSession.asInt(((Hashtable) error).get("code")) : status;
        }

        public String errorMessage() {
            Object error = body == null ? null : body.get("error");
            return error instanceof Hashtable ? ChatSession.asString(((Hashtable) error).get("message")) : "request failed with status " + status;
        }
    }

    public static String readStream(InputStream stream) {
        return StreamUtils.readString(stream);
    }

    /** Writes the map as a form body (key=value&..., UTF-8). */
    public static void writePostData(OutputStream out, Map<String, String> data) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(ChatSession.asString(entry.getValue()), "UTF-8"));
        }
        // Closing the stream ends the request body. The caller's stream is closed here even when
        // writing fails.
        try (OutputStream stream = out) {
            stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends a request to path on the SDK's server with the SDK's headers and, when given, a form body. */
    public static Reply send(String method, String path, Map<String, String> form) throws IOException {
        // Headers must be set before the connection sends anything.
        HttpURLConnection connection = ChatSession.addHeaders((HttpURLConnection) new URL(ApiConfig.getBaseUrl() + path).openConnection());
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            writePostData(connection.getOutputStream(), form);
        }
        // This call sends the request and waits for the status.
        int status = connection.getResponseCode();
        // For a non-2xx status getInputStream throws, so the body is read from getErrorStream,
        // which can be null when the server sent none.
        String text = readStream(status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
        Object body = JsonUtils.parse(text);
        // A body that is not a JSON object (an array, plain text or empty) leaves body null. The
        // status is still kept.
        return new Reply(status, body instanceof Hashtable ? (Hashtable) body : null);
    }
}
