/*
 * Captures the screen into an MP4 in the app's cache, using MediaProjection and MediaRecorder,
 * hosted as a FakeActivity. configure must run first. It derives the video width, height and
 * virtual display density from a frame-size cap and the real screen size, and picks a bit rate,
 * all stored in fields that onActivityResult reads later. onCreate asks the system for capture
 * consent with request code 1. onActivityResult builds the recorder, mirrors the screen into its
 * surface and reports to the callback: what 1 on success, or what 0 with a Throwable in obj on
 * cancel or failure.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cn.milalia.core.biz.ErrorReporter;
import cn.milalia.recorder.Recorder;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;

import java.io.File;

public class ScreenRecordActivity extends FakeActivity {

    private MediaProjectionManager projectionManager;
    private MediaRecorder mediaRecorder;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private int videoWidth;
    private int videoHeight;
    /**
     * Density for the virtual display: the screen's densityDpi scaled by the ratio of screen width
     * to video width, rounded to the nearest integer.
     */
    private int screenDensity;
    /**
     * Bits per second for the encoder; 0 when configure matched no quality case.
     */
    private int bitRate;
    /**
     * Set in onActivityResult just before the recorder is prepared; null until a consent result
     * has arrived.
     */
    private String outputPath;
    /**
     * Receives the outcome of onActivityResult; stopRecording takes its own callback instead of
     * this one.
     */
    private Handler.Callback callback;

    public void configure(Context context, Recorder.LevelVideoQuality quality, Recorder.LevelMaxFrameSize frameSize) {
        Point videoSizePoint = new Point();
        // Fills videoSizePoint with the cap as long side by short side.
        resolveFrameSize(frameSize, videoSizePoint);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        // Uses the real size, which includes system bars, and writes videoWidth and videoHeight.
        computeVideoSize(context, videoSizePoint.x, videoSizePoint.y, screenSize);

        // For example, a 1080-wide screen and a 1088-wide video give a zoom of about 0.993, so 480
        // dpi becomes (int)(476.6 + 0.5) = 477.
        float zoom = (float) screenSize.x / videoWidth;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenDensity = (int) (dm.densityDpi * zoom + 0.5f);

        resolveBitRate(frameSize, quality);
    }

    /**
     * Any value other than the two named levels falls to the default of 1920x1080.
     */
    private void resolveFrameSize(Recorder.LevelMaxFrameSize frameSize, Point videoSizePoint) {
        switch (frameSize) {
            case LEVEL_1280_720: {
                videoSizePoint.x = 1280;
                videoSizePoint.y = 720;
            } break;
            case LEVEL_480_360: {
                videoSizePoint.x = 480;
                videoSizePoint.y = 360;
            } break;
            default: {
                videoSizePoint.x = 1920;
                videoSizePoint.y = 1080;
            }
        }
    }

    /**
     * Traced for a 1080x1920 portrait screen in portrait configuration with a 1920x1080 cap: the
     * long side 1920 and short side 1080 both fit. 1080 rounds to 1088, and alignSize(1088, 1080)
     * gives 1088. videoHeight is 1920 * 1088 / 1080 = 1934, trimmed to 1920.
     */
    private void computeVideoSize(Context context, int maxWidth, int maxHeight, Point screenSize) {
        // Sizes are compared as long side by short side, so either orientation is measured against
        // the landscape-shaped cap.
        boolean isPort = screenSize.x < screenSize.y;
        int width = isPort? screenSize.y: screenSize.x;
        int height = isPort? screenSize.x: screenSize.y;
        int[] videoSize = new int[]{width, height};
        int[] maxSize = new int[] {maxWidth, maxHeight};
        // Only a screen larger than the cap on some side is shrunk through BitmapHelper.fixRect; a
        // smaller screen keeps its own size.
        if (videoSize[0] > maxSize[0] || videoSize[1] > maxSize[1]) {
            int[] finalSize = BitmapHelper.fixRect(videoSize, maxSize);
            width = finalSize[0];
            height = finalSize[1];
        } else {
            width = videoSize[0];
            height = videoSize[1];
        }
        // When the screen is wider than tall, or square, the long side replaces the short side as
        // the value aligned below.
        if (!isPort) {
            height = width;
        }
        // Rounds to the nearest multiple of 32, with an exact remainder of 16 rounding down: 1080
        // (remainder 24) becomes 1088, and 720 (remainder 16) becomes 704.
        if (height % 32 > 0) {
            int remainder = height % 32;
            if (remainder > 16) {
                height += 32 - remainder;
            } else {
                height -= remainder;
            }
        }

        Configuration cfg = context.getResources().getConfiguration();
        // The current configuration, not the shape of the real size, chooses which screen side is
        // aligned toward the rounded value; the result becomes videoWidth.
        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoWidth = alignSize(height, screenSize.x);
        } else {
            videoWidth = alignSize(height, screenSize.y);
        }
        // Keeps the screen's aspect ratio against videoWidth in integer math, then drops to a
        // multiple of 16.
        videoHeight = screenSize.y * videoWidth / screenSize.x;
        videoHeight -= (videoHeight % 16);
    }

    /**
     * Rounds max up to a multiple of 32, then moves it toward expect in whole steps of 128, never
     * past it. Examples: (704, 1080) gives 1088, then 704. (704, 720) gives 736, which stays.
     */
    private int alignSize(int expect, int max) {
        if (max % 32 != 0) {
            max += 32 - max % 32;
        }
        int delta = expect - max;
        if (delta > 0) {
            delta -= delta % 128;
            max += delta;
        } else {
            // Java's remainder takes the sign of delta, so -200 % 128 is -72 and the step is -200
            // + 72 = -128.
            max += delta - delta % 128;
        }
        return max;
    }

    private void resolveBitRate(Recorder.LevelMaxFrameSize frameSize, Recorder.LevelVideoQuality quality) {
        // Reset first, so a quality with no case below leaves 0 rather than a rate from an earlier
        // configure call.
        bitRate = 0;
        switch (frameSize) {
            case LEVEL_1280_720: {
                switch (quality) {
                    case LEVEL_SUPER_LOW: {
                        // At this size each quality level doubles the rate, starting from 256 *
                        // 768 = 196,608 bits per second.
                        bitRate = 256 * 768;
                    } break;
                    case LEVEL_VERY_LOW: {
                        bitRate = 512 * 768;
                    } break;
                    case LEVEL_LOW: {
                        bitRate = 1024 * 768;
                    } break;
                    case LEVEL_MEDIUN: {
                        bitRate = 2048 * 768;
                    } break;
                    case LEVEL_HIGH: {
                        bitRate = 4096 * 768;
                    } break;
                    case LEVEL_VERY_HIGH: {
                        bitRate = 8192 * 768;
                    } break;
                    case LEVEL_SUPER_HIGH: {
                        bitRate = 16384 * 768;
                    } break;
                }
            } break;
            case LEVEL_480_360: {
                switch (quality) {
                    case LEVEL_SUPER_LOW: {
                        bitRate = 128 * 512;
                    } break;
                    case LEVEL_VERY_LOW: {
                        bitRate = 256 * 512;
                    } break;
                    case LEVEL_LOW: {
                        bitRate = 512 * 512;
                    } break;
                    case LEVEL_MEDIUN: {
                        bitRate = 1024 * 512;
                    } break;
                    case LEVEL_HIGH: {
                        bitRate = 2048 * 512;
                    } break;
                    case LEVEL_VERY_HIGH: {
                        bitRate = 4096 * 512;
                    } break;
                    case LEVEL_SUPER_HIGH: {
                        bitRate = 8192 * 512;
                    } break;
                }
            } break;
            default: {
                switch (quality) {
                    case LEVEL_SUPER_LOW: {
                        // The default size starts at 384 * 1024 = 393,216 and doubles at each
                        // level up to 24576 * 1024.
                        bitRate = 384 * 1024;
                    } break;
                    case LEVEL_VERY_LOW: {
                        bitRate = 768 * 1024;
                    } break;
                    case LEVEL_LOW: {
                        bitRate = 1536 * 1024;
                    } break;
                    case LEVEL_MEDIUN: {
                        bitRate = 3072 * 1024;
                    } break;
                    case LEVEL_HIGH: {
                        bitRate = 6144 * 1024;
                    } break;
                    case LEVEL_VERY_HIGH: {
                        bitRate = 12288 * 1024;
                    } break;
                    case LEVEL_SUPER_HIGH: {
                        bitRate = 24576 * 1024;
                    } break;
                }
            }
        }
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate() {
        // activity is the host Activity supplied by FakeActivity; the consent answer comes back to
        // onActivityResult with request code 1.
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(intent, 1);
    }

    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // The fake activity is finished whatever the outcome. Any result other than
            // RESULT_OK is reported as a cancellation.
            finish();
            if (resultCode != Activity.RESULT_OK) {
                if (callback != null) {
                    Message msg = new Message();
                    msg.obj = new Throwable("User Cancelled");
                    callback.handleMessage(msg);
                }
                return;
            }

            try {
                mediaRecorder = new MediaRecorder();
                // MediaRecorder needs this order: sources, then the output format, then encoders
                // and their settings, then the output file and prepare. A setter out of order
                // throws, which lands in the catch below.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setVideoEncodingBitRate(bitRate);
                mediaRecorder.setVideoFrameRate(30);
                mediaRecorder.setVideoSize(videoWidth, videoHeight);
                String dir = R.getCachePath(getContext(), "videoes");
                // The file name is fixed, so every recording targets the same path in that cache
                // folder.
                File file = new File(dir, ".mp4");
                outputPath = file.getAbsolutePath();
                mediaRecorder.setOutputFile(outputPath);
                mediaRecorder.prepare();

                // The projection is taken only after prepare, because the virtual display needs
                // the recorder's input surface, which exists once the recorder is prepared.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                // The display is sized like the video and mirrors the screen straight into the
                // encoder's surface.
                virtualDisplay = mediaProjection.createVirtualDisplay("MilaLia", videoWidth, videoHeight,
                        screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(), null, null);
                mediaRecorder.start();
                if (callback != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    callback.handleMessage(msg);
                }
            } catch (Throwable t) {
                // Releases whatever was built before the failure; passing null means no stop
                // message, so only the error message below is sent.
                stopRecording(null);
                if (callback != null) {
                    Message msg = new Message();
                    msg.obj = t;
                    callback.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Each resource is checked for null, so teardown can run after a partial setup or a second
     * time. A failing step is reported and does not skip the later ones. The recorder stops before
     * the display is released, and the projection stops last. The callback gets what 1 even when a
     * step failed.
     */
    public void stopRecording(Handler.Callback callback) {
        if (mediaRecorder != null) {
            try {
                // stop throws if the recorder never started, as after a failure before start; the
                // catch keeps teardown going.
                mediaRecorder.stop();
            } catch (Throwable e) {
                ErrorReporter.getInstance().w(e);
            }
        }
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Throwable e) {
                ErrorReporter.getInstance().w(e);
            }
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
            } catch (Throwable e) {
                ErrorReporter.getInstance().w(e);
            }
            mediaRecorder = null;
        }
        if (mediaProjection != null) {
            try {
                mediaProjection.stop();
            } catch (Throwable e) {
                ErrorReporter.getInstance().w(e);
            }
            mediaProjection = null;
        }

        if (callback != null) {
            Message msg = new Message();
            msg.what = 1;
            callback.handleMessage(msg);
        }
    }

    /**
     * Shows a PermissionDialog that reports to the given callback; none of the recording fields
     * are touched.
     */
    public void requestPermission(Context context, Handler.Callback callback) {
        PermissionDialog dlg = new PermissionDialog();
        dlg.setCallback(callback);
        dlg.show(context, null);
    }

}
