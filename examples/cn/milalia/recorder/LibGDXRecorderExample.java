/*
 * Runs an SrecApplicationAdapter through one recording under Robolectric, calling create and
 * render as the libGDX backend would. Every recorder call is followed by rendering frames until
 * getState reports the wanted state, so state changes are awaited by polling, and a state that
 * never comes keeps the loop going. It ends by printing the newest saved video and the texts of
 * the three pages.
 */
package cn.milalia.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.recorder.impl.LibGDXRecorder;
import cn.milalia.recorder.impl.SrecApplicationAdapter;

import com.mob.tools.ShellActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the libGDX recorder: this does the libGDX backend's part (the surface's viewport,
 * create, a render call a frame) for a game that clears the screen to orange, records it, and
 * opens the SDK's pages. Run: mvn -q test -Dtest=LibGDXRecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibGDXRecorderExample {

    private SrecApplicationAdapter game;

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        game = new SrecApplicationAdapter(app, new File(app.getFilesDir(), "videos").getAbsolutePath(), null) {
            @Override
            protected void onRender() {
                // Clears every frame to orange (red 1, green 0.5, blue 0), so the recording has
                // visible content.
                GLES20.glClearColor(1f, 0.5f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            @Override
            protected void onStateChange(int state) {
                System.out.println("state: " + state);
            }
        };
        LibGDXRecorder recorder = game.getRecorder();
        // Gives the GL context the 320x240 viewport a surface would have, before create and the
        // first render.
        GLES20.glViewport(0, 0, 320, 240);
        game.create();
        game.render();

        recorder.start();
        renderUntil(recorder, 2);
        recorder.pause();
        renderUntil(recorder, 3);
        recorder.resume();
        renderUntil(recorder, 2);
        // Keeps recording for getMinDuration (3000 ms), which is about 90 frames at one frame per
        // 33 ms, before stopping.
        long end = System.currentTimeMillis() + recorder.getMinDuration();
        while (System.currentTimeMillis() < end) {
            render();
        }
        recorder.stop();
        // Stop sets state 7 and only a successful stop returns to 0, so this waits until the video
        // is finished.
        renderUntil(recorder, 0);

        long[] ids = recorder.listLocalVideos();
        // listLocalVideos is sorted ascending, so the last ID is the newest video; an empty array
        // would throw here.
        long id = ids[ids.length - 1];
        File video = new File(recorder.getLocalVideoPath(id));
        System.out.println("saved video: id " + id + ", " + video + ", " + video.length() + " bytes");

        recorder.showShare();
        render();
        printPage(app, "showShare");
        recorder.showVideoCenter();
        render();
        printPage(app, "showVideoCenter");
        recorder.showProfile();
        render();
        printPage(app, "showProfile");
    }

    /**
     * Sleeping 33 ms after each frame paces rendering at about 30 frames a second.
     */
    private void render() throws InterruptedException {
        game.render();
        Thread.sleep(33);
    }

    private void renderUntil(LibGDXRecorder recorder, int state) throws InterruptedException {
        while (recorder.getState() != state) {
            render();
        }
    }

    private static void printPage(Application app, String call) {
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity shell = Robolectric.buildActivity(ShellActivity.class, started).setup().get();
        // Runs work posted to the main looper so the page's views exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder texts = new StringBuilder();
        collectTexts(page, texts);
        System.out.println(call + ": " + page.getClass().getSimpleName() + texts);
    }

    /**
     * Walks the view tree depth first, adding each non-empty TextView text as " [text]"; other
     * leaf views add nothing.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(" [").append(text).append(']');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
