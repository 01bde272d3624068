/*
 * Exercises the Downloadandinstallapk plug-in against Robolectric's DownloadManager shadow,
 * finding the request it enqueued through the static downloadId. To finish a download, a test
 * edits that request's status and sizes. It then announces the change with a notice on
 * CONTENT_URI, an ACTION_DOWNLOAD_COMPLETE broadcast, or both, and idles the main looper so
 * observers and receivers run. An install shows up as the next started activity: an ACTION_VIEW
 * carrying the APK type. The other tests cover listener clean-up, progress sizes, a hidden
 * notification for the forced call, removal, and the receiver declared in the manifest.
 */
package com.tellerel.downloadandinstallapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadandinstallapkTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private Activity activity;
    private ShadowDownloadManager downloads;
    /**
     * A new plug-in per test, but downloadId is static, so request() reads whatever download was
     * enqueued most recently.
     */
    private final Downloadandinstallapk plugin = new Downloadandinstallapk();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest request() {
        // getRequest returns the enqueued request; Shadow.extract exposes the shadow setters that
        // the tests use to move the download along.
        return Shadow.extract(downloads.getRequest(Downloadandinstallapk.downloadId));
    }

    /**
     * A finished download reports successful status, with the bytes so far equal to the total
     * size.
     */
    private void finish(long size) {
        ShadowDownloadManager.ShadowRequest request = request();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setBytesSoFar(size);
        request.setTotalSize(size);
    }

    private Intent nextInstall() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void downloadCompletesAndInstalls() {
        plugin.CallAndroidDownloadAndInstallApk("http://localhost/game.apk", "game");
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is expected at once, after a single idle, before the download makes any
        // progress.
        assertEquals("新版本正在后台下载中", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("http://localhost/game.apk"), request().getUri());
        // The plain call keeps the system notification visible, unlike the forced call tested
        // below.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, request().getNotificationVisibility());

        finish(2048);
        // the provider goes on telling of changes, and the completion is broadcast too
        activity.getContentResolver().notifyChange(Downloadandinstallapk.CONTENT_URI, null);
        // The broadcast carries the download's id, so it matches the request enqueued above.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Downloadandinstallapk.downloadId));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = nextInstall();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The name "game" becomes game.apk at the root of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "game.apk").getAbsolutePath(),
                install.getData().getPath());
        // Both the change notice and the broadcast arrived, yet only one install may be started.
        assertNull(nextInstall());
    }

    @Test
    public void listenersLastOneDownload() {
        plugin.CallAndroidDownloadAndInstallApk("http://localhost/game.apk", "game");
        plugin.CallAndroidDownloadAndInstallApk("http://localhost/game.apk", "game");
        // A second call must replace the first observer rather than add another one.
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(Downloadandinstallapk.CONTENT_URI).size());

        finish(10);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // This broadcast has no EXTRA_DOWNLOAD_ID, yet it is still expected to end the listening.
        activity.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(Downloadandinstallapk.CONTENT_URI).size());
        // After completion the observer is removed, and plugin.receiver no longer matches the
        // broadcast.
        assertFalse(shadowOf(activity.getApplication()).getReceiversForIntent(done).contains(plugin.receiver));
    }

    @Test
    public void progressSizesFollowTheDownload() {
        plugin.CallAndroidDownloadAndInstallApk("http://localhost/game.apk", "game");
        request().setBytesSoFar(300);
        request().setTotalSize(1000);
        activity.getContentResolver().notifyChange(Downloadandinstallapk.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(300, plugin.CallGetDownloadedSize());
        assertEquals(1000, plugin.CallGetTotalSize());
        // Sizes are reported from the change notice, but no install starts, because the status was
        // never set to successful.
        assertNull(nextInstall());
    }

    @Test
    public void forcedDownloadHidesTheNotification() {
        plugin.CallAndroidDownloadAndInstallApkForced("http://localhost/game.apk", "game");
        // The forced call hides the notification of the request it enqueues.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request().getNotificationVisibility());
    }

    @Test
    public void removeDropsTheDownload() {
        plugin.CallAndroidDownloadAndInstallApk("http://localhost/game.apk", "game");
        plugin.CallRemoveDownload();
        // Removing drops the enqueued request from the manager entirely.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void installOpensTheGivenFile() {
        plugin.CallAndroidInstallApk("/sdcard/old.apk");

        Intent install = nextInstall();
        // The given path is used as it is, wrapped in a file URI.
        assertEquals(Uri.fromFile(new File("/sdcard/old.apk")), install.getData());
        assertEquals(APK_TYPE, install.getType());
    }

    @Test
    public void manifestReceiverInstallsOnCompletion() throws Exception {
        plugin.CallAndroidDownloadAndInstallApk("http://localhost/game.apk", "game");
        finish(10);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Finds the first receiver that the manifest declares for this broadcast. It is built by
        // reflection with its no-argument constructor and called directly, apart from the
        // plug-in's own registered receiver.
        String receiver = activity.getPackageManager().queryBroadcastReceivers(done, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(activity, done);

        assertEquals(APK_TYPE, nextInstall().getType());
    }
}
