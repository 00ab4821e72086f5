/*
 * Feeds hand-built requests to MainActivity's WebViewClient and checks which of them OfflineCache
 * answers and when the network is used. A local HttpServer answers every path with "file " plus
 * the request URI and counts each request it gets; since requests reach it as a proxy, the URI is
 * the full absolute URL, so a body shows which URL was fetched. A null response means the WebView
 * fetches the resource itself.
 */
package com.obnotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WebView's requests, with the JVM's http proxy pointed at a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Atomic because the server increments it on its own thread while the test reads it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer network;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below for http.proxyPort.
        network = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        network.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = ("file " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        network.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(network.getAddress().getPort()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) shadowOf(activity).getContentView();
        client = shadowOf(web).getWebViewClient();
    }

    @After
    public void tearDown() {
        // Stops the server and clears both proxy properties, so later tests do not send http
        // traffic to a closed port.
        network.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Only the URL, method and headers vary; the other getters return false, and the call goes
     * straight to shouldInterceptRequest as the WebView would make it.
     */
    private WebResourceResponse load(String method, String url, Map<String, String> headers) {
        return client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void cdnFileIsDownloadedOnceThenServedFromDisk() throws Exception {
        WebResourceResponse first = load("GET", "http://cdn.jsdelivr.net/npm/a.js", Collections.emptyMap());
        // The server's "text/javascript; charset=utf-8" header comes back split into a MIME type
        // and an encoding.
        assertEquals("text/javascript", first.getMimeType());
        assertEquals("utf-8", first.getEncoding());
        assertEquals("file http://cdn.jsdelivr.net/npm/a.js", body(first));
        assertEquals("file http://cdn.jsdelivr.net/npm/a.js",
                body(load("GET", "http://cdn.jsdelivr.net/npm/a.js", Collections.emptyMap())));
        // The second load was served from disk: the server saw only the first.
        assertEquals(1, hits.get());
    }

    @Test
    public void staleCopyServesWhenTheNetworkFails() throws Exception {
        load("GET", "http://unpkg.com/b.js", Collections.emptyMap());
        network.stop(0);
        // Every file under filesDir/offline is made eight days old, with the server already
        // stopped, so the second load can only come from the old copy.
        for (File f : new File(activity.getFilesDir(), "offline").listFiles()) {
            f.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        }
        assertEquals("file http://unpkg.com/b.js", body(load("GET", "http://unpkg.com/b.js", Collections.emptyMap())));
        // A CDN URL with no copy on disk and no network gives null.
        assertNull(load("GET", "http://unpkg.com/never-fetched.js", Collections.emptyMap()));
    }

    @Test
    public void otherRequestsGoToTheNetworkAsUsual() {
        // A host other than the CDN hosts, a gstatic path not handled, a POST and a ranged GET all
        // return null, and none of them reaches the server.
        assertNull(load("GET", "http://example.org/a.js", Collections.emptyMap()));
        assertNull(load("GET", "http://www.gstatic.com/other/a.js", Collections.emptyMap()));
        assertNull(load("POST", "http://cdn.jsdelivr.net/npm/a.js", Collections.emptyMap()));
        assertNull(load("GET", "http://cdn.jsdelivr.net/npm/a.js", Collections.singletonMap("Range", "bytes=0-9")));
        assertEquals(0, hits.get());
    }
}
