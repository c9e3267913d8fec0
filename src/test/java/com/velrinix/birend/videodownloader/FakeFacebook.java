/*
 * Stands in for the network in tests with an HTTP server on the loopback address, on a port the OS
 * picks. The port is published as a system property. The first instance in a JVM installs an https
 * handler that rewrites each URL into a request to that server and wraps the connection. The
 * server trims the path, records the request and its cookie, and answers from a table: an exact
 * path key is used first, and a key with a query part overrides it when its path matches and the
 * request's query contains that part. Paths with no answer get 404, and after stop any https
 * request fails with an IOException until a new instance starts.
 */
package com.velrinix.birend.videodownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on this machine answering for Facebook's Graph API and sites. Every https://HOST/PATH
 * that the app opens through java.net.URL goes to it as /HOST/PATH; the Graph version segment and
 * double slashes are dropped, so answers are keyed as "graph.facebook.com/me/likes", or with a part
 * of the query that the request must hold, as "graph.facebook.com/me/likes?after=A1".
 */
public class FakeFacebook {
    /**
     * The port is read again on every https connection, so each new instance's port takes effect;
     * the same name plus ".routed" marks that the handler is installed.
     */
    private static final String PORT = "fakefacebook.port";

    /** Requests as "host/path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The Cookie header of each request that had one, keyed by "host/path". */
    public final Map<String, String> cookies = new ConcurrentHashMap<>();
    /**
     * Each value is {status, body} or {status, body, Location}; a later call for the same key
     * replaces the earlier one.
     */
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FakeFacebook() throws IOException {
        // Port 0 lets the OS choose a free port, and a backlog of 0 leaves the server's default in
        // place.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // A JVM accepts a URL stream handler factory only once, so the flag property guards the
        // call. Later instances rely on the installed Router, which reads the current port.
        if (System.getProperty(PORT + ".routed") == null) {
            System.setProperty(PORT + ".routed", "true");
            // Returning null for other protocols leaves them with the JVM's own handlers; only
            // https is routed.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Router() : null);
        }
    }

    public void answer(String hostAndPath, String body) {
        answers.put(hostAndPath, new String[]{"200", body});
    }

    public void fail(String hostAndPath, int status) {
        answers.put(hostAndPath, new String[]{String.valueOf(status), ""});
    }

    public void redirect(String hostAndPath, String location) {
        // The empty body and the third element make handle send a 302 with a Location header.
        answers.put(hostAndPath, new String[]{"302", "", location});
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(PORT);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Slash runs collapse and the leading slash goes, then a graph version segment is removed.
        // For example /graph.facebook.com/v2.8/me/likes becomes graph.facebook.com/me/likes. A
        // trailing slash is kept, so "x/" and "x" are different keys.
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "")
                .replaceFirst("^(graph\\.facebook\\.com/)v\\d+\\.\\d+/", "$1");
        // The raw query is neither decoded nor normalised before it is recorded and matched.
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query != null ? "?" + query : ""));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            // Only the latest Cookie header is kept per path, and the key leaves out the query.
            cookies.put(path, cookie);
        }
        String[] answer = answers.getOrDefault(path, new String[]{"404", ""});
        for (Map.Entry<String, String[]> entry : answers.entrySet()) {
            String[] key = entry.getKey().split("\\?", 2);
            // The match is a substring test, so "after=A1" also matches "after=A12". If several
            // query keys match, the one met last in the map's unordered iteration wins. For
            // example "m.facebook.com/friends/center/friends/?ppk=1" serves a request to that path
            // whose query is ppk=1.
            if (key.length == 2 && key[0].equals(path) && query != null && query.contains(key[1])) {
                answer = entry.getValue();
            }
        }
        if (answer.length > 2) {
            exchange.getResponseHeaders().add("Location", answer[2]);
        }
        byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
        // HttpServer reads a length of -1 as no body, so empty answers such as 404 and 302 send no
        // content.
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends https://HOST/PATH to the server as /HOST/PATH. */
    private static class Router extends URLStreamHandler {
        /**
         * With no port property, no server is running, so the request fails instead of reaching
         * the real network.
         */
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty(PORT);
            if (port == null) {
                throw new IOException("No network: " + url);
            }
            URL local = new URL("http://127.0.0.1:" + port + "/" + url.getHost() + url.getFile());
            return new LocalConnection(url, (HttpURLConnection) local.openConnection());
        }
    }

    /**
     * Hands everything on to the local connection, but applies chunked mode only once output is
     * on: the Facebook SDK asks for it on every request, and a GET would then fail.
     */
    private static class LocalConnection extends HttpURLConnection {
        private final HttpURLConnection target;
        /**
         * Records that chunked mode was asked for, so it can be applied if output is turned on
         * later.
         */
        private boolean chunked;

        LocalConnection(URL url, HttpURLConnection target) {
            super(url);
            this.target = target;
        }

        @Override public void setChunkedStreamingMode(int chunkLength) {
            chunked = true;
            // The requested chunk length is not passed on; 0 makes HttpURLConnection use its
            // default chunk size.
            if (target.getDoOutput()) target.setChunkedStreamingMode(0);
        }
        @Override public void setDoOutput(boolean doOutput) {
            target.setDoOutput(doOutput);
            // Covers callers that ask for chunked mode before turning output on.
            if (doOutput && chunked) target.setChunkedStreamingMode(0);
        }
        @Override public boolean getDoOutput() { return target.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { target.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { target.setUseCaches(useCaches); }
        @Override public void setConnectTimeout(int timeout) { target.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { target.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { target.setInstanceFollowRedirects(follow); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { target.setRequestMethod(method); }
        @Override public String getRequestMethod() { return target.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { target.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { target.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return target.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return target.getRequestProperties(); }
        @Override public void connect() throws IOException { target.connect(); }
        @Override public void disconnect() { target.disconnect(); }
        /**
         * Always false, since the local connection never goes through a proxy.
         */
        @Override public boolean usingProxy() { return false; }
        @Override public OutputStream getOutputStream() throws IOException { return target.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return target.getInputStream(); }
        @Override public InputStream getErrorStream() { return target.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return target.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return target.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return target.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return target.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return target.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return target.getHeaderFields(); }
        @Override public String getContentType() { return target.getContentType(); }
        @Override public int getContentLength() { return target.getContentLength(); }
        @Override public String getContentEncoding() { return target.getContentEncoding(); }
    }
}
