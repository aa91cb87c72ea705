package com.caltenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class NativePlayerTest extends AppHarness {
    /**
     * Segments of 10 + 10 + 9.5 s give the expected duration of 29500 ms. Without #EXT-X-ENDLIST
     * the playlist reads as live.
     */
    private static final String SEGMENTS =
            "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXTINF:9.5,\ns2.ts\n";

    /**
     * The media playlist is served first, and the master refers to it by a relative name; the
     * master URL is returned.
     */
    private String vod() throws IOException {
        serve("/vod/720p.m3u8", 200, SEGMENTS + "#EXT-X-ENDLIST\n");
        return serve("/vod/master.m3u8", 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720p.m3u8\n");
    }

    /**
     * Builds an MP4 box: a 4-byte big-endian total size that includes the 8-byte header, then the
     * type, then the children. For example, box("ftyp", isom) is 12 bytes.
     */
    private static byte[] box(String type, byte[]... children) {
        int size = 8;
        for (byte[] child : children) size += child.length;
        ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] child : children) box.put(child);
        return box.array();
    }

    private static byte[] mp4(int durationMs, int width, int height) {
        // In mvhd version 0 the timescale of 1000 sits at offset 12 and the duration at 16, so
        // 90_000 means 90 s. tkhd stores width and height as 16.16 fixed point at offsets 76 and
        // 80, hence the shift.
        byte[] mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, durationMs).array();
        byte[] tkhd = ByteBuffer.allocate(84).putInt(76, width << 16).putInt(80, height << 16).array();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII)));
        file.writeBytes(box("moov", box("mvhd", mvhd), box("trak", box("tkhd", tkhd))));
        file.writeBytes(box("mdat", new byte[4096]));
        return file.toByteArray();
    }

    private FrameLayout video() {
        ViewGroup root = (ViewGroup) webView.getParent();
        // The container is whichever root child is not the WebView.
        return (FrameLayout) (root.getChildAt(0) == webView ? root.getChildAt(1) : root.getChildAt(0));
    }

    private ExoPlayer player() throws Exception {
        // exoPlayer is private, and it is null once the activity is destroyed.
        Field field = MainActivity.class.getDeclaredField("exoPlayer");
        field.setAccessible(true);
        return (ExoPlayer) field.get(activity);
    }

    private static void runFor(long appMs) {
        // Advances only the app's clock; no real time passes for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMs));
    }

    private static long position(String stateScript) {
        // For ('ready',true,5000,...) the split gives the position 5000 at index 2.
        return Long.parseLong(stateScript.split(",")[2]);
    }

    private void assertSilentFor(long appMs) {
        int evaluated = scripts().size();
        runFor(appMs);
        assertEquals(scripts().subList(evaluated, scripts().size()).toString(), evaluated, scripts().size());
    }

    @Test
    public void playsHlsVodAndResumesAtStartPosition() throws Exception {
        assertTrue(bridge.hasNativePlayer());
        // Starting at 5000 ms, ready reports position 5000 of 29500. After 2 s more of clock, the
        // position must lie between 6000 and 7100.
        bridge.nativePlay(vod(), "", false, 5000);
        assertEquals(View.VISIBLE, video().getVisibility());
        // A timeout of 0 means buffering must already be reported after the first looper run.
        await("onNativePlayerState('buffering',false,", 0);
        await("onNativePlayerState('ready',true,5000,29500,29500,1280,720)", 5000);
        runFor(2000);
        long pos = position(lastScript());
        assertTrue(lastScript(), pos > 6000 && pos < 7100);
    }

    @Test
    public void controlsPauseResumeSeekVolumeVisibilityAndStop() throws Exception {
        bridge.nativePlay(vod(), "", false, 0);
        await("('ready',true,0,29500,", 5000);
        bridge.nativePause();
        await("('ready',false,", 0);
        bridge.nativeResume();
        await("('ready',true,", 0);
        bridge.nativeSeekTo(20_000);
        // The seek to 20000 must be reported within 500 ms of clock, at a position from 20000 to
        // 20500.
        long pos = position(await("('ready',true,", 500));
        assertTrue(pos >= 20_000 && pos <= 20_500);
        // Volume is clamped to the range 0 to 1: 3 gives 1 and -1 gives 0.
        bridge.nativeSetVolume(3f);
        assertEquals(1f, player().getVolume(), 0f);
        bridge.nativeSetVolume(-1f);
        assertEquals(0f, player().getVolume(), 0f);
        bridge.nativeSetVisible(false);
        assertEquals(View.GONE, video().getVisibility());
        bridge.nativeSetVisible(true);
        assertEquals(View.VISIBLE, video().getVisibility());
        // Stop hides the container, leaves the player idle and ends the state reports.
        bridge.nativeStop();
        assertEquals(View.GONE, video().getVisibility());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertSilentFor(2000);
    }

    /**
     * The picture inside the container keeps 1280:720 (about 1.78, within 0.02) and fills the box
     * in one dimension without exceeding the other.
     */
    private void assertPictureFits(int width, int height) {
        ViewGroup.LayoutParams picture = video().getChildAt(0).getLayoutParams();
        assertEquals(1280 / 720f, picture.width / (float) picture.height, 0.02f);
        assertTrue(picture.width == width && picture.height <= height
                || picture.height == height && picture.width <= width);
    }

    @Test
    public void videoWindowIsClampedFittedAndLayered() throws Exception {
        bridge.nativePlay(vod(), "", false, 0);
        await("('ready',true,", 5000);
        ViewGroup root = (ViewGroup) webView.getParent();
        int w = root.getWidth();
        int h = root.getHeight();

        // Fractions of the root: width 0.5 and height 0.25 of it, with the top at half. A left of
        // 0.9 would push the box out, so it moves to w minus width. This mode layers the video
        // above the page.
        bridge.nativeSetLayoutRatio(false, 0.9f, 0.5f, 0.5f, 0.25f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video().getLayoutParams();
        assertEquals(Math.round(w * 0.5f), lp.width);
        assertEquals(Math.round(h * 0.25f), lp.height);
        assertEquals(w - lp.width, lp.leftMargin);
        assertEquals(Math.round(h * 0.5f), lp.topMargin);
        assertTrue(video().getTranslationZ() > webView.getTranslationZ());
        assertPictureFits(lp.width, lp.height);

        // The pixel form clamps the same way: x of -50 becomes 0 and width 100000 becomes w, while
        // top 10 and height 100 stay.
        bridge.nativeSetLayout(false, -50, 10, 100_000, 100);
        lp = (FrameLayout.LayoutParams) video().getLayoutParams();
        assertEquals(w, lp.width);
        assertEquals(100, lp.height);
        assertEquals(0, lp.leftMargin);
        assertEquals(10, lp.topMargin);

        // Full size uses MATCH_PARENT and puts the page above the video.
        bridge.nativeSetLayoutRatio(true, 0, 0, 1, 1);
        lp = (FrameLayout.LayoutParams) video().getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, lp.height);
        assertTrue(webView.getTranslationZ() > video().getTranslationZ());
        assertPictureFits(w, h);
    }

    @Test
    public void leavingPausesAndClosingReleases() throws Exception {
        bridge.nativePlay(vod(), "", false, 0);
        await("('ready',true,", 5000);
        ExoPlayer player = player();
        // Pausing the activity pauses playback. Destroying it clears the field and leaves the old
        // player idle, after which no scripts follow.
        controller.pause();
        await("('ready',false,", 0);
        controller.stop().destroy();
        assertNull(player());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertSilentFor(2000);
    }

    @Test
    public void failingMainUrlPlaysTheFallback() throws Exception {
        String main = serve("/missing.m3u8", 404, "");
        // The main URL answers 404 once, then the fallback MP4 plays with the 90 s and 640x360
        // taken from its headers.
        bridge.nativePlay(main, serve("/movie.mp4", 200, mp4(90_000, 640, 360)), false, 0);
        await("onNativePlayerState('ready',true,0,90000,90000,640,360)", 5000);
        assertEquals(1, (int) hits.get("/missing.m3u8"));
    }

    @Test
    public void fifthFailedAttemptReportsError() throws Exception {
        // Both URLs fail: one request goes to the first and four to the second, five attempts in
        // all before the error state, then nothing more.
        bridge.nativePlay(serve("/a.m3u8", 404, ""), serve("/b.m3u8", 500, ""), false, 0);
        await("onNativePlayerState('error',false,", 30_000);
        assertEquals(1, (int) hits.get("/a.m3u8"));
        assertEquals(4, (int) hits.get("/b.m3u8"));
        assertSilentFor(5000);
    }

    @Test
    public void liveStreamHasNoDurationAndIgnoresStartPosition() throws Exception {
        // Without an end tag the playlist is live: the start of 60000 is ignored and the duration
        // is 0, yet the position still advances.
        bridge.nativePlay(serve("/live/index.m3u8", 200, SEGMENTS), "", true, 60_000);
        await("onNativePlayerState('ready',true,0,0,", 5000);
        runFor(1000);
        assertTrue(lastScript(), position(lastScript()) > 0);
    }
}
