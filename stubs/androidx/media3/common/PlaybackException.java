// Stand-in for androidx.media3, which no registry reached here serves: only what MainActivity calls.
package androidx.media3.common;

public class PlaybackException extends Exception {
    /**
     * media3's constructor also takes an errorCode.
     */
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
