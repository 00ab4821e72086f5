/*
 * Serves WebView requests for a fixed set of CDN hosts from files in the app's private storage,
 * downloading each file the first time it is asked for. A caller checks handles() for the URL and
 * then calls get(). get() keys the cache by a hex digest of the full URL and serves a fresh copy
 * straight from disk. It refetches a copy that is stale or missing, and serves the stale copy when
 * the network fails. serve() rebuilds the response from the body file plus a companion file
 * holding the stored Content-Type string.
 */
package com.obnotor.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache offline zasobów CDN (jsdelivr, Google Storage itd.). Przy pierwszym
 * wejściu pobiera plik z sieci i zapisuje go lokalnie, przy kolejnych czyta
 * z dysku.
 */
final class OfflineCache {

    /**
     * Seven days in milliseconds, 604,800,000. The last factor is long, so the product is a long.
     */
    private static final long MAX_AGE = 7 * 24 * 60 * 60 * 1000L; // tydzień
    /**
     * Hosts are matched as whole strings, so a subdomain of a listed host is not handled.
     */
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "cdn.jsdelivr.net", "storage.googleapis.com",
            "cdn.tailwindcss.com", "cdnjs.cloudflare.com",
            "fonts.googleapis.com", "fonts.gstatic.com",
            "www.gstatic.com", "unpkg.com"
    ));

    private OfflineCache() {
    }

    /**
     * A URI with no host returns false, as does any host not in the set.
     */
    static boolean handles(Uri uri) {
        String host = uri.getHost();
        if (host == null || !HOSTS.contains(host)) return false;
        // z gstatic obsługujemy wyłącznie biblioteki Firebase
        if ("www.gstatic.com".equals(host)) {
            String path = uri.getPath();
            // A null path counts as not handled, the same as any path outside that prefix.
            return path != null && path.startsWith("/firebasejs/");
        }
        return true;
    }

    /**
     * Returns null whenever the request is not answered here: a non-GET request, a Range request,
     * an unusable directory, or a failed fetch with no stored copy.
     */
    static WebResourceResponse get(Context context, WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        // zapytań o fragmenty pliku (Range) nigdy nie buforujemy,
        // żeby nie zapisać uciętego pliku
        for (String key : request.getRequestHeaders().keySet()) {
            if ("range".equalsIgnoreCase(key)) return null;
        }
        // The full URL, including the query string, is the cache key, so the same file requested
        // with different query parameters is stored twice.
        String url = request.getUrl().toString();
        File dir = new File(context.getFilesDir(), "offline");
        if (!dir.exists() && !dir.mkdirs()) return null;
        // The digest gives a fixed-length name that can be used as a file name. The body is stored
        // as .bin and the Content-Type string as .type.
        String name = sha1(url);
        File file = new File(dir, name + ".bin");
        File meta = new File(dir, name + ".type");

        // Both files must exist to count as cached. Freshness comes from the body file's
        // modification time, which is when its temporary file was written. A copy written 3 days
        // ago is served without touching the network; one written 8 days ago is refetched.
        boolean cached = file.exists() && meta.exists();
        if (cached && System.currentTimeMillis() - file.lastModified() < MAX_AGE) {
            return serve(file, meta);
        }

        // pobieranie do pliku tymczasowego, poprawny plik podmieniamy atomowo
        File tmp = new File(dir, name + ".tmp");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);
            String agent = request.getRequestHeaders().get("User-Agent");
            if (agent != null) connection.setRequestProperty("User-Agent", agent);
            // Any status but 200 counts as a failed fetch. The old copy is served if there is one,
            // otherwise null is returned.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return cached ? serve(file, meta) : null;
            }
            // The raw header value is stored with its parameters, such as "text/css;
            // charset=utf-8", so serve() can split out the type and the charset later.
            String mime = connection.getContentType();
            if (mime == null) mime = "application/octet-stream";
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[65536];
                int read;
                // Copies in 64 KiB chunks until read() signals the end of the stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            connection.disconnect();
            try (OutputStream out = new FileOutputStream(meta)) {
                out.write(mime.getBytes(StandardCharsets.UTF_8));
            }
            // The old body is removed so the rename can put the new download in its place. If the
            // rename fails, the method returns null.
            if (file.exists()) file.delete();
            if (!tmp.renameTo(file)) return null;
            return serve(file, meta);
        } catch (Exception e) {
            // Drops a partial download, so the next attempt writes a new temporary file from
            // scratch.
            tmp.delete();
            return cached ? serve(file, meta) : null;
        }
    }

    /**
     * Opens a new body stream on every call. Any error while reading the type file gives null.
     */
    private static WebResourceResponse serve(File file, File meta) {
        try {
            String stored;
            try (InputStream in = new java.io.FileInputStream(meta)) {
                byte[] bytes = new byte[(int) meta.length()];
                int n = in.read(bytes);
                // n is -1 for an empty type file. Math.max keeps the length at 0, so stored
                // becomes an empty string.
                stored = new String(bytes, 0, Math.max(0, n), StandardCharsets.UTF_8);
            }
            // "text/css; charset=utf-8" gives mime "text/css". The lowercase search then finds
            // "charset=" and skips its 8 characters, which leaves encoding "utf-8".
            String mime = stored.split(";")[0].trim();
            String encoding = null;
            int at = stored.toLowerCase().indexOf("charset=");
            if (at >= 0) encoding = stored.substring(at + 8).trim();
            Map<String, String> headers = new HashMap<>();
            // These two headers are set on every served response, whatever headers the network
            // response carried.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "max-age=86400");
            return new WebResourceResponse(mime, encoding, HttpURLConnection.HTTP_OK, "OK", headers,
                    new java.io.FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lowercase hex of the digest: 20 bytes become 40 characters. %02x keeps leading zeros, so the
     * byte 0x0a prints as "0a".
     */
    private static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
