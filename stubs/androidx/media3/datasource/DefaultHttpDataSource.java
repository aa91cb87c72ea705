// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
// Opens media URLs over HTTP(S) for the media sources, with the factory's settings.
package androidx.media3.datasource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Not a data source here, unlike media3's class, which implements DataSource with open, read and
 * close; this factory hands back a raw connection instead.
 */
public final class DefaultHttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    private DefaultHttpDataSource() {}

    public static final class Factory {
        private String userAgent;
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            this.allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        // Follows redirects itself (between http and https only when allowed); the answer is 2xx or an IOException.
        public HttpURLConnection open(URL url) throws IOException {
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                conn.setInstanceFollowRedirects(false);
                if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    conn.disconnect();
                    URL next = new URL(url, location);
                    if (redirects >= MAX_REDIRECTS) throw new IOException("Too many redirects: " + url);
                    if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                        throw new IOException("Cross-protocol redirect not allowed: " + next);
                    }
                    url = next;
                    continue;
                }
                // Media3 throws InvalidResponseCodeException carrying the code and headers; this
                // stub throws a plain IOException with only a message.
                if (code < 200 || code > 299) {
                    conn.disconnect();
                    throw new IOException("Response code " + code + ": " + url);
                }
                return conn;
            }
        }
    }
}
