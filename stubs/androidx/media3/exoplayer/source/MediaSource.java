// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
// A source reads what playback needs to know (duration, video size) on the player's loader thread.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.io.IOException;
import java.net.URL;

public abstract class MediaSource {
    protected final MediaItem mediaItem;
    protected final DefaultHttpDataSource.Factory dataSourceFactory;
    public long durationMs = C.TIME_UNSET;
    public int width;
    public int height;

    protected MediaSource(MediaItem mediaItem, DefaultHttpDataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * media3's MediaSource has no load(); its sources prepare through callbacks, not one blocking
     * call.
     */
    public abstract void load() throws IOException;

    protected URL url() throws IOException {
        return new URL(mediaItem.uri.toString());
    }
}
