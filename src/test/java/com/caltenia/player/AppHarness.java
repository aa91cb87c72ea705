/*
 * Gives every test a freshly started MainActivity, its WebView (found by walking the view tree)
 * and the object registered as AndroidTv. After each test it stops any HTTP server the test
 * opened. Scripts sent to the page land in one static list that startApp clears. await reads that
 * list through the seen cursor so each match is used once, and serve answers paths with fixed
 * responses while counting hits per path.
 */
package com.caltenia.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Starts MainActivity as Android does and drives it as its page would: through the registered AndroidTv
// bridge, reading every script that Java evaluates into the page. Servers run on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public abstract class AppHarness {

    /**
     * Records each script before the usual shadow handling, which still keeps the callback for
     * tests to answer.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and every test; startApp must clear it first.
         */
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected MainActivity.AndroidTvBridge bridge;
    /**
     * Written from the server's handler thread, hence a concurrent map. A path never requested has
     * no entry and gives null.
     */
    protected final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    /**
     * Index just past the script await last matched. JUnit makes a new instance for each test, so
     * it starts at 0.
     */
    private int seen;

    @Before
    public void startApp() {
        RecordingWebView.SCRIPTS.clear();
        // setup runs the activity's full start-up lifecycle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = findWebView(activity.getWindow().getDecorView());
        bridge = (MainActivity.AndroidTvBridge) shadowOf(webView).getJavascriptInterface("AndroidTv");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Searches depth-first, and the first WebView met is returned.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = findWebView(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    protected static List<String> scripts() {
        return RecordingWebView.SCRIPTS;
    }

    protected static String lastScript() {
        // Throws IndexOutOfBoundsException when nothing has been recorded.
        return scripts().get(scripts().size() - 1);
    }

    // Runs the main looper for up to appMs of the app's clock, giving background threads time, until a
    // script holding fragment is evaluated after the one matched last; returns it.
    protected String await(String fragment, long appMs) throws InterruptedException {
        // Each pass runs due main-thread work and scans from seen. It then sleeps 5 ms of real
        // time for other threads and advances the clock 50 ms. With appMs 5000 the list is checked
        // at 0, 50, and so on up to 5000 (101 checks); with 0 it is checked once.
        for (long t = 0; ; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> all = scripts();
            for (int i = seen; i < all.size(); i++) {
                if (all.get(i).contains(fragment)) {
                    seen = i + 1;
                    return all.get(i);
                }
            }
            // The failure message lists the scripts after the last match, to show what arrived
            // instead.
            if (t >= appMs) fail("no script with " + fragment + " in " + all.subList(seen, all.size()));
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    // Serves body at path with status (for a redirect, body is the Location); returns its URL.
    protected String serve(final String path, final int status, final byte[] body) throws IOException {
        // One server per test, created on the first call. Port 0 takes any free port, and later
        // calls add paths to the same server.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer matches contexts by path prefix and throws IllegalArgumentException if the
        // same path is registered twice.
        server.createContext(path, new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                hits.merge(path, 1, Integer::sum);
                // Any 3xx status counts as a redirect; a length of -1 tells HttpServer that no
                // body follows.
                boolean redirect = status / 100 == 3;
                if (redirect) exchange.getResponseHeaders().set("Location", new String(body, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(status, redirect ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!redirect) out.write(body);
                }
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected String serve(String path, int status, String body) throws IOException {
        return serve(path, status, body.getBytes(StandardCharsets.UTF_8));
    }
}
