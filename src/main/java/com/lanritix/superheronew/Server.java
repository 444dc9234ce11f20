/*
 * call captures the URL and token on the caller's thread, runs request on a pooled thread and
 * posts the answer to the main looper. send maps that answer to success or failure, and form
 * builds every query and body string.
 */
package com.lanritix.superheronew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the wallpaper server (its address is the server_url setting) on a background thread and
 * hands the JSON answer back on the main thread: null when the call failed or was refused. The
 * signed-in user's token goes with every call.
 */
final class Server {
    interface Callback {
        void onResult(JSONObject result);
    }

    /**
     * Cached pool: each concurrent call gets its own thread, and idle threads are reused.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    private Server() {
    }

    /** GET path when form is null, else POST the form; callback may be null. */
    static void call(Context context, final String path, final String form, final Callback callback) {
        final String url = context.getString(R.string.server_url) + path;
        // Read before the background task, so a sign-in or sign-out after the call starts does not
        // change it.
        final String token = LoginUtils.getToken(context);
        executor.execute(() -> {
            JSONObject result = null;
            try {
                result = request(url, form, token);
            } catch (IOException | JSONException e) {
                // Network and parse errors are logged and become a null answer, like a non-200
                // status.
                Log.w("Server", url, e);
            }
            final JSONObject answer = result;
            // A null callback makes a fire-and-forget call; the request still runs.
            if (callback != null) {
                mainThread.post(() -> callback.onResult(answer));
            }
        });
    }

    /** POSTs the form, then runs success when the server took it, else failure. */
    static void send(Context context, String path, String form, final Runnable success, final Runnable failure) {
        // Success needs only a non-null answer, that is status 200 with a JSON object body.
        call(context, path, form, result -> (result != null ? success : failure).run());
    }

    private static JSONObject request(String url, String form, String token) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (form != null) {
                // Enabling output turns the GET into a POST carrying the form bytes.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            // Only 200 counts; any other status, another 2xx included, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The body must be one JSON object; anything else throws JSONException, which call
                // turns into null.
                return new JSONObject(body.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A form or query string from name, value pairs. */
    static String form(Object... pairs) {
        StringBuilder form = new StringBuilder();
        try {
            // pairs alternate name and value, so their count must be even, and only values are
            // URL-encoded: ("wallpaper_id", 3, "text", "Calm and green") gives
            // wallpaper_id=3&text=Calm+and+green.
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return form.toString();
    }
}
