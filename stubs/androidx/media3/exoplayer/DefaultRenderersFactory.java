// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
// It keeps the renderer settings; decoding is the stand-in part and renders nothing.
package androidx.media3.exoplayer;

import android.content.Context;

/**
 * Unlike media3, no renderers are ever built from these settings; the factory only stores them.
 */
public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public final Context context;
    public int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;
    public boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int mode) {
        this.extensionRendererMode = mode;
        return this;
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        this.enableDecoderFallback = enable;
        return this;
    }
}
