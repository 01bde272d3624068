/*
 * Runs SystemRecorder under Robolectric through the consent step it opens. recorder.start() is
 * expected to start an activity, which answerConsent builds as a ShellActivity and answers with OK
 * or cancel. The listener registered in setUp appends every state change to states, so each test
 * can compare the whole sequence. The saving test writes bytes into the recorder's temp file
 * itself, as the device's recorder would, and then expects stop to leave exactly one local video
 * with those bytes. The last tests read ScreenRecordActivity's private fields through
 * ReflectionHelpers.
 */
package cn.milalia.recorder.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.editor.gui.trimvideo.SrecLocalVideoControllerLand;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import com.mob.tools.ShellActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemRecorderTest {

    private Activity activity;
    private File folder;
    private SystemRecorder recorder;
    /**
     * The listener in setUp fills this list in call order. JUnit makes a new test instance for
     * each test, so each test starts with an empty list.
     */
    private final List<Integer> states = new ArrayList<Integer>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        folder = new File(activity.getFilesDir(), "videos");
        // Every recorder built in these tests passes null as the third argument.
        recorder = new SystemRecorder(activity, folder.getAbsolutePath(), null);
        recorder.setVideoQuality(Recorder.LevelVideoQuality.LEVEL_MEDIUN);
        recorder.setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_1280_720);
        recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
            public void onStateChange(Recorder r, int state) {
                states.add(state);
            }
        });
    }

    /** Starts the shell activity that a page asked for and answers its consent request. */
    private Activity answerConsent(int resultCode) {
        // getNextStartedActivity removes the intent it returns from the host's queue. Building the
        // shell from that intent lets ShellActivity take the page and run its onCreate. The page's
        // own start-for-result is then answered with resultCode, and the shell is returned so
        // callers can check whether it is finishing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity shell = Robolectric.buildActivity(ShellActivity.class, started).setup().get();
        Intent consent = shadowOf(shell).getNextStartedActivityForResult().intent;
        // receiveResult reaches ShellActivity.onActivityResult, which passes it on to the hosted
        // page.
        shadowOf(shell).receiveResult(consent, resultCode, new Intent());
        return shell;
    }

    @Test
    public void startStopSavesTheRecording() throws Exception {
        recorder.start();
        answerConsent(Activity.RESULT_OK);
        // After consent the state must read 2 before the temp file is written and stop is called.
        assertEquals(2, recorder.getState());

        // the device's part: the system's recorder writes the temp file
        Files.write(new File(recorder.getTmpPath()).toPath(), new byte[] {1, 2, 3});
        // stop is expected to carry the temp file's contents into the local video store; the
        // checks below read them back through the id that MilaLiaBase lists.
        recorder.stop();

        // Start gives 1, consent gives 2, and stop then gives 7 and 0, in that order.
        assertEquals(List.of(1, 2, 7, 0), states);
        long[] ids = MilaLiaBase.listLocalVideos();
        assertEquals(1, ids.length);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(MilaLiaBase.getLocalVideoPath(ids[0])).toPath()));
    }

    @Test
    public void refusedConsentReturnsToIdle() {
        recorder.start();
        Activity shell = answerConsent(Activity.RESULT_CANCELED);

        assertTrue(shell.isFinishing());
        // With a cancelled consent the sequence never reaches 2, and no video may be saved.
        assertEquals(List.of(1, 0), states);
        assertEquals(0, MilaLiaBase.listLocalVideos().length);
    }

    @Test
    public void stopWhileStartingStopsOnceStarted() {
        recorder.start();
        recorder.stop();
        // A stop made before consent leaves the state at 1. It is held, and once consent arrives
        // the sequence goes straight to 7 and 0, with no 2.
        assertEquals(1, recorder.getState());
        answerConsent(Activity.RESULT_OK);

        assertEquals(List.of(1, 7, 0), states);
    }

    @Test
    public void consentWithoutACallbackKeepsRecording() {
        ScreenRecordActivity helper = new ScreenRecordActivity();
        helper.configure(activity, Recorder.LevelVideoQuality.LEVEL_LOW, Recorder.LevelMaxFrameSize.LEVEL_480_360);
        // The helper is shown with a null intent and no callback set; after OK its private
        // mediaRecorder must still exist.
        helper.show(activity, null);
        answerConsent(Activity.RESULT_OK);

        assertNotNull(ReflectionHelpers.getField(helper, "mediaRecorder"));
    }

    @Test
    public void shareAsksForConsentThenOpensTheLatestVideo() throws Exception {
        // setUp only builds the folder path, so the folder is made here. The empty 7.mp4 is then
        // its only, and therefore latest, video.
        folder.mkdirs();
        new FileOutputStream(new File(folder, "7.mp4")).close();
        recorder.showShare();
        answerConsent(Activity.RESULT_OK);
        // Runs main-looper work posted for up to one second ahead; the video page is expected to
        // have been started by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ShellActivity.class, started).setup().get();
        // The second shell hosts the video page, whose view is expected as the first child of the
        // content frame.
        SrecLocalVideoControllerLand controller = (SrecLocalVideoControllerLand)
                ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("游戏", controller.titleInput.getText().toString());
    }

    /** The examples in ScreenRecordActivity's comments, on a 1080x1920 screen at 480 dpi. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void screenRecordSizesAndBitRates() {
        // The qualifiers give 360×640 dp at xxhdpi, a factor of 3, which is where the 1080×1920 px
        // screen at 480 dpi comes from.
        ScreenRecordActivity helper = new ScreenRecordActivity();
        helper.configure(activity, Recorder.LevelVideoQuality.LEVEL_MEDIUN, Recorder.LevelMaxFrameSize.LEVEL_1280_720);
        assertEquals(704, (int) ReflectionHelpers.getField(helper, "videoWidth"));
        assertEquals(1248, (int) ReflectionHelpers.getField(helper, "videoHeight"));
        assertEquals(736, (int) ReflectionHelpers.getField(helper, "screenDensity"));
        // 1572864 is 1.5 × 1024 × 1024. Every expected width and height here is a multiple of 32:
        // 704 = 22×32, 1248 = 39×32, 320 = 10×32, 1088 = 34×32.
        assertEquals(1572864, (int) ReflectionHelpers.getField(helper, "bitRate"));

        helper.configure(activity, Recorder.LevelVideoQuality.LEVEL_SUPER_HIGH, Recorder.LevelMaxFrameSize.LEVEL_480_360);
        // 8192 × 512 = 4194304 bytes per second, four times 1024 × 1024.
        assertEquals(8192 * 512, (int) ReflectionHelpers.getField(helper, "bitRate"));
        // the capped 256 is reached from 1088 in whole steps of 128, not past it
        assertEquals(320, (int) ReflectionHelpers.getField(helper, "videoWidth"));
        helper.configure(activity, Recorder.LevelVideoQuality.LEVEL_SUPER_LOW, Recorder.LevelMaxFrameSize.LEVEL_1920_1080);
        // 384 × 1024 = 393216. At the largest frame size the width stays at 1088, the starting
        // point of the smaller size's steps.
        assertEquals(384 * 1024, (int) ReflectionHelpers.getField(helper, "bitRate"));
        assertEquals(1088, (int) ReflectionHelpers.getField(helper, "videoWidth"));
    }
}
