/*
 * Runs a JDK HttpServer on a free loopback port. It records every request and answers each path
 * with the status and body set through serve, or 404 otherwise. route() installs, once per JVM, an
 * https handler that sends the game's hosts to whatever port test.server.port names at connect
 * time. So each new server takes over by setting that property, and close() resets it to 9. The
 * static helpers drive Robolectric's main looper: idleUntil polls a condition, settle runs a
 * drawer slide, and pressBack sends a back key down and up.
 */
package com.jalnolor.mafiaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Stands in for the game's server on 127.0.0.1. The app's fixed https URLs of the game's hosts
 * reach it through a URL stream handler; classic code reaches it through mafiaway.baseUrl.
 */
public class TestServer implements AutoCloseable {
    /**
     * One recorded request: uri is the path plus query as sent, body is decoded as UTF-8, and
     * contentType is the first Content-Type header or null.
     */
    public static final class Request {
        public final String method;
        public final String uri;
        public final String body;
        public final String contentType;

        Request(String method, String uri, String body, String contentType) {
            this.method = method;
            this.uri = uri;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /**
     * Only these hosts are redirected; any other https host fails with an IOException.
     */
    private static final List<String> HOSTS = List.of("app.example", "ios.game.example", "billing.example");

    /**
     * Concurrent collections, because the server thread writes while the test thread reads.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Key is the path without its query; value is an Integer status and a String body.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        route();
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    new String(in, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Content-Type")));
            // Lookup uses the path only, so a request to /ok?login=a matches serve("/ok").
            Object[] answer = answers.getOrDefault(path, new Object[] {404, "not found"});
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // The request was recorded before the reply is sent, so by the time the client has an
            // answer the test can see the request.
            exchange.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        });
        server.start();
        // The https handler reads this property on every connection, so redirected loads from now
        // on reach this instance.
        System.setProperty("test.server.port", String.valueOf(server.getAddress().getPort()));
    }

    /** Answers GET or POST on the path with the status and body. */
    public TestServer serve(String path, int status, String body) {
        answers.put(path, new Object[] {status, body});
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Request awaitRequest(String pathPrefix) {
        // Returns the earliest matching request; the prefix is matched against path and query
        // together.
        idleUntil(() -> requests.stream().anyMatch(r -> r.uri.startsWith(pathPrefix)));
        return requests.stream().filter(r -> r.uri.startsWith(pathPrefix)).findFirst().get();
    }

    @Override
    public void close() {
        server.stop(0);
        // Port 9 (discard) refuses connections here: the server is down.
        System.setProperty("test.server.port", "9");
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // The condition is checked after each idle, so tasks posted from background threads have
        // run; with a 10 ms sleep between rounds, it gives up with an AssertionError after 10 s.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a drawer's slide: Robolectric draws nothing, so its scroll is computed here. */
    public static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms advance the clock about a second, long enough for the drawer's slide
        // to finish.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Sends https requests for the game's hosts to the test server (JVM-wide, installed once). */
    public static synchronized void route() {
        // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on a
        // second call; the system property guards this across test classes.
        if (System.getProperty("test.server.routed") != null) {
            return;
        }
        System.setProperty("test.server.routed", "true");
        // Returning null for other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOSTS.contains(url.getHost())) {
                    throw new IOException("No network to " + url.getHost());
                }
                // Falls back to port 9 when no server has set the property, and keeps only the
                // path and query of the original URL.
                int port = Integer.parseInt(System.getProperty("test.server.port", "9"));
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

}
