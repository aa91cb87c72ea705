// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
// The player's states, clock, loading and errors are real: prepare() loads the source on a background
// thread, and listeners hear of it on the looper of the thread that built the player. Decoding and drawing
// frames are the stand-in part: nothing is drawn on the TextureView and no sound is made.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {
    public final Context context;
    public final DefaultRenderersFactory renderersFactory;
    public final LoadControl loadControl;
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private AudioAttributes audioAttributes;
    private TextureView textureView;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean released;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long anchorRealtimeMs;
    private int generation; // a load whose generation has passed (stop, new source, release) is dropped

    private final Runnable endReached = new Runnable() {
        @Override public void run() {
            setState(Player.STATE_ENDED);
        }
    };

    private ExoPlayer(Builder builder) {
        context = builder.context;
        renderersFactory = builder.renderersFactory;
        loadControl = builder.loadControl;
    }

    public void addListener(Player.Listener listener) {
        if (!released) listeners.add(listener);
    }

    /**
     * handleAudioFocus is ignored here, while media3 requests and manages audio focus when it is
     * true.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
    }

    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void setMediaSource(MediaSource mediaSource) {
        stop();
        source = mediaSource;
        durationMs = C.TIME_UNSET;
        positionMs = 0;
    }

    public void clearMediaItems() {
        setMediaSource(null);
    }

    public void prepare() {
        // With no source this stub stays idle and does nothing, while media3 moves an empty player
        // to STATE_ENDED.
        if (released || source == null || state != Player.STATE_IDLE) return;
        final MediaSource loading = source;
        final int loadGeneration = ++generation;
        setState(Player.STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override public void run() {
                Exception failure = null;
                try {
                    loading.load();
                } catch (Exception e) {
                    failure = e;
                }
                final Exception error = failure;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (loadGeneration != generation) return;
                        if (error != null) {
                            setState(Player.STATE_IDLE);
                            PlaybackException playbackError = new PlaybackException("Source error: " + error.getMessage(), error);
                            for (Player.Listener l : listeners) l.onPlayerError(playbackError);
                            return;
                        }
                        durationMs = loading.durationMs;
                        if (loading.width > 0 && loading.height > 0) {
                            VideoSize size = new VideoSize(loading.width, loading.height);
                            for (Player.Listener l : listeners) l.onVideoSizeChanged(size);
                        }
                        setState(Player.STATE_READY);
                    }
                });
            }
        }, "media-loader").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (updatePlaying()) notifyPlaying();
    }

    public void seekTo(long posMs) {
        // The position jumps at once, with no buffering state and no onPositionDiscontinuity, both
        // of which media3 reports on a seek.
        positionMs = durationMs == C.TIME_UNSET ? Math.max(0, posMs) : Math.max(0, Math.min(posMs, durationMs));
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        scheduleEnd();
        if (state == Player.STATE_ENDED && positionMs < durationMs) setState(Player.STATE_READY);
    }

    public void stop() {
        generation++;
        setState(Player.STATE_IDLE);
    }

    public void release() {
        released = true;
        listeners.clear();
        stop();
    }

    public void setVolume(float volume) {
        // Stored as given, while media3 clamps the volume to the range 0 to 1 and tells listeners
        // of the change.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long pos = playing ? positionMs + SystemClock.elapsedRealtime() - anchorRealtimeMs : positionMs;
        return durationMs == C.TIME_UNSET ? pos : Math.min(pos, durationMs);
    }

    public long getBufferedPosition() {
        // Once the duration is known the whole stream counts as buffered, while media3 reports
        // only what has actually been loaded.
        return durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
    }

    // The player is wholly in its new state before listeners hear of it.
    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        boolean playingChanged = updatePlaying();
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(newState);
        if (playingChanged) notifyPlaying();
    }

    private boolean updatePlaying() {
        boolean now = playWhenReady && state == Player.STATE_READY;
        if (now == playing) return false;
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        playing = now;
        scheduleEnd();
        return true;
    }

    private void notifyPlaying() {
        for (Player.Listener l : listeners) l.onIsPlayingChanged(playing);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endReached);
        if (playing && durationMs != C.TIME_UNSET) handler.postDelayed(endReached, durationMs - positionMs);
    }

    public static final class Builder {
        private final Context context;
        private final DefaultRenderersFactory renderersFactory;
        private LoadControl loadControl = new DefaultLoadControl.Builder().build();

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
