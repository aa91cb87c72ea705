/*
 * Launches the app as AppHarness does and prints the loaded page and the bridge. With a stream
 * property, it plays that URL natively, echoes the scripts sent to the page, and then stops
 * playback.
 */
package com.caltenia.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

// The start, not a test (surefire's normal run leaves it out): starts MainActivity as Android does and
// prints what it did; with -Dstream=URL it also plays that URL through the AndroidTv bridge, as the page
// would, and prints every script the app sends back to the page over 10 s of the app's clock.
//   mvn -q test -Dtest=AppStart [-Dstream=URL]
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        System.out.println("Seite geladen: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge registriert: AndroidTv = " + bridge);
        String stream = System.getProperty("stream", "");
        if (stream.isEmpty()) return;
        // Plays the URL not as live, starting from position 0.
        bridge.nativePlay(stream, "", false, 0);
        int printed = 0;
        // 100 steps of 100 ms advance the app's clock 10 s, and the 20 ms real sleeps give other
        // threads time to work.
        for (int step = 0; step < 100; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // printed carries over between steps, so each script is printed once.
            for (; printed < scripts().size(); printed++) System.out.println(scripts().get(printed));
        }
        bridge.nativeStop();
    }
}
