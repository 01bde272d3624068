/*
 * Checks AlbumPlugin's two entry points, both of which reach the app through
 * UnityPlayer.currentActivity, which setUp points at a fresh Robolectric activity. SendToUnity
 * with a file path should broadcast a media scan for that file's URI and show a toast. MD5Review
 * should show a refusal. Each test idles the main looper before checking, so that anything posted
 * there has run.
 */
package com.tellerel.albumplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumPluginTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void saveToAlbumScansTheFileAndSaysSo() {
        File picture = new File(activity.getCacheDir(), "shot.png");
        // The file is never created; only its path is passed in.
        AlbumPlugin.getInstance().SendToUnity(picture.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(picture), scan.getData());
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewRefuses() {
        // The Review class in this build always shows a refusal toast, whose text contains the
        // checked words, and returns false.
        AlbumPlugin.getInstance().MD5Review("com.lorrinia.arglobe", "release.keystore");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("未通过"));
    }
}
