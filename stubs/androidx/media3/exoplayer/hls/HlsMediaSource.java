// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
// Reads the HLS playlists: a master playlist's first variant (its RESOLUTION is the video size), then the
// media playlist, whose #EXTINF durations add up; without #EXT-X-ENDLIST the stream is live.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends MediaSource {
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private URL playlistUrl;

    private HlsMediaSource(MediaItem mediaItem, DefaultHttpDataSource.Factory dataSourceFactory) {
        super(mediaItem, dataSourceFactory);
    }

    @Override public void load() throws IOException {
        List<String> lines = fetch(url());
        // Only the first listed variant is read, while media3 chooses among variants by bandwidth
        // as it plays.
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (!lines.get(i).startsWith("#EXT-X-STREAM-INF")) continue;
            Matcher m = RESOLUTION.matcher(lines.get(i));
            if (m.find()) {
                width = Integer.parseInt(m.group(1));
                height = Integer.parseInt(m.group(2));
            }
            lines = fetch(new URL(playlistUrl, lines.get(i + 1)));
            break;
        }
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                try {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Malformed " + line, e);
                }
            }
        }
        durationMs = lines.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : C.TIME_UNSET;
    }

    // The playlist's non-blank lines; playlistUrl becomes the URL it was read from, after redirects.
    private List<String> fetch(URL url) throws IOException {
        HttpURLConnection conn = dataSourceFactory.open(url);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            playlistUrl = conn.getURL();
            List<String> lines = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
            if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
                throw new IOException("Not an HLS playlist: " + url);
            }
            return lines;
        } finally {
            conn.disconnect();
        }
    }

    public static final class Factory {
        private final DefaultHttpDataSource.Factory dataSourceFactory;
        public boolean allowChunklessPreparation;

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setAllowChunklessPreparation(boolean allow) {
            // Stored but never read here, while media3 uses it to prepare from playlist
            // information without loading media segments.
            this.allowChunklessPreparation = allow;
            return this;
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
