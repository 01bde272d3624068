/*
 * Robolectric tests of MilaLiaBase's video store and pages. setUp points MilaLiaBase at a videos
 * folder under the app's files directory, and save creates empty id.mp4 files there. Each page is
 * opened by building ShellActivity from the intent the call started. The tests then check the
 * controller, or the texts of the views inside the content view.
 */
package cn.milalia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.widget.TextView;


import cn.milalia.editor.gui.trimvideo.SrecLocalVideoControllerLand;

import com.mob.tools.ShellActivity;
import com.mob.tools.utils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MilaLiaBaseTest {

    private Application app;
    private File folder;

    @Before
    public void setUp() {
        // init runs before each test, so each test starts with its own folder setting.
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getFilesDir(), "videos");
        MilaLiaBase.init(app, folder.getAbsolutePath());
    }

    private File save(long id) throws Exception {
        File file = new File(folder, id + ".mp4");
        // An empty file is enough, because these tests look only at names, paths, listing and
        // deletion.
        new FileOutputStream(file).close();
        return file;
    }

    /** Starts the shell activity that the page asked for, as Android would. */
    private Activity openPage() {
        // getNextStartedActivity consumes the intent, so each call opens the next page that was
        // started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ShellActivity.class, started).setup().get();
    }

    private static View content(Activity activity) {
        // The first child of the content frame is the page's root view.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Walks the tree depth-first in child order and collects each TextView's text; views of any
     * other kind add nothing.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void sharePageShowsTheTitleSharesTheFileAndCloses() throws Exception {
        File file = save(1000);
        // The title is set before showShare, so the page should show it in the title input.
        MilaLiaBase.getLocalVideo(1000).setTitle("第一关");
        MilaLiaBase.showShare(1000, Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        Activity page = openPage();
        SrecLocalVideoControllerLand controller = (SrecLocalVideoControllerLand) content(page);
        assertEquals("第一关", controller.titleInput.getText().toString());
        // the arrow and share icons load from the drawables by name
        assertEquals(2, controller.titleBar.getChildCount());
        assertEquals(2, controller.shareButton.getChildCount());

        // Clicking the title makes it editable as plain text, and the share below should carry the
        // edited text.
        controller.titleInput.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, controller.titleInput.getInputType());
        controller.titleInput.setText("通关");
        controller.shareButton.performClick();
        // The share goes through a chooser whose wrapped intent carries the file's Uri as the
        // stream and the title as the text.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("通关", send.getStringExtra(Intent.EXTRA_TEXT));

        // The OK button closes the page.
        controller.okButton.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void controllerMaskAndEditorAction() throws Exception {
        save(1);
        MilaLiaBase.showShare(1, null);
        SrecLocalVideoControllerLand controller = (SrecLocalVideoControllerLand) content(openPage());

        // A fresh ScrollView takes the panel's place, so the mask click's effect on it can be
        // checked.
        controller.scrollPanelOne = new ScrollView(controller.getContext());
        controller.maskView.setVisibility(View.VISIBLE);
        controller.maskView.performClick();
        assertEquals(View.INVISIBLE, controller.maskView.getVisibility());
        assertEquals(View.INVISIBLE, controller.scrollPanelOne.getVisibility());

        // After a click makes the title editable, the done action sets its input type back to
        // TYPE_NULL.
        controller.titleInput.performClick();
        controller.titleInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(InputType.TYPE_NULL, controller.titleInput.getInputType());
    }

    @Test
    public void videoCenterListsTheSavedVideos() throws Exception {
        // Saved out of order; the page is expected to list 10.mp4 before 20.mp4.
        save(20);
        save(10);
        MilaLiaBase.showVideoCenter(null);

        List<String> shown = texts(content(openPage()), new ArrayList<String>());
        assertEquals(List.of("视频中心", "10.mp4", "20.mp4"), shown);
    }

    @Test
    public void profileWithNoVideosSaysSo() {
        MilaLiaBase.showProfile(null);

        List<String> shown = texts(content(openPage()), new ArrayList<String>());
        // With no saved files, the profile shows only its heading and an empty-state text.
        assertEquals(List.of("我的视频", "没有本地视频"), shown);
    }

    @Test
    public void deleteAndClearCacheRemoveFiles() throws Exception {
        File video = save(5);
        save(6);
        // A cached .mp4 under the "videoes" cache path, which clearCache is expected to remove.
        File temp = new File(R.getCachePath(app, "videoes"), ".mp4");
        new FileOutputStream(temp).close();

        MilaLiaBase.deleteLocalVideo(5);
        MilaLiaBase.clearCache();

        assertFalse(video.exists());
        assertNull(MilaLiaBase.getLocalVideoPath(5));
        // Only id 6 is left after deleting 5, and its path lookup for 5 returns null.
        assertArrayEquals(new long[] {6}, MilaLiaBase.listLocalVideos());
        assertFalse(temp.exists());
    }
}
