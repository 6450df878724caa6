/*
 * Blocking HTTP helpers. doPost sends a POST with an optional UTF-8 body and returns the response
 * text or null, and parseParameters turns a string like "a=1&b=2" into decoded key-value pairs.
 * Callers such as the billing code run doPost on background threads.
 */
package ru.lorvator.keepers.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {
    private static final String LOG_TAG = "HttpUtil";

    public static Map<String, String> parseParameters(String input)
    {
        Map<String, String> parameters = new HashMap<String, String>();

        String params[] = input.split("&");
        for (String p : params)
        {
            // A limit of -1 keeps an empty value, so "a=" maps a to "". Each pair needs an "=", or
            // reading keyval[1] throws. A repeated key keeps its last value.
            String keyval[] = p.split("=", -1);
            parameters.put(Uri.decode(keyval[0]), Uri.decode(keyval[1]));
        }

        return parameters;
    }

    public static String doPost(String requestURL, String postDataParams) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(requestURL).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);

            // A chunk length of 0 uses the default chunk size, so the body streams without being
            // buffered in full.
            conn.setChunkedStreamingMode(0);

            // When no body is given, nothing is written and the request goes out with an empty
            // body.
            if(postDataParams != null) {
                byte[] outputBytes = postDataParams.getBytes(StandardCharsets.UTF_8);

                conn.setRequestProperty("Content-Length", Integer.toString(outputBytes.length));

                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(outputBytes);
                os.flush();
                os.close();
            }

            int responseCode=conn.getResponseCode();

            // Only status 200 returns a body. Any other status, or any exception, returns null
            // after the connection is disconnected in finally.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return IOUtils.toString(conn.getInputStream());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    public static class PostRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            return null;
        }
    }
}
