package cn.milalia.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.editor.gui.trimvideo.SrecLocalVideoControllerLand;
import cn.milalia.recorder.impl.SystemRecorder;

import com.mob.tools.ShellActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start of the system screen recorder: this does the app's part (an activity with a recorder) and
 * the system's (the consent screen, the screen recorder's output file), and prints the states and
 * the saved video. Run: mvn -q test -Dtest=SystemRecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class SystemRecorderExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SystemRecorder recorder = new SystemRecorder(activity,
                new File(activity.getFilesDir(), "videos").getAbsolutePath(), null);
        recorder.setVideoQuality(Recorder.LevelVideoQuality.LEVEL_HIGH);
        recorder.setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_1280_720);
        recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
            public void onStateChange(Recorder r, int state) {
                System.out.println("state: " + state);
            }
        });

        recorder.start();
        grantConsent(activity);
        // the system's screen recorder writes its output
        Files.write(new File(recorder.getTmpPath()).toPath(), "screen recording".getBytes());
        recorder.stop();
        File video = new File(MilaLiaBase.getLocalVideoPath(MilaLiaBase.listLocalVideos()[0]));
        System.out.println("saved video: " + video + ", " + video.length() + " bytes");

        recorder.showShare();
        grantConsent(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ShellActivity.class, started).setup().get();
        SrecLocalVideoControllerLand controller = (SrecLocalVideoControllerLand)
                ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("showShare: share page of \"" + controller.titleInput.getText() + "\"");
    }

    /** The consent screen that the shell activity opens, answered with yes. */
    private static void grantConsent(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity shell = Robolectric.buildActivity(ShellActivity.class, started).setup().get();
        Intent consent = shadowOf(shell).getNextStartedActivityForResult().intent;
        System.out.println("consent asked: " + consent.getAction());
        shadowOf(shell).receiveResult(consent, Activity.RESULT_OK, new Intent());
    }
}
