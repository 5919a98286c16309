/*
 * Routes every http and https URL the JVM opens to one loopback HttpServer, keyed by host plus
 * file, and logs each request it answers. The first call to any public method creates the page map
 * and the request log, starts the server and installs a process-wide URL handler factory. That
 * factory can be set only once per JVM, and keeping the state in system properties means later
 * sandboxes find the map and skip a second start. Tests register pages with serve, and the server
 * answers an exact path plus query first, then the path alone, then 404.
 */
package com.soltatro.browserplay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: sends every http and https URL that the app opens to a server on this machine,
 * keeping host and path, so the app's fixed addresses are served by pages the tests write.
 * Its state lives in the system properties, as Robolectric loads this class once per sandbox.
 */
public final class LocalWeb {

    private LocalWeb() {
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Object[]> pages() {
        Object pages = System.getProperties().get("localweb.pages");
        if (pages == null) {
            pages = new ConcurrentHashMap<String, Object[]>();
            System.getProperties().put("localweb.pages", pages);
            System.getProperties().put("localweb.requests", new CopyOnWriteArrayList<String>());
            start((Map<String, Object[]>) pages);
        }
        return (Map<String, Object[]>) pages;
    }

    /** "GET host/path Range" lines of the requests served so far. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        // Called for its side effect: the log exists only after the server has started.
        pages();
        return (List<String>) System.getProperties().get("localweb.requests");
    }

    public static void serve(String url, String html) {
        serve(url, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static void serve(String url, String contentType, byte[] body) {
        serve(url, contentType, body, body.length);
    }

    /** Serves body but announces length as its Content-Length (for files too large to write). */
    public static void serve(String url, String contentType, byte[] body, long length) {
        // The length is boxed as a Long, which the handler casts back when it answers.
        pages().put(key(url), new Object[] {contentType, body, length});
    }

    public static void remove(String url) {
        pages().remove(key(url));
    }

    private static String key(String url) {
        try {
            URL u = new URL(url);
            return "/" + u.getHost() + (u.getFile().isEmpty() ? "/" : u.getFile());
        } catch (IOException e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Map<String, Object[]> pages) {
        try {
            // Port 0 picks a free port on the loopback address.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The raw path starts with /host, the same form key builds; the log drops that
                // leading slash.
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                String range = exchange.getRequestHeaders().getFirst("Range");
                ((List<String>) System.getProperties().get("localweb.requests"))
                        .add(exchange.getRequestMethod() + " " + path.substring(1)
                                + (query == null ? "" : "?" + query) + (range == null ? "" : " " + range));
                Object[] page = pages.get(query == null ? path : path + "?" + query);
                if (page == null) {
                    page = pages.get(path);
                }
                if (page == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = (byte[]) page[1];
                long length = (Long) page[2];
                int from = 0;
                int status = 200;
                if (range != null && range.startsWith("bytes=")) {
                    // Only the start of the range is honoured and it is clamped to the body:
                    // "bytes=100-" on a 16-byte body gives from 16, so nothing is written.
                    from = (int) Math.min(body.length, Long.parseLong(range.substring(6, range.indexOf('-'))));
                    status = 206;
                }
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // A 16-byte body cannot match a multi-megabyte announced length, so the header is
                // set by hand and 0 passed as an unfixed length; HEAD requests pass -1 for no
                // body.
                if (length != body.length) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                    exchange.sendResponseHeaders(status, head ? -1 : 0);
                } else {
                    exchange.sendResponseHeaders(status, head ? -1 : body.length - from);
                }
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body, from, body.length - from);
                    } catch (IOException ignored) {
                        // the client stopped reading
                    }
                }
                exchange.close();
            });
            server.start();
            // base is created before the factory is installed, so the relative URL built from it
            // keeps base's built-in http handler and its connection does not come back through
            // this factory.
            final URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            URL.setURLStreamHandlerFactory(protocol -> {
                // Returning null leaves the built-in handlers for other protocols such as file and
                // jar.
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new URL(base, "/" + u.getHost() + (u.getFile().isEmpty() ? "/" : u.getFile())).openConnection();
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                        // Any proxy is ignored; every connection goes to the local server.
                        return openConnection(u);
                    }

                    @Override
                    protected int getDefaultPort() {
                        // Keeps the usual default ports for URLs that name none.
                        return "https".equals(protocol) ? 443 : 80;
                    }
                };
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
