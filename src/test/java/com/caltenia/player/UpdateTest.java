/*
 * Covers the update path the bridge offers: the version values, the install-permission check, the
 * download with redirects, validation of the file, and the hand-over to the installer through
 * ApkProvider. The @Before method gives the installed package the signer a1b2. downloadedApkIs
 * tells the package manager which package and signer the cached download parses as, so each test
 * chooses whether they match.
 */
package com.caltenia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;

// The tests play the system's part in reading signatures from an APK file, which Robolectric can't;
// the comparison stays the app's own.
public class UpdateTest extends AppHarness {
    private ShadowPackageManager packageManager;

    /**
     * Fills the bytes with 0 to 255 repeating, then sets the first four to the ZIP signature PK 3
     * 4.
     */
    private static byte[] apk(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        bytes[0] = 'P';
        bytes[1] = 'K';
        bytes[2] = 3;
        bytes[3] = 4;
        return bytes;
    }

    /**
     * Returns signing info holding a single Signature built from hex text.
     */
    private static SigningInfo signedBy(String signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    // What the system would parse from the downloaded file
    private void downloadedApkIs(String packageName, String signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signingInfo = signedBy(signer);
        // The entry is keyed by the absolute path of cache/i4k-update.apk, the file ApkProvider
        // serves.
        packageManager.setPackageArchiveInfo(new File(activity.getCacheDir(), "i4k-update.apk").getAbsolutePath(), archive);
    }

    @Before
    public void signApp() {
        packageManager = shadowOf(activity.getPackageManager());
        // The running app's own package gets signer a1b2, which downloads are compared against.
        packageManager.getInternalMutablePackageInfo("com.caltenia.player").signingInfo = signedBy("a1b2");
    }

    @Test
    public void versionComesFromTheManifest() {
        assertEquals(53, bridge.getAppVersionCode());
        assertEquals("5.1.0", bridge.getAppVersionName());
    }

    @Test
    public void withoutInstallPermissionTheSettingOpens() throws Exception {
        // Without the right to install, the download never starts. The test expects a permission
        // state, the unknown-sources settings for this package, and no request to the server.
        assertFalse(bridge.canInstallUpdates());
        bridge.downloadAndInstallUpdate(serve("/i4k.apk", 200, apk(600_000)));
        await("onAppUpdateState('permission',0,", 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.caltenia.player", settings.getDataString());
        assertNull(hits.get("/i4k.apk"));
    }

    @Test
    public void updateDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        assertTrue(bridge.canInstallUpdates());
        downloadedApkIs("com.caltenia.player", "a1b2");
        byte[] body = apk(600_000);
        // /latest answers 302 to /i4k.apk, so the download follows one redirect before fetching
        // the 600_000 bytes.
        bridge.downloadAndInstallUpdate(serve("/latest", 302, serve("/i4k.apk", 200, body)));
        await("onAppUpdateState('downloading',1,", 0);
        // Progress runs from downloading at 1, through a script with the progress text, to
        // installing at 100.
        await("Lade Update... ", 5000);
        await("onAppUpdateState('installing',100,", 5000);
        Intent install = null;
        // The installer intent comes after background work, so the test polls up to 200 times, 5
        // ms of real time apart, running the looper each time.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.caltenia.player.apkprovider/i4k-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the granted URI through the ContentResolver goes through ApkProvider and must
        // return the exact bytes served.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(body, in.readAllBytes());
        }
    }

    /**
     * Calls the download until some script appears, waits for the error state with the given text,
     * and checks that no installer intent was started.
     */
    private void expectError(String url, String message) throws Exception {
        int before = scripts().size();
        // the last download may still be closing: a new one is taken once it has ended
        for (int i = 0; i < 200 && scripts().size() == before; i++) {
            bridge.downloadAndInstallUpdate(url);
            Thread.sleep(scripts().size() == before ? 5 : 0);
        }
        String error = await("onAppUpdateState('error',0,", 5000);
        assertTrue(error, error.contains(message));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void badDownloadsAreNotInstalled() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        downloadedApkIs("com.caltenia.player", "a1b2");
        // An HTML page, a 404, a 1000-byte file, another signer and another package name each end
        // in an error. Another package with the same signer gets the same signature message.
        expectError(serve("/page", 200, "<html>kein APK</html>"), "Ungültige APK-Datei");
        expectError(serve("/gone", 404, ""), "HTTP 404");
        expectError(serve("/short.apk", 200, apk(1000)), "Download unvollständig");
        downloadedApkIs("com.caltenia.player", "c3d4");
        expectError(serve("/other-signer.apk", 200, apk(600_000)), "Ungültige APK-Signatur");
        downloadedApkIs("com.example.other", "a1b2");
        expectError(serve("/other-app.apk", 200, apk(600_000)), "Ungültige APK-Signatur");

        int evaluated = scripts().size();
        // A blank URL is ignored, with no state script at all.
        bridge.downloadAndInstallUpdate("  ");
        assertEquals(evaluated, scripts().size());
    }
}
