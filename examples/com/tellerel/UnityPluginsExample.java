/*
 * Exercises the album and download plug-ins under Robolectric, playing Unity's part by setting
 * UnityPlayer.currentActivity and calling the plug-in methods directly. After each call it runs
 * the main looper and prints the broadcast, toast or install intent that resulted. For the
 * download it also plays the system's part: it finds the queued request, sets its sizes and status
 * through the DownloadManager shadow, then sends a change notice on the plug-in's CONTENT_URI and
 * the completion broadcast.
 */
package com.tellerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.tellerel.albumplugin.AlbumPlugin;
import com.tellerel.downloadandinstallapk.Downloadandinstallapk;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Start of the two Unity plug-ins: this does Unity's part (the current activity, the scripts'
 * calls) and the system's part of a download, and prints what each call led to.
 * Run: mvn -q test -Dtest=UnityPluginsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, as Unity would do for the running activity.
        UnityPlayer.currentActivity = activity;

        File picture = new File(activity.getCacheDir(), "screenshot.png");
        AlbumPlugin.getInstance().SendToUnity(picture.getAbsolutePath());
        idle();
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The newest broadcast is taken, the one the SendToUnity call led to.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        System.out.println("SendToUnity: broadcast " + scan.getAction() + " " + scan.getData());
        System.out.println("SendToUnity: toast " + ShadowToast.getTextOfLatestToast());

        AlbumPlugin.getInstance().MD5Review(activity.getPackageName(), "release.keystore");
        idle();
        System.out.println("MD5Review: toast " + ShadowToast.getTextOfLatestToast());

        Downloadandinstallapk plugin = new Downloadandinstallapk();
        plugin.CallAndroidDownloadAndInstallApk("http://localhost/update/game.apk", "game");
        idle();
        System.out.println("CallAndroidDownloadAndInstallApk: toast " + ShadowToast.getTextOfLatestToast());

        // The system's part: the download makes progress, then ends and says so.
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first row of an unfiltered query is taken as the download the plug-in queued.
        Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        ShadowDownloadManager downloads = shadowOf(manager);
        // Extracts the shadow of the queued request so the test can set its progress.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        // 1024 of 4096 bytes is a quarter of the download; notifyChange then tells observers of
        // CONTENT_URI that it moved.
        request.setTotalSize(4096);
        request.setBytesSoFar(1024);
        activity.getContentResolver().notifyChange(Downloadandinstallapk.CONTENT_URI, null);
        idle();
        System.out.println("progress: " + plugin.CallGetDownloadedSize() + " of " + plugin.CallGetTotalSize() + " bytes");

        request.setBytesSoFar(4096);
        // Full size plus STATUS_SUCCESSFUL, then the DOWNLOAD_COMPLETE broadcast carrying this ID,
        // is what the system does when a download ends.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        System.out.println("completed: " + plugin.CallGetDownloadedSize() + " of " + plugin.CallGetTotalSize() + " bytes");
        printInstall(activity, "DOWNLOAD_COMPLETE");

        plugin.CallRemoveDownload();
        System.out.println("CallRemoveDownload: downloads left " + downloads.getRequestCount());

        plugin.CallAndroidInstallApk(new File(activity.getExternalCacheDir(), "saved.apk").getAbsolutePath());
        printInstall(activity, "CallAndroidInstallApk");
    }

    private static void printInstall(Activity activity, String after) {
        Intent install;
        // Each poll removes one started activity, so the loop prints every install intent queued
        // since the last call and ends on null.
        while ((install = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println(after + ": install " + install.getAction() + " " + install.getType() + " " + install.getData());
        }
    }

    private static void idle() {
        // Runs everything posted to the main looper so a call's posted work finishes before its
        // results are printed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
