/*
 * Hosts a full-screen WebView that loads a bundled HTML player and links it to native features: an
 * ExoPlayer drawn into a TextureView behind or above the page, remote-key forwarding, native
 * text-input dialogs and an in-app APK update download. JavaScript drives the native side through
 * AndroidTvBridge, whose methods hop onto the UI thread. The native side answers by evaluating
 * optional window callbacks such as onNativePlayerState, onNativePlayerFallback, onAppUpdateState
 * and onAndroidTextInputResult. Player state lives in activity fields shared by bridge calls, the
 * player listener and a 500 ms ticker, and nativePlay must run first for the nativeActive-gated
 * calls to act. Once player creation or start fails, nativeExoFailed stays set and hasNativePlayer
 * reports false from then on.
 */
package com.caltenia.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Most player fields change inside runOnUiThread or main-handler runnables. updateDownloading is
 * set on the bridge thread and cleared on the download thread, and is volatile so both threads see
 * the flag.
 */
public class MainActivity extends Activity {

    /**
     * The single WebView that renders the page and receives every injected JavaScript callback.
     */
    private WebView webView;
    /**
     * Non-null while the page shows an HTML fullscreen view; the back key and onHideCustomView use
     * it to restore the WebView.
     */
    private View customView;
    /**
     * Callback handed over by onShowCustomView and invoked once the custom view is removed, so the
     * page leaves its fullscreen state.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Root layout of the activity; it holds the native video container and the WebView, and the
     * z-order between them is swapped by applyNativeContainerZOrder.
     */
    private FrameLayout fullscreenContainer;

    // Native Player (ExoPlayer)
    private ExoPlayer exoPlayer;
    /**
     * Black frame whose layout params set the size and position of the video box; nativeSetLayout
     * and nativeSetLayoutRatio write them.
     */
    private FrameLayout nativeVideoContainer;
    /**
     * Surface ExoPlayer renders into; it is resized inside its container to keep the video's
     * aspect ratio.
     */
    private TextureView nativeTextureView;
    /**
     * Main-looper handler for the progress ticker and the delayed retries, so every player call
     * stays on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops downloadAndInstallUpdate from starting a second download while one runs.
     */
    private volatile boolean updateDownloading = false;
    /**
     * Sticky failure flag: once triggerNativeFallback sets it, ensureExoPlayer refuses to build a
     * player and hasNativePlayer returns false.
     */
    private boolean nativeExoFailed = false;
    /**
     * True between nativePlay and nativeStop or a fallback; listener callbacks, the ticker and
     * queued retries do nothing while it is false.
     */
    private boolean nativeActive = false;
    /**
     * Fullscreen flag from the last layout call; nativePlay reapplies the matching z-order with
     * it.
     */
    private boolean nativeFullscreen = false;
    private boolean currentIsLive = false;
    private String currentMainUrl = "";
    /**
     * Empty string means no alternative URL was given.
     */
    private String currentFallbackUrl = "";
    /**
     * Ensures the fallback URL is tried at most once per nativePlay.
     */
    private boolean triedFallbackUrl = false;
    /**
     * Counts errors since the last READY state or nativePlay; it bounds the retries and scales
     * their delay.
     */
    private int nativeErrorRetries = 0;
    /**
     * Last positive decoded video size; 0 means unknown, in which case aspect math assumes 16:9
     * and the page receives 0x0.
     */
    private int lastVideoWidth = 0;
    private int lastVideoHeight = 0;
    /**
     * Resume position in ms applied at the next READY state. Only values above 3000 on non-live
     * streams are stored, otherwise it is 0, so starts near the beginning play from zero.
     */
    private long pendingStartPosMs = 0L;

    /**
     * Reposts itself every 500 ms so the page gets position and buffer updates even when no state
     * change fires. It ends by itself once nativeActive is false or the player is gone; callers
     * remove it before posting so only one chain runs.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override public void run() {
            if (exoPlayer == null || !nativeActive) return;
            emitNativeState(getStateName(exoPlayer.getPlaybackState()), exoPlayer.isPlaying());
            mainHandler.postDelayed(this, 500);
        }
    };

    /**
     * Builds a call such as onNativePlayerState('ready',true,12000,3600000,30000,1920,1080):
     * state, playing flag, position, duration and buffered position in ms, then video width and
     * height in pixels. The leading window check skips the call when the page defines no handler.
     */
    private void emitNativeState(String state, boolean playing) {
        if (webView == null || exoPlayer == null) return;
        long pos = Math.max(0, exoPlayer.getCurrentPosition());
        long dur = exoPlayer.getDuration();
        // Duration is unknown before preparation and for live streams; 0 is sent instead of the
        // negative sentinel.
        if (dur == C.TIME_UNSET || dur < 0) dur = 0;
        long buf = Math.max(0, exoPlayer.getBufferedPosition());
        String js = "window.onNativePlayerState && window.onNativePlayerState('"
                + state + "'," + playing + "," + pos + "," + dur + "," + buf + ","
                + lastVideoWidth + "," + lastVideoHeight + ")";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Uses the container's current size; it does nothing before the first layout because both
     * sizes are then 0.
     */
    private void updateSurfaceAspectRatio() {
        if (nativeVideoContainer == null) return;
        updateSurfaceAspectRatio(nativeVideoContainer.getWidth(), nativeVideoContainer.getHeight());
    }

    /**
     * Fits the TextureView inside a box: the side where the video is relatively wider is filled,
     * the other is scaled down, and the view is centered. For 1920x1080 video in a 1000x1000 box,
     * videoRatio 1.78 exceeds 1.0, so width is 1000 and height round(1000 / 1.78) = 563. Each side
     * is at least 1 pixel.
     */
    private void updateSurfaceAspectRatio(int containerW, int containerH) {
        if (nativeVideoContainer == null || nativeTextureView == null) return;
        if (containerW <= 0 || containerH <= 0) return;
        // Unknown video size falls back to 16:9 so the surface has a usable shape before the first
        // onVideoSizeChanged.
        int vw = lastVideoWidth > 0 ? lastVideoWidth : 16;
        int vh = lastVideoHeight > 0 ? lastVideoHeight : 9;
        float videoRatio = vw / (float) vh;
        float containerRatio = containerW / (float) containerH;
        int targetW, targetH;
        if (videoRatio > containerRatio) {
            targetW = containerW;
            targetH = Math.max(1, Math.round(containerW / videoRatio));
        } else {
            targetH = containerH;
            targetW = Math.max(1, Math.round(containerH * videoRatio));
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetW, targetH, android.view.Gravity.CENTER);
        nativeTextureView.setLayoutParams(lp);
        nativeTextureView.requestLayout();
    }

    /**
     * In fullscreen the transparent WebView goes above the full-size video so page controls
     * overlay it; in windowed mode the video box goes above the WebView. Both translationZ and
     * child order are changed, then layout and redraw are requested so the swap shows at once.
     */
    private void applyNativeContainerZOrder(boolean fullscreen) {
        if (nativeVideoContainer == null || webView == null || fullscreenContainer == null) return;
        if (fullscreen) {
            nativeVideoContainer.setTranslationZ(0f);
            webView.setTranslationZ(100f);
            fullscreenContainer.bringChildToFront(webView);
        } else {
            webView.setTranslationZ(0f);
            nativeVideoContainer.setTranslationZ(100f);
            fullscreenContainer.bringChildToFront(nativeVideoContainer);
        }
        fullscreenContainer.requestLayout();
        fullscreenContainer.invalidate();
        webView.postInvalidate();
    }

    /**
     * Picks the source from the URL: any URL whose lowercased text contains .m3u8, including
     * inside a query string, is HLS; everything else goes to a progressive source that detects the
     * container format itself. Both share one HTTP factory with a fixed user agent, 15 s connect
     * and 20 s read timeouts, and redirects allowed across http and https.
     */
    private MediaSource buildMediaSource(String url, boolean isLive) {
        DefaultHttpDataSource.Factory httpDsFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("IPTVSmartersPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        String lower = url.toLowerCase();
        // Chunkless preparation lets HLS start from the playlist alone, without loading a first
        // segment to learn the tracks.
        if (lower.contains(".m3u8")) {
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(httpDsFactory)
                    .setAllowChunklessPreparation(true);
            return hlsFactory.createMediaSource(mediaItem);
        }
        // Constant-bitrate seeking allows seeks in files without a seek index; the TS flags let
        // MPEG-TS streams start on non-IDR keyframes and detect access units that the stream does
        // not mark.
        DefaultExtractorsFactory extFactory = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                    | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        ProgressiveMediaSource.Factory progFactory =
                new ProgressiveMediaSource.Factory(httpDsFactory, extFactory);
        return progFactory.createMediaSource(mediaItem);
    }

    /**
     * Leaves native playback for good: sets the sticky failure flag, stops the ticker, hides the
     * video box and gives the WebView an opaque background so no transparent hole remains, then
     * passes the reason to onNativePlayerFallback. Any exception here is swallowed so a fallback
     * never crashes the activity.
     */
    private void triggerNativeFallback(String reason) {
        nativeExoFailed = true;
        nativeActive = false;
        mainHandler.removeCallbacks(progressTicker);
        try {
            if (nativeVideoContainer != null) nativeVideoContainer.setVisibility(View.GONE);
            if (webView != null) {
                webView.setBackgroundColor(Color.parseColor("#060814"));
                // The reason sits inside a single-quoted JavaScript string, so backslashes and
                // quotes are escaped and line breaks removed; a null reason becomes init_error.
                String safe = reason == null ? "init_error" :
                        reason.replace("\\", "\\\\").replace("'", "\\'")
                              .replace("\n", " ").replace("\r", "");
                webView.evaluateJavascript(
                        "window.onNativePlayerFallback && window.onNativePlayerFallback('" + safe + "')",
                        null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Creates the player lazily and reports whether one exists: false forever after a failure,
     * true at once if a player is already built, otherwise it builds one. A construction error
     * nulls the field and triggers the fallback. The listener is attached only after a successful
     * build, so it is registered once per player.
     */
    private boolean ensureExoPlayer() {
        if (nativeExoFailed) return false;
        if (exoPlayer != null) return true;
        try {
            Context appCtx = getApplicationContext();

            // LoadControl: Mindestpuffer 25s, Maximalpuffer 60s, Start + Re-Buffer moderat.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(25_000, 60_000, 1_800, 4_500)
                    .setTargetBufferBytes(64 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

            // RenderersFactory mit bevorzugten Extensions, Decoder-Fallback bleibt aktiv
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(appCtx)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    .setEnableDecoderFallback(true);

            exoPlayer = new ExoPlayer.Builder(appCtx, renderersFactory)
                    .setLoadControl(loadControl)
                    .build();
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            // The second argument makes the player handle audio focus itself, pausing or ducking
            // when another app takes it.
            exoPlayer.setAudioAttributes(audioAttrs, true);
            // Binds the surface once; later layout calls only resize this same TextureView.
            exoPlayer.setVideoTextureView(nativeTextureView);
        } catch (Throwable t) {
            exoPlayer = null;
            triggerNativeFallback(t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }

        exoPlayer.addListener(new Player.Listener() {
            // On READY the error counter resets, and a pending resume position is applied once and
            // cleared, so later READY transitions after seeks or rebuffering don't jump back.
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (!nativeActive) return;
                if (playbackState == Player.STATE_READY) {
                    nativeErrorRetries = 0;
                    if (pendingStartPosMs > 3000 && !currentIsLive) {
                        long seekTo = pendingStartPosMs;
                        pendingStartPosMs = 0;
                        exoPlayer.seekTo(seekTo);
                    }
                }
                // Every state change is forwarded, including buffering and ended, with the live
                // playing flag.
                emitNativeState(getStateName(playbackState), exoPlayer.isPlaying());
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (!nativeActive) return;
                emitNativeState(getStateName(exoPlayer.getPlaybackState()), isPlaying);
            }
            // Only positive sizes are stored; the surface is reshaped at once, and the page learns
            // the new size with the next state emit or tick.
            @Override public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                if (videoSize == null) return;
                if (videoSize.width > 0 && videoSize.height > 0) {
                    lastVideoWidth = videoSize.width;
                    lastVideoHeight = videoSize.height;
                    updateSurfaceAspectRatio();
                }
            }
            @Override public void onPlayerError(@NonNull PlaybackException error) {
                // Try the fallback URL once, then retry with growing delay; report "error" after 4 retries
                if (!nativeActive || exoPlayer == null) return;
                // With a fallback URL, error 1 switches to it after 900 ms, errors 2, 3 and 4
                // retry it after 2400, 3600 and 4800 ms, and error 5 reports error. Without one,
                // errors 1 to 4 retry the main URL after 1200 to 4800 ms. A READY state in between
                // resets the count to 0.
                nativeErrorRetries++;
                // Takes the larger of a still-pending start and the current position, so a failure
                // before the first seek keeps the requested start; live streams restart without a
                // position.
                long resumeMs = currentIsLive ? 0L : Math.max(pendingStartPosMs, Math.max(0, exoPlayer.getCurrentPosition()));
                // The fallback is skipped when it is empty or equal to the main URL.
                if (!triedFallbackUrl && currentFallbackUrl != null && !currentFallbackUrl.isEmpty()
                        && !currentFallbackUrl.equals(currentMainUrl)) {
                    triedFallbackUrl = true;
                    final String nextUrl = currentFallbackUrl;
                    mainHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (!nativeActive || exoPlayer == null) return;
                            try {
                                exoPlayer.stop();
                                exoPlayer.setMediaSource(buildMediaSource(nextUrl, currentIsLive));
                                exoPlayer.prepare();
                                // Each attempt rebuilds the source from scratch; the resume point
                                // is stored after prepare and onPlaybackStateChanged seeks to it
                                // once READY arrives.
                                if (resumeMs > 3000 && !currentIsLive) pendingStartPosMs = resumeMs;
                                exoPlayer.setPlayWhenReady(true);
                            } catch (Exception ignored) {}
                        }
                    }, 900);
                    return;
                }
                if (nativeErrorRetries <= 4) {
                    // Once the fallback has been tried, every later retry stays on it.
                    final String retryUrl = (triedFallbackUrl && currentFallbackUrl != null && !currentFallbackUrl.isEmpty())
                            ? currentFallbackUrl : currentMainUrl;
                    mainHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (!nativeActive || exoPlayer == null) return;
                            try {
                                exoPlayer.stop();
                                exoPlayer.setMediaSource(buildMediaSource(retryUrl, currentIsLive));
                                exoPlayer.prepare();
                                if (resumeMs > 3000 && !currentIsLive) pendingStartPosMs = resumeMs;
                                exoPlayer.setPlayWhenReady(true);
                            } catch (Exception ignored) {}
                        }
                    }, 1_200 * nativeErrorRetries);
                } else {
                    // After the last retry the ticker stops and the page gets a final error state
                    // with playing false; nativeActive stays true, so a new nativePlay is needed
                    // to start over.
                    mainHandler.removeCallbacks(progressTicker);
                    emitNativeState("error", false);
                }
            }
        });
        return true;
    }


    /**
     * Compares a downloaded APK with the installed app: the archive must declare this package
     * name, and every signer of the running app must appear among the archive's signers. API 28
     * and later read SigningInfo, older versions the legacy signatures field. Missing info, an
     * empty own-signer list or any exception give false.
     */
    private boolean hasSameSigner(File apk) {
        try {
            PackageManager pm = getPackageManager();
            boolean atLeastP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            int flags = atLeastP ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), flags);
            Signature[] archiveSigners;
            Signature[] ownSigners;
            if (atLeastP) {
                if (archive.signingInfo == null || own.signingInfo == null) return false;
                // For a single-signer archive its certificate history is compared, which holds the
                // current certificate plus any earlier rotated ones.
                archiveSigners = archive.signingInfo.hasMultipleSigners()
                        ? archive.signingInfo.getApkContentsSigners()
                        : archive.signingInfo.getSigningCertificateHistory();
                ownSigners = own.signingInfo.getApkContentsSigners();
            } else {
                archiveSigners = archive.signatures;
                ownSigners = own.signatures;
            }
            if (archiveSigners == null || ownSigners == null || ownSigners.length == 0) return false;
            // Signature equality compares the encoded certificate bytes.
            return java.util.Arrays.asList(archiveSigners).containsAll(java.util.Arrays.asList(ownSigners));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns a dialog result to onAndroidTextInputResult(id, value). Both are escaped for
     * single-quoted JavaScript strings, the value also has line breaks flattened, and null becomes
     * an empty string.
     */
    private void sendInputBackToJs(String id, String val) {
        if (webView == null) return;
        String safeId = id == null ? "" : id.replace("\\", "\\\\").replace("'", "\\'");
        String safeVal = val == null ? "" : val.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", "");
        webView.evaluateJavascript("window.onAndroidTextInputResult && window.onAndroidTextInputResult('" + safeId + "', '" + safeVal + "')", null);
    }
    /**
     * Posts update progress to onAppUpdateState(state, percent, message) on the UI thread, since
     * it is called from both the bridge thread and the download thread. The message is escaped for
     * a single-quoted string; state is inserted as given, and the callers here pass only fixed
     * words.
     */
    private void emitUpdateState(final String state, final int progress, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) return;
                String safeMsg = message == null ? "" : message
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("\n", " ")
                        .replace("\r", "");
                webView.evaluateJavascript(
                        "window.onAppUpdateState && window.onAppUpdateState('" + state + "'," + progress + ",'" + safeMsg + "')",
                        null
                );
            }
        });
    }

    /**
     * Builds the view tree in code: a dark root FrameLayout with the video container first and the
     * transparent WebView above it, then loads the bundled player page. The transparent WebView
     * lets video in the container beneath show through the page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the window is configured
        // before any view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The screen stays on during playback and the status bar is hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fullscreenContainer = new FrameLayout(this);
        fullscreenContainer.setBackgroundColor(Color.parseColor("#060814"));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Autoplay without a user gesture lets the page start streams from script.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        // The same user agent is sent by the native HTTP source, so servers see one client for
        // both playback paths.
        s.setUserAgentString("IPTVSmartersPlayer");
        // Compatibility mode lets a secure page still load some plain-http subresources such as
        // media.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Bridge exposed to JS as window.AndroidTv
        webView.addJavascriptInterface(new AndroidTvBridge(), "AndroidTv");

        // Links starting with a fixed set of external prefixes go to another app through
        // ACTION_VIEW and are not loaded. Any navigation away from the bundled asset folder first
        // removes the AndroidTv bridge, and nothing here adds it back.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && (url.startsWith("https://wa.me/") ||
                    url.startsWith("https://t.me/") || url.startsWith("https://tvportal.example"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                if (url != null && !url.startsWith("file:///android_asset/")) view.removeJavascriptInterface("AndroidTv");
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // A 1x1 bitmap replaces the WebView's built-in poster on video elements.
            @Override public Bitmap getDefaultVideoPoster() {
                return Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
            }
            // Only one HTML fullscreen view at a time; a second request is refused by calling its
            // hidden callback at once. The view fills the root layout and the WebView is hidden
            // until onHideCustomView.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view;
                customViewCallback = callback;
                webView.setVisibility(View.GONE);
                fullscreenContainer.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // Reverses onShowCustomView and tells the WebView the view is gone; the back-key
            // handler also calls it directly.
            @Override public void onHideCustomView() {
                if (customView == null) return;
                fullscreenContainer.removeView(customView);
                customView = null;
                if (customViewCallback != null) customViewCallback.onCustomViewHidden();
                webView.setVisibility(View.VISIBLE);
            }
        });

        // Native player container (hidden by default, shown when JS calls nativePlay)
        nativeVideoContainer = new FrameLayout(this);
        // Hidden and not focusable so D-pad focus stays in the WebView; nativePlay shows it.
        nativeVideoContainer.setBackgroundColor(Color.BLACK);
        nativeVideoContainer.setVisibility(View.GONE);
        nativeVideoContainer.setClickable(false);
        nativeVideoContainer.setFocusable(false);
        nativeTextureView = new TextureView(this);
        nativeTextureView.setClickable(false);
        nativeTextureView.setFocusable(false);
        nativeVideoContainer.addView(nativeTextureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        // Reshapes the surface whenever the container's own size actually changes, for example
        // after a layout call, and ignores layouts with no area or an unchanged size.
        nativeVideoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = right - left;
                int h = bottom - top;
                int oldW = oldRight - oldLeft;
                int oldH = oldBottom - oldTop;
                if (w <= 0 || h <= 0 || (w == oldW && h == oldH)) return;
                updateSurfaceAspectRatio(w, h);
            }
        });
        // The container is added first, so the WebView draws above it until
        // applyNativeContainerZOrder changes that.
        fullscreenContainer.addView(nativeVideoContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fullscreenContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(fullscreenContainer);

        // Clearing the cache on each start makes the page reload its assets instead of using
        // cached copies.
        webView.clearCache(true);
        webView.loadUrl("file:///android_asset/player.html");
        webView.requestFocus();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; the source stays prepared so the page can resume it.
        if (exoPlayer != null && nativeActive) {
            try { exoPlayer.setPlayWhenReady(false); } catch (Exception ignored) {}
        }
    }
    @Override
    protected void onDestroy() {
        // The ticker is removed before release so it cannot run against a released player, then
        // the reference is dropped.
        mainHandler.removeCallbacks(progressTicker);
        if (exoPlayer != null) {
            try { exoPlayer.release(); } catch (Exception ignored) {}
            exoPlayer = null;
        }
        super.onDestroy();
    }


    /**
     * Routes remote keys to the page: D-pad and Enter go to handleTvKey, digits to
     * handleChannelDigitPress, Back to handleAndroidBack. These keys are consumed on both down and
     * up, so the WebView's own focus navigation never sees them. Only down events call JavaScript;
     * a held key repeats down events and so repeats the call.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER) {
            if (action == KeyEvent.ACTION_DOWN) {
                // DPAD_CENTER and ENTER both map to OK.
                String key = keyCode == KeyEvent.KEYCODE_DPAD_UP ? "UP" :
                             keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? "DOWN" :
                             keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? "LEFT" :
                             keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? "RIGHT" : "OK";
                webView.evaluateJavascript("window.handleTvKey && window.handleTvKey('" + key + "')", null);
            }
            return true;
        }

        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (action == KeyEvent.ACTION_DOWN) {
                // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
                // digit; KEYCODE_7 gives "7".
                String d = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                webView.evaluateJavascript("window.handleChannelDigitPress && window.handleChannelDigitPress('" + d + "')", null);
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (action == KeyEvent.ACTION_DOWN) {
                // An open HTML fullscreen view is closed first without asking the page.
                if (customView != null) {
                    webView.getWebChromeClient().onHideCustomView();
                    return true;
                }
                webView.evaluateJavascript(
                    "(function(){ return window.handleAndroidBack ? window.handleAndroidBack() : false; })()",
                    new ValueCallback<String>() {
                        @Override public void onReceiveValue(String value) {
                            // evaluateJavascript delivers the result as JSON text, so only a
                            // literal true keeps the activity open; false, null, undefined or a
                            // missing handler all finish it.
                            if (!"true".equals(value)) finish();
                        }
                    }
                );
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Maps player states to the names the page reads; STATE_IDLE and any other value become idle.
     */
    private String getStateName(int playbackState) {
        if (playbackState == Player.STATE_BUFFERING) return "buffering";
        if (playbackState == Player.STATE_READY) return "ready";
        if (playbackState == Player.STATE_ENDED) return "ended";
        return "idle";
    }

    // ── JS Bridge ──
    public class AndroidTvBridge {

        /**
         * Reads the installed versionCode; a failed lookup returns a fixed number instead.
         */
        @JavascriptInterface public int getAppVersionCode() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Throwable t) {
                return 53;
            }
        }

        @JavascriptInterface public String getAppVersionName() {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // A null version name or a failed lookup returns a fixed string.
                return pi.versionName != null ? pi.versionName : "5.1.0";
            } catch (Throwable t) {
                return "5.1.0";
            }
        }

        /**
         * Before API 26 installing from unknown sources is not a per-app grant, so true is
         * returned; from API 26 the per-app grant decides. Errors also give true.
         */
        @JavascriptInterface public boolean canInstallUpdates() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return getPackageManager().canRequestPackageInstalls();
                }
                return true;
            } catch (Throwable t) {
                return true;
            }
        }

        /**
         * Opens this package's unknown-sources settings screen on API 26 and later and does
         * nothing on older versions; bridge calls arrive off the UI thread, so it posts to it.
         */
        @JavascriptInterface public void openInstallPermissionSettings() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        }

        /**
         * Downloads an APK from the URL on a new thread and hands it to the system installer,
         * reporting progress, installing and error states through onAppUpdateState. Blank URLs and
         * calls during a running download are ignored. Without the install grant the page gets a
         * permission state, the settings screen opens, and the page must call again afterwards.
         */
        @JavascriptInterface public void downloadAndInstallUpdate(final String apkUrl) {
            if (apkUrl == null || apkUrl.trim().isEmpty()) return;
            if (updateDownloading) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean allowed = false;
                try { allowed = getPackageManager().canRequestPackageInstalls(); } catch (Throwable ignored) {}
                if (!allowed) {
                    emitUpdateState("permission", 0, "Bitte erlauben Sie 'Unbekannte Apps' für I4K und drücken Sie danach Zurück.");
                    openInstallPermissionSettings();
                    return;
                }
            }

            // Set before the thread starts and cleared only in its finally block, so every exit
            // path of the download releases it.
            updateDownloading = true;
            emitUpdateState("downloading", 1, "Update wird heruntergeladen...");

            new Thread(new Runnable() {
                @Override public void run() {
                    java.io.InputStream in = null;
                    java.io.FileOutputStream out = null;
                    HttpURLConnection conn = null;
                    try {
                        // From API 24 the file stays in internal cache and is shared through a
                        // content URI; older versions use external cache when it exists, because
                        // the installer gets a plain file URI there.
                        File outDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? getCacheDir()
                                : (getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir());
                        File apkFile = new File(outDir, "i4k-update.apk");
                        // A file from an earlier attempt is removed before writing.
                        if (apkFile.exists()) apkFile.delete();

                        String current = apkUrl.trim();
                        int redirects = 0;
                        // Redirects are followed by hand up to 5 times because HttpURLConnection's
                        // own following does not switch between http and https; same-protocol hops
                        // are still followed automatically. A redirect without Location ends the
                        // loop, and its status then fails the 2xx check.
                        while (redirects < 5) {
                            java.net.URL url = new java.net.URL(current);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(30000);
                            conn.setInstanceFollowRedirects(true);
                            conn.setRequestProperty("User-Agent", "I4K-App-Updater/5.1");
                            int resp = conn.getResponseCode();
                            if (resp == HttpURLConnection.HTTP_MOVED_TEMP ||
                                resp == HttpURLConnection.HTTP_MOVED_PERM ||
                                resp == HttpURLConnection.HTTP_SEE_OTHER || resp == 307 || resp == 308) {
                                current = conn.getHeaderField("Location");
                                conn.disconnect();
                                if (current != null && !current.isEmpty()) {
                                    redirects++;
                                    continue;
                                }
                            }
                            break;
                        }

                        // After the loop conn is the last connection opened; any status outside
                        // 200 to 299 aborts with HTTP and the code.
                        int status = conn.getResponseCode();
                        if (status < 200 || status >= 300) throw new Exception("HTTP " + status);

                        // The length is -1 when the server sends none; then no percentages are
                        // reported before the installing state.
                        long total = conn.getContentLength();
                        in = conn.getInputStream();
                        out = new java.io.FileOutputStream(apkFile);
                        byte[] buf = new byte[16384];
                        long done = 0;
                        int read, lastPct = 1;
                        boolean apkMagicOk = false;

                        while ((read = in.read(buf)) != -1) {
                            if (!apkMagicOk && read >= 4) {
                                // The first read of at least 4 bytes must start with the ZIP
                                // local-file signature PK\3\4, as an APK is a ZIP archive; an HTML
                                // error page or other content aborts early.
                                if (buf[0] != 'P' || buf[1] != 'K' || buf[2] != 3 || buf[3] != 4) {
                                    throw new Exception("Ungültige APK-Datei");
                                }
                                apkMagicOk = true;
                            }
                            out.write(buf, 0, read);
                            done += read;
                            if (total > 0) {
                                // Percent is capped at 99 so 100 belongs to the installing state,
                                // and a value is sent only after a rise of at least 2 points or at
                                // 99. With a total of 10,000,000 bytes, 300,000 gives 3 and is
                                // sent; 400,000 gives 4 and is skipped since 4 < 3 + 2.
                                int pct = (int) Math.min(99, (done * 100) / total);
                                if (pct >= lastPct + 2 || pct == 99) {
                                    lastPct = pct;
                                    emitUpdateState("downloading", pct, "Lade Update... " + pct + "%");
                                }
                            }
                        }
                        // Streams are closed and nulled here so the finally block does not close
                        // them twice and the file is complete on disk before its size and signer
                        // are checked.
                        out.flush();
                        out.close(); out = null;
                        in.close(); in = null;
                        conn.disconnect(); conn = null;

                        // Files under 500,000 bytes are treated as truncated.
                        if (apkFile.length() < 500_000) throw new Exception("Download unvollständig");
                        // A signer mismatch deletes the file before the error is reported.
                        if (!hasSameSigner(apkFile)) {
                            apkFile.delete();
                            throw new Exception("Ungültige APK-Signatur");
                        }

                        emitUpdateState("installing", 100, "Starte Installation...");
                        // The installer starts on the UI thread; a failure there reports its own
                        // error because the download thread's catch has already run.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Uri apkUri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // From API 24 file URIs may not leave the app, so a
                                        // content URI with a read grant is used, ending in the
                                        // same file name written above; older versions make the
                                        // file world-readable and pass it directly.
                                        apkUri = Uri.parse(
                                                "content://com.caltenia.player.apkprovider/i4k-update.apk"
                                        );
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        apkFile.setReadable(true, false);
                                        apkUri = Uri.fromFile(apkFile);
                                    }
                                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Throwable t) {
                                    emitUpdateState("error", 0, "Installer konnte nicht gestartet werden: " + t.getMessage());
                                }
                            }
                        });

                    } catch (Throwable t) {
                        // Every failure, including the validity checks above, becomes an error
                        // state with the exception message or, if there is none, its class name.
                        emitUpdateState("error", 0, "Download fehlgeschlagen: " +
                                (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName()));
                    } finally {
                        try { if (in != null) in.close(); } catch (Throwable ignored) {}
                        try { if (out != null) out.close(); } catch (Throwable ignored) {}
                        try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
                        // Cleared last, so a new download can start only after the resources are
                        // released.
                        updateDownloading = false;
                    }
                }
            }).start();
        }

        // False once native ExoPlayer initialisation has failed
        @JavascriptInterface public boolean hasNativePlayer() {
            return !nativeExoFailed;
        }

        // Starts native playback; fallbackUrl is tried once when playback fails.
        @JavascriptInterface public void nativePlay(final String url, final String fallbackUrl, final boolean isLive, final long startPosMs) {
            // Resets all per-stream state before starting: retry count, fallback flag, video size
            // and the pending start, kept only for non-live starts above 3000 ms; 2500 becomes 0,
            // while 90000 is applied at the first READY. The container is shown with the z-order
            // of the last layout call, the old source is stopped and replaced, and the ticker
            // restarts after any queued run is removed.
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    if (url == null || url.isEmpty()) return;
                    // Returns quietly when no player can exist; ensureExoPlayer has already sent
                    // the fallback in that case.
                    if (!ensureExoPlayer() || exoPlayer == null) return;

                    nativeActive = true;
                    currentIsLive = isLive;
                    currentMainUrl = url;
                    currentFallbackUrl = fallbackUrl == null ? "" : fallbackUrl;
                    triedFallbackUrl = false;
                    nativeErrorRetries = 0;
                    lastVideoWidth = 0;
                    lastVideoHeight = 0;
                    pendingStartPosMs = (isLive || startPosMs <= 3000L) ? 0L : startPosMs;

                    nativeVideoContainer.setVisibility(View.VISIBLE);
                    applyNativeContainerZOrder(nativeFullscreen);

                    exoPlayer.stop();
                    exoPlayer.setMediaSource(buildMediaSource(url, isLive));
                    exoPlayer.prepare();
                    exoPlayer.setPlayWhenReady(true);

                    // Removing first keeps a second nativePlay from starting a parallel ticker
                    // chain.
                    mainHandler.removeCallbacks(progressTicker);
                    mainHandler.postDelayed(progressTicker, 500);
                } catch (Throwable t) {
                    // any failure while starting playback triggers the native fallback
                    triggerNativeFallback(t.getClass().getSimpleName() + ": " + t.getMessage());
                }
            }});
        }

        /**
         * Only toggles playWhenReady and keeps the prepared source; the ticker keeps running, so
         * the page sees the paused state.
         */
        @JavascriptInterface public void nativePause() {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
            }});
        }

        /**
         * Resumes the current source; it does not re-prepare after an error or a stop.
         */
        @JavascriptInterface public void nativeResume() {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
            }});
        }

        /**
         * Clears any pending start so the next READY cannot override this seek, clamps negative
         * positions to 0 and resumes playback; ignored when no stream is active.
         */
        @JavascriptInterface public void nativeSeekTo(final long posMs) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (exoPlayer != null && nativeActive) {
                    pendingStartPosMs = 0;
                    exoPlayer.seekTo(Math.max(0, posMs));
                    exoPlayer.setPlayWhenReady(true);
                }
            }});
        }

        /**
         * Ends the session: marking it inactive stops listener callbacks, queued retries and the
         * ticker. The player's items are cleared but the player is kept for the next nativePlay,
         * the video box is hidden and the WebView background returns to transparent, undoing the
         * fallback's color.
         */
        @JavascriptInterface public void nativeStop() {
            runOnUiThread(new Runnable() { @Override public void run() {
                nativeActive = false;
                pendingStartPosMs = 0L;
                mainHandler.removeCallbacks(progressTicker);
                if (exoPlayer != null) {
                    try { exoPlayer.stop(); exoPlayer.clearMediaItems(); } catch (Exception ignored) {}
                }
                if (nativeVideoContainer != null) nativeVideoContainer.setVisibility(View.GONE);
                if (webView != null) webView.setBackgroundColor(Color.TRANSPARENT);
            }});
        }

        /**
         * Volume is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
         */
        @JavascriptInterface public void nativeSetVolume(final float vol) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (exoPlayer != null) exoPlayer.setVolume(Math.max(0f, Math.min(1f, vol)));
            }});
        }

        @JavascriptInterface public void nativeSetVisible(final boolean visible) {
            runOnUiThread(new Runnable() { @Override public void run() {
                // Ignored while no stream is active, so the black box is not shown without a
                // stream.
                if (nativeVideoContainer != null && nativeActive) {
                    nativeVideoContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }});
        }

        /**
         * Positions the video box from fractions of the root size. Fullscreen fills the root with
         * the WebView on top; otherwise the box is at least 160x90, at most the root size, and
         * shifted to stay fully inside. Root 1920x1080 with fractions 0.6, 0.1, 0.5, 0.5 gives a
         * 960x540 box, left 1152 clamped to 1920 - 960 = 960, top 108.
         */
        @JavascriptInterface public void nativeSetLayoutRatio(final boolean fullscreen,
                final float leftFrac, final float topFrac, final float widthFrac, final float heightFrac) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (nativeVideoContainer == null || webView == null || fullscreenContainer == null) return;
                nativeFullscreen = fullscreen;

                int containerW = fullscreenContainer.getWidth();
                int containerH = fullscreenContainer.getHeight();
                // Before the first layout the root has no size, so the screen's pixel size is used
                // instead.
                if (containerW <= 0 || containerH <= 0) {
                    containerW = getResources().getDisplayMetrics().widthPixels;
                    containerH = getResources().getDisplayMetrics().heightPixels;
                }

                if (fullscreen) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            android.view.Gravity.TOP | android.view.Gravity.LEFT
                    );
                    nativeVideoContainer.setLayoutParams(lp);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    applyNativeContainerZOrder(true);
                    updateSurfaceAspectRatio(containerW, containerH);
                } else {
                    int w = Math.max(160, Math.min(containerW, Math.round(containerW * widthFrac)));
                    int h = Math.max(90, Math.min(containerH, Math.round(containerH * heightFrac)));
                    int left = Math.max(0, Math.min(containerW - w, Math.round(containerW * leftFrac)));
                    int top = Math.max(0, Math.min(containerH - h, Math.round(containerH * topFrac)));
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, android.view.Gravity.TOP | android.view.Gravity.LEFT);
                    lp.leftMargin = left;
                    lp.topMargin = top;
                    nativeVideoContainer.setLayoutParams(lp);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    // The box is shown and raised only while a stream is active; otherwise only
                    // its geometry is stored and nativePlay applies the z-order later.
                    if (nativeActive) {
                        nativeVideoContainer.setVisibility(View.VISIBLE);
                        applyNativeContainerZOrder(false);
                    }
                    updateSurfaceAspectRatio(w, h);
                }
            }});
        }

        /**
         * Same as nativeSetLayoutRatio with absolute pixels. With a measured root the box is
         * clamped inside it; root 1280x720 with a 1000x600 box at left 500 gives left min(280,
         * 500) = 280. With no measured root only the 160x90 minimum and non-negative offsets
         * apply.
         */
        @JavascriptInterface public void nativeSetLayout(final boolean fullscreen,
                final int leftPx, final int topPx, final int widthPx, final int heightPx) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (nativeVideoContainer == null || webView == null || fullscreenContainer == null) return;
                nativeFullscreen = fullscreen;

                int containerW = fullscreenContainer.getWidth();
                int containerH = fullscreenContainer.getHeight();

                if (fullscreen) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            android.view.Gravity.TOP | android.view.Gravity.LEFT
                    );
                    nativeVideoContainer.setLayoutParams(lp);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    applyNativeContainerZOrder(true);
                    // If the root has no size yet this returns early, and the container's layout
                    // listener reshapes the surface once it is measured.
                    updateSurfaceAspectRatio(containerW, containerH);
                } else {
                    int w = Math.max(160, containerW > 0 ? Math.min(containerW, widthPx) : widthPx);
                    int h = Math.max(90, containerH > 0 ? Math.min(containerH, heightPx) : heightPx);
                    int left = Math.max(0, containerW > 0 ? Math.min(containerW - w, leftPx) : leftPx);
                    int top = Math.max(0, containerH > 0 ? Math.min(containerH - h, topPx) : topPx);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, android.view.Gravity.TOP | android.view.Gravity.LEFT);
                    lp.leftMargin = left;
                    lp.topMargin = top;
                    nativeVideoContainer.setLayoutParams(lp);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    if (nativeActive) {
                        nativeVideoContainer.setVisibility(View.VISIBLE);
                        applyNativeContainerZOrder(false);
                    }
                    updateSurfaceAspectRatio(w, h);
                }
            }});
        }

        /**
         * Requests a redraw and relayout of the WebView only; the video surface is not touched.
         */
        @JavascriptInterface public void refreshVideoSurface() {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (webView != null) {
                    webView.postInvalidate();
                    webView.requestLayout();
                }
            }});
        }

        @JavascriptInterface
        public void openKeyboard() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.requestFocus();
                        android.view.inputmethod.InputMethodManager imm =
                            (android.view.inputmethod.InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(webView,
                                android.view.inputmethod.InputMethodManager.SHOW_FORCED);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void promptTextInput(final String fieldId, final String title, final String currentVal, final boolean isPassword) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final android.widget.EditText input = new android.widget.EditText(MainActivity.this);
                    input.setSingleLine(true);
                    if (isPassword) {
                        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    input.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                    if (currentVal != null) {
                        input.setText(currentVal);
                        input.setSelection(currentVal.length());
                    }
                    input.setBackgroundColor(Color.parseColor("#0D1226"));
                    input.setTextColor(Color.WHITE);
                    input.setHintTextColor(Color.parseColor("#94A3B8"));
                    input.setTypeface(android.graphics.Typeface.SANS_SERIF);
                    input.setHint(title != null ? title : "Eingabe...");
                    input.setPadding(36, 28, 36, 28);

                    android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setTitle(title != null ? title : "Eingabe");
                    builder.setView(input);

                    builder.setPositiveButton("Übernehmen", new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface dialog, int which) {
                            String val = input.getText().toString();
                            android.view.inputmethod.InputMethodManager imm =
                                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            // The keyboard is hidden before the result goes back, so the page
                            // regains the full screen.
                            sendInputBackToJs(fieldId, val);
                        }
                    });
                    builder.setNegativeButton("Abbrechen", new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface dialog, int which) {
                            android.view.inputmethod.InputMethodManager imm =
                                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });

                    // The dialog is created rather than shown here so the editor listener below
                    // can dismiss it; its window is told to keep the keyboard visible.
                    final android.app.AlertDialog dialog = builder.create();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        );
                    }

                    // Enter-Taste = direkt bestätigen und Dialog schließen
                    input.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                        @Override public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO ||
                                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT ||
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                String val = input.getText().toString();
                                android.view.inputmethod.InputMethodManager imm =
                                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                sendInputBackToJs(fieldId, val);
                                // dismiss closes the dialog directly, since this path does not go
                                // through a button that would close it.
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });

                    dialog.show();

                    // System-Tastatur nach Dialog-Anzeige erzwingen
                    input.postDelayed(new Runnable() {
                        // Runs 100 ms after show, once the dialog window exists, then focuses the
                        // field and forces the keyboard open.
                        @Override public void run() {
                            input.requestFocus();
                            android.view.inputmethod.InputMethodManager imm =
                                (android.view.inputmethod.InputMethodManager)
                                    getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(input,
                                    android.view.inputmethod.InputMethodManager.SHOW_FORCED);
                            }
                        }
                    }, 100);
                }
            });
        }
    }
}
