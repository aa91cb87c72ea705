/*
 * Checks MainActivity as its user and its page see it: the window and WebView at start, the
 * functions the packaged page must define, how remote keys become page scripts, where links open,
 * HTML5 fullscreen video and the native text dialog. Each test starts from the activity AppHarness
 * set up. It judges Java's side by the scripts recorded from evaluateJavascript and answers their
 * callbacks itself where the page would.
 */
package com.caltenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ActivityTest extends AppHarness {

    /**
     * Returns whether the activity consumed the key; false means the key was left to the system.
     */
    private boolean key(int keyCode, int action) {
        return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void startsFullScreenWithPageAndBridge() {
        assertEquals("file:///android_asset/player.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        ViewGroup root = (ViewGroup) webView.getParent();
        // The root holds the video container first, hidden until playback, and the WebView second.
        View video = root.getChildAt(0);
        assertEquals(View.GONE, video.getVisibility());
        assertSame(webView, root.getChildAt(1));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // With a transparent page background, the lower layer shows wherever the page draws
        // nothing.
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
        assertFalse(webView.getSettings().getAllowFileAccess() || webView.getSettings().getAllowContentAccess());
    }

    @Test
    public void packagedPageDefinesWhatJavaCalls() throws Exception {
        String page;
        try (InputStream in = activity.getAssets().open("player.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Java calls these as window functions behind an existence check, so a missing one would
        // do nothing in the app; reading the asset turns that into a test failure.
        for (String function : new String[] {"handleTvKey", "handleChannelDigitPress", "handleAndroidBack",
                "onNativePlayerState", "onNativePlayerFallback", "onAppUpdateState", "onAndroidTextInputResult"}) {
            assertTrue(function, page.contains("window." + function + " = function"));
        }
    }

    @Test
    public void remoteKeysGoToThePage() {
        // Key-down of an arrow or Enter becomes handleTvKey with a name (Enter is OK), and digits
        // go to handleChannelDigitPress.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN));
        assertEquals("window.handleTvKey && window.handleTvKey('LEFT')", lastScript());
        assertTrue(key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN));
        assertTrue(lastScript().endsWith("handleTvKey('OK')"));
        assertTrue(key(KeyEvent.KEYCODE_7, KeyEvent.ACTION_DOWN));
        assertTrue(lastScript().endsWith("handleChannelDigitPress('7')"));
        // Key-up is consumed but sends nothing, and volume keys are not consumed at all, so the
        // script count stays unchanged.
        int evaluated = scripts().size();
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP));
        assertTrue(key(KeyEvent.KEYCODE_7, KeyEvent.ACTION_UP));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN));
        assertEquals(evaluated, scripts().size());

        // The page decides what Back does: handleAndroidBack's result arrives in the callback,
        // which the test answers because Robolectric runs no page script. A result of true keeps
        // the activity, and false finishes it.
        assertTrue(key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
        assertTrue(lastScript().contains("window.handleAndroidBack()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatAndPortalLinksOpenOutside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The chat link is taken out of the WebView and handed to another app as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/i4k"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://t.me/i4k", intent.getDataString());
        // The packaged page keeps loading inside, and the AndroidTv bridge stays registered.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/player.html#liste"));
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("AndroidTv"));
        // Any other web address also loads inside with no intent, but the bridge is removed from
        // the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(webView).getJavascriptInterface("AndroidTv"));
    }

    private int hidden;

    @Test
    public void html5FullScreenVideoCoversThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The default video poster is one pixel wide.
        assertEquals(1, chrome.getDefaultVideoPoster().getWidth());
        WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
            @Override public void onCustomViewHidden() {
                hidden++;
            }
        };
        View video = new View(activity);
        // Fullscreen video is placed in the WebView's own parent, and the page is hidden.
        chrome.onShowCustomView(video, callback);
        assertEquals(View.GONE, webView.getVisibility());
        assertSame(webView.getParent(), video.getParent());

        View second = new View(activity);
        // A second fullscreen view while one is shown is turned away: its callback is told hidden
        // at once (count 1), and the view is never attached.
        chrome.onShowCustomView(second, callback);
        assertEquals(1, hidden);
        assertNull(second.getParent());

        int evaluated = scripts().size();
        // Back with fullscreen video open only closes the video: the callback hears hidden again
        // (count 2), the view is removed and the page is visible. No script reaches the page and
        // the activity does not finish.
        assertTrue(key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
        assertEquals(2, hidden);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(evaluated, scripts().size());
        assertFalse(activity.isFinishing());
    }

    /**
     * Opens the bridge's text dialog with id user and title Name, checks that it shows the
     * starting value, and returns the dialog's field.
     */
    private EditText prompt(String value) {
        bridge.promptTextInput("user", "Name", value, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(value, input.getText().toString());
        return input;
    }

    @Test
    public void textInputDialogSendsTheValueBack() {
        bridge.openKeyboard();
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        EditText input = prompt("O'Neil");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run so that anything the click posted has happened before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The value's apostrophe comes back escaped with a backslash, so it cannot end the
        // single-quoted JavaScript string.
        assertEquals("window.onAndroidTextInputResult && window.onAndroidTextInputResult('user', 'O\\'Neil')",
                lastScript());

        int evaluated = scripts().size();
        prompt("abc");
        // Cancel closes the dialog and sends nothing to the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(evaluated, scripts().size());

        input = prompt("abc");
        input.setText("xyz");
        // The keyboard's Done action sends the field's current text, not the starting value, and
        // closes the dialog.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(lastScript().endsWith("onAndroidTextInputResult('user', 'xyz')"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
