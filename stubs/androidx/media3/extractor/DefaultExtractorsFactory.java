// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
// It keeps the extractor settings; ProgressiveMediaSource reads the MP4 header itself.
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
    public boolean constantBitrateSeekingEnabled;
    public int tsExtractorFlags;

    public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        this.constantBitrateSeekingEnabled = enabled;
        return this;
    }

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        this.tsExtractorFlags = flags;
        return this;
    }
}
