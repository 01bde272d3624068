/*
 * Robolectric tests that drive LibGDXRecorder through a small game. createGame sets the viewport,
 * as the libGDX backend would, and creates the game. The tests then render frames in a loop while
 * the recorder changes state, and check the reported states, saved files, frame sizes and share
 * captures. As asserted here, start reports 1, recording 2, pause 3, and stop 7 and then 0.
 * ShadowGpu sets the GL version and extension strings that the recorder reads.
 */
package cn.milalia.recorder.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.ViewGroup;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.editor.gui.trimvideo.SrecLocalVideoControllerLand;
import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.Recorder;

import com.mob.tools.ShellActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowGpu;

@RunWith(RobolectricTestRunner.class)
public class LibGDXRecorderTest {

    /** Clears to sky blue; with a band, the bottom rows to red. */
    static class Game extends SrecApplicationAdapter {
        /**
         * Each state the recorder reports, in order; the tests compare this list as a whole.
         */
        final List<Integer> states = new ArrayList<Integer>();
        boolean band;

        Game(Context context, String path) {
            super(context, path, null);
        }

        @Override
        protected void onRender() {
            GLES20.glClearColor(0f, 0.5f, 1f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (band) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // In GL coordinates the origin is bottom-left, so this clears rows 0 to 9 at the
                // bottom across the full 320 width.
                GLES20.glScissor(0, 0, 320, 10);
                GLES20.glClearColor(1f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
        }

        @Override
        protected void onStateChange(int state) {
            synchronized (states) {
                states.add(state);
            }
        }
    }

    private Application app;
    private File folder;
    private Game game;
    private LibGDXRecorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getFilesDir(), "videos");
    }

    /** The libGDX backend's part: the surface's viewport, then create. */
    private void createGame(int width, int height) {
        game = new Game(app, folder.getAbsolutePath());
        recorder = game.getRecorder();
        // The viewport is set before create, so the recorder sees the surface size from the start.
        GLES20.glViewport(0, 0, width, height);
        game.create();
    }

    private void renderUntil(int state) throws InterruptedException {
        // Capped at 20 s, so a stuck recorder fails the assertion below with its actual state
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (recorder.getState() != state && System.currentTimeMillis() < end) {
            game.render();
            // The sleep gives the recorder's background work time between frames.
            Thread.sleep(30);
        }
        assertEquals(state, recorder.getState());
    }

    private void renderFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            game.render();
            Thread.sleep(30);
        }
    }

    @Test
    public void recordingMakesAnMp4InTheGamesColour() throws Exception {
        createGame(320, 240);
        // One frame is rendered before start, so a frame size exists when the encoder starts.
        game.render();
        recorder.start();
        renderUntil(2);
        recorder.pause();
        renderUntil(3);
        recorder.resume();
        renderUntil(2);
        // Recording for at least the minimum duration means stop completes without waiting.
        renderFor(recorder.getMinDuration());
        recorder.stop();
        renderUntil(0);

        // Start, recording, pause, recording again, then 7 and 0 after stop.
        assertEquals(List.of(1, 2, 3, 2, 7, 0), game.states);
        long[] ids = MilaLiaBase.listLocalVideos();
        assertEquals(1, ids.length);
        File video = new File(MilaLiaBase.getLocalVideoPath(ids[0]));
        // Decodes the first frame of the saved MP4 with JCodec to check its size and colour.
        Picture frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video)).getNativeFrame();
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        Picture rgb = Picture.create(320, 240, ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        byte[] pixels = rgb.getPlaneData(0);
        // The byte index of the middle pixel (row 120, column 160) at 3 bytes per pixel:
        // (120*320+160)*3 = 115680.
        int middle = (120 * 320 + 160) * 3;
        // JCodec's RGB bytes are shifted by -128, so adding 128 gives 0..255. The sky blue clear
        // colour (0, 0.5, 1) should come back near (0, 128, 255), within 24 for RGB565 and YUV
        // rounding.
        assertEquals(0, pixels[middle] + 128, 24);
        assertEquals(128, pixels[middle + 1] + 128, 24);
        assertEquals(255, pixels[middle + 2] + 128, 24);
    }

    @Test
    public void stopBeforeTheMinimumDurationWaitsForIt() throws Exception {
        createGame(320, 240);
        game.render();
        // With the microphone off, only video is recorded.
        recorder.disableMic();
        recorder.start();
        renderUntil(2);
        recorder.stop();
        // Runs the queued main-looper tasks so the toast is posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("视频时长必须大于3秒", ShadowToast.getTextOfLatestToast());
        // Still recording after stop, because the minimum duration has not yet passed.
        assertEquals(2, recorder.getState());
        // Moving the main looper's clock past the minimum duration, plus a 500 ms margin, lets the
        // held stop go ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(recorder.getMinDuration() + 500));
        renderUntil(0);
        assertEquals(List.of(1, 2, 7, 0), game.states);
    }

    @Test
    public void shareCapturesTheScreenRightSideUpOnGles2() throws Exception {
        // GLES 2 without GL_OES_EGL_sync: supportsGlesFrameBuffer is false and
        // needsReadbackWorkaround is true.
        ShadowGpu.setVersion("OpenGL ES 2.0 stand-in");
        ShadowGpu.setExtensions("");
        createGame(320, 240);
        game.band = true;
        folder.mkdirs();
        new FileOutputStream(new File(folder, "1000.mp4")).close();

        recorder.showShare();
        // The frame rendered after showShare is the one captured for the share page.
        game.render();
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ShellActivity.class, started).setup().get();
        SrecLocalVideoControllerLand controller = (SrecLocalVideoControllerLand)
                ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);

        // With no title set, the share page shows "游戏".
        assertEquals("游戏", controller.titleInput.getText().toString());
        Bitmap shot = ((BitmapDrawable) controller.getBackground()).getBitmap();
        // green keeps its byte whatever order the host's Bitmap reads RGBA in: the sky (top) has
        // it, the red band (the bottom rows of the GL frame) doesn't
        assertTrue(Color.green(shot.getPixel(0, 0)) >= 128);
        // The bitmap's last row, 239, is GL row 0, the red band, which has no green; so the
        // capture comes out right side up.
        assertEquals(0, Color.green(shot.getPixel(0, 239)));
    }

    @Test
    public void withoutGlNothingIsRecorded() {
        // A null version gives major version 0, so checkSupport fails.
        ShadowGpu.setVersion(null);
        createGame(320, 240);

        assertFalse(recorder.isAvailable());
    }

    @Test
    public void portraitFrameSizeFollowsTheMaxSize() throws Exception {
        createGame(1080, 1920);
        recorder.setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_1920_1080);
        game.render();
        recorder.disableMic();
        final int[] size = new int[2];
        recorder.setMediaOutput(new MediaOutput() {
            public void onStart() {
                size[0] = width;
                size[1] = height;
            }
            public void onPause() {}
            public void onResume() {}
            public void onStop() {}
            public void onAudio(Buffer b, int length, long timestamp, int flag) {}
            public void onVideo(Buffer b, int length, long timestamp, int flag) {}
        });
        recorder.start();
        // Waits while the state is still 1, so onStart has run before the size is read.
        while (recorder.getState() == 1) {
            Thread.sleep(10);
        }

        // 1080 rounds up to 1088, which is 68*16; 1920 is already a multiple of 16.
        assertEquals(1088, size[0]);
        assertEquals(1920, size[1]);
    }

    @Test
    public void portraitFrameShrinksInWholeStepsToASmallerMaxSize() {
        createGame(1080, 1920);
        recorder.setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_480_360);
        game.render();

        // the capped 256 is reached from 1088 in whole steps of 128, not past it
        assertEquals(320, (int) ReflectionHelpers.getField(game, "frameWidth"));
        assertEquals(560, (int) ReflectionHelpers.getField(game, "frameHeight"));
    }

    @Test
    public void aFailedStartSavesNoVideo() throws Exception {
        createGame(320, 240);
        // before the first frame there is no frame size, so the encoder can't start
        recorder.start();
        renderUntil(0);

        // A failed start reports 1 and then goes straight to 0, without 2 or 7.
        assertEquals(List.of(1, 0), game.states);
        assertEquals(0, MilaLiaBase.listLocalVideos().length);
    }
}
