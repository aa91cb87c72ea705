// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    /**
     * media3's MediaItem has no public uri field; it keeps the URI in localConfiguration.
     */
    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
