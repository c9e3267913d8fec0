/*
 * Fetches URLs with HttpURLConnection, either blocking on the caller's thread through downloadUrl
 * or in an AsyncTask that reports to a handler on the UI thread. Both paths go through request,
 * which sends optional Cookie and User-Agent headers and follows redirects by hand up to
 * MAX_REDIRECTS. request collects the status, headers, body and last redirect address into a
 * Response. The async path stores that redirect address in the handler just before calling
 * onSuccess or onFailure.
 */
package com.velrinix.birend.videodownloader.helper;

import android.os.AsyncTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plain GET requests for the Facebook pages that are scraped. Redirects are followed here, not by
 * the connection, so the last one is known.
 */
public class SslDownloadHelper {
    /**
     * Ten redirects are followed; an eleventh 3xx answer is returned as the final response
     * instead, and so reaches onFailure as a non-2xx status.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * Answer handed to the UI thread: onSuccess for a 2xx answer, onFailure for any other answer
     * or an exception (statusCode 0, no headers and no body then).
     */
    public static abstract class CustomAsyncHttpResponseHandler {
        /**
         * Written in onPostExecute on the UI thread. A failure by exception leaves it unchanged,
         * so a reused handler keeps the previous request's value.
         */
        private URI mRedirectUri = null;

        public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

        public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

        /**
         * The address of the last redirect followed, null when there was none.
         */
        public URI getRedirectUri() {
            return mRedirectUri;
        }
    }

    /**
     * redirectUri stays null when no redirect was followed; body is never null once request
     * returns, only empty when the connection gave no stream.
     */
    private static class Response {
        private int statusCode;
        private Header[] headers;
        private byte[] body;
        private URI redirectUri;
    }

    /**
     * Runs on the calling thread. Returns the body as text, or null on any failure.
     */
    public static String downloadUrl(String url) {
        try {
            Response response = request(url, null, null);
            if (isSuccess(response.statusCode)) {
                // Always decoded as UTF-8, whatever charset the answer declares.
                return new String(response.body, Charset.forName("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void downloadUrlAsync(String url, String cookies, CustomAsyncHttpResponseHandler handler) {
        downloadUrlAsync(url, cookies, null, handler);
    }

    /**
     * Cookies go as the Cookie header when not null, the user agent when one is given.
     */
    public static void downloadUrlAsync(final String url, final String cookies, final String userAgent,
                                        final CustomAsyncHttpResponseHandler handler) {
        new AsyncTask<Void, Void, Response>() {
            // Set on the worker thread and read in onPostExecute; AsyncTask orders those two
            // steps, so the UI thread sees the value.
            private Exception mError = null;

            @Override
            protected Response doInBackground(Void... params) {
                try {
                    return request(url, cookies, userAgent);
                } catch (Exception e) {
                    // A null result is the signal onPostExecute checks for an exception.
                    mError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Response response) {
                if (response == null) {
                    handler.onFailure(0, null, null, mError);
                    return;
                }
                handler.mRedirectUri = response.redirectUri;
                if (isSuccess(response.statusCode)) {
                    handler.onSuccess(response.statusCode, response.headers, response.body);
                } else {
                    // A non-2xx answer gets a made-up exception such as "HTTP 404", alongside the
                    // real headers and body.
                    handler.onFailure(response.statusCode, response.headers, response.body,
                            new IOException("HTTP " + response.statusCode));
                }
            }
        }.execute();
    }

    private static boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    private static Response request(String url, String cookies, String userAgent) throws IOException, URISyntaxException {
        Response response = new Response();
        URL current = new URL(url);
        // redirects counts the redirects already followed, starting from zero on the first
        // connection.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Automatic redirects are off so that the loop sees each 3xx and can record its target
            // in redirectUri.
            connection.setInstanceFollowRedirects(false);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            try {
                int statusCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx without a Location header, e.g. 304, ends the loop and is returned as the
                // response.
                if (statusCode >= 300 && statusCode < 400 && location != null && redirects < MAX_REDIRECTS) {
                    current = new URL(current, location);
                    response.redirectUri = current.toURI();
                    continue;
                }
                response.statusCode = statusCode;
                response.headers = getHeaders(connection);
                // For error statuses getInputStream throws, so the error stream is read instead;
                // it may be null, which gives an empty body.
                InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response.body = in != null ? read(in) : new byte[0];
                return response;
            } finally {
                // Also runs on the continue path, so each hop's connection is closed before the
                // next one opens.
                connection.disconnect();
            }
        }
    }

    private static Header[] getHeaders(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key; it is left out of the
            // headers.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[headers.size()]);
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
