// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
package androidx.media3.exoplayer;

/**
 * Unlike media3's LoadControl, this interface declares no methods, so nothing here decides when to
 * load.
 */
public interface LoadControl {
}
