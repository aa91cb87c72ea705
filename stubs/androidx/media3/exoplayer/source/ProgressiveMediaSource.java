// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
// Opens the file; for an MP4 it reads the duration from the mvhd box and the video size from the video
// track's tkhd. For other containers the duration stays unknown.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class ProgressiveMediaSource extends MediaSource {

    private ProgressiveMediaSource(MediaItem mediaItem, DefaultHttpDataSource.Factory dataSourceFactory) {
        super(mediaItem, dataSourceFactory);
    }

    @Override public void load() throws IOException {
        HttpURLConnection conn = dataSourceFactory.open(url());
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()))) {
            readBoxes(in, Long.MAX_VALUE, true);
        } catch (EOFException e) {
            // the file ended before a moov box: nothing more is known of it
        } finally {
            conn.disconnect();
        }
    }

    // Reads the boxes within size bytes, descending into moov and trak; stops after moov.
    private void readBoxes(DataInputStream in, long size, boolean topLevel) throws IOException {
        for (long done = 0; done < size; ) {
            long boxSize = in.readInt() & 0xFFFFFFFFL;
            byte[] fourcc = new byte[4];
            in.readFully(fourcc);
            String type = new String(fourcc, StandardCharsets.US_ASCII);
            long header = 8;
            if (boxSize == 1) {
                boxSize = in.readLong();
                header = 16;
            } else if (boxSize == 0) {
                boxSize = size - done;
            }
            if (topLevel && done == 0 && !type.equals("ftyp")) return;
            if (boxSize < header) throw new IOException("Malformed MP4 box " + type);
            long body = boxSize - header;
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, body, false);
                if (type.equals("moov")) return;
            } else if (type.equals("mvhd")) {
                readMvhd(in, body);
            } else if (type.equals("tkhd") && body >= 8) {
                byte[] tkhd = new byte[(int) body];
                in.readFully(tkhd);
                // width and height close the box, as 16.16 fixed point; only a video track has them
                int w = readInt(tkhd, tkhd.length - 8) >>> 16;
                int h = readInt(tkhd, tkhd.length - 4) >>> 16;
                if (width == 0 && w > 0 && h > 0) {
                    width = w;
                    height = h;
                }
            } else {
                skipFully(in, body);
            }
            done += boxSize;
        }
    }

    private void readMvhd(DataInputStream in, long body) throws IOException {
        int version = in.readInt() >>> 24;
        long timescale;
        long duration;
        if (version == 1) {
            skipFully(in, 16);
            timescale = in.readInt() & 0xFFFFFFFFL;
            duration = in.readLong();
            body -= 32;
        } else {
            skipFully(in, 8);
            timescale = in.readInt() & 0xFFFFFFFFL;
            duration = in.readInt() & 0xFFFFFFFFL;
            body -= 20;
        }
        if (timescale > 0) durationMs = duration * 1000 / timescale;
        skipFully(in, body);
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static final class Factory {
        private final DefaultHttpDataSource.Factory dataSourceFactory;
        public final DefaultExtractorsFactory extractorsFactory;

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            // The extractors factory is not passed on, while media3 uses it to choose extractors
            // for MP3, TS and other containers besides MP4.
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
