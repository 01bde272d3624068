/*
 * Drives one recording by wiring a video encoder and an audio recorder into a MediaOutput. Setters
 * store size, rates, channels, options and the file path. start2 builds both sources on a new
 * thread, defaults the output to an Mp4Muxer that writes to that path, configures the output from
 * what the sources report, and starts the output before either source. pause, resume and stop each
 * run on their own thread and answer through the callback: what 1 on success, or 0 after the error
 * is reported.
 */
package cn.milalia.recorder.media;

import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.ErrorReporter;
import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.Recorder;

import java.io.File;
import java.nio.ByteBuffer;

public class RecordManager {

    private AudioRecorder audioRecorder;
    private VideoEncoder2 videoCapture;
    private MediaOutput output;
    private File outputFile;
    private Recorder recorder;
    private boolean hasVideoOption;
    private boolean hasAudioOption;
    private boolean flipEnabled;
    private int bitRate;
    private int frameRate;
    private int[] videoSize;
    private int audioSampleRate;
    private int audioChannels;

    public RecordManager(Recorder recorder) {
        this.recorder = recorder;
        // Width and height stay 0 until setVideoSize is called.
        videoSize = new int[2];
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoSize(int width, int height) {
        videoSize[0] = width;
        videoSize[1] = height;
    }

    public void enableVideoFlip() {
        flipEnabled = true;
    }

    public void setAudioSampleRate(int sampleRate) {
        audioSampleRate = sampleRate;
    }

    public void setAudioChannels(int channels) {
        audioChannels = channels;
    }

    public void setOutputFile(String filePath) {
        // Any existing file at the path is deleted right away, not when recording starts.
        outputFile = new File(filePath);
        if (outputFile.exists()) {
            outputFile.delete();
        }

        File parent = outputFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    public String getOutputPath() {
        return outputFile.getAbsolutePath();
    }

    public void setOptions(boolean hasVideo, boolean hasAudio) {
        hasVideoOption = hasVideo;
        hasAudioOption = hasAudio;
    }

    public void setOutput(MediaOutput output) {
        this.output = output;
    }

    /**
     * The callback runs on the worker thread, not the caller's; a null callback throws there.
     */
    public void start2(final Handler.Callback callback) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                boolean defaultOutput = false;
                boolean outputStarted = false;
                try {
                    videoCapture = new VideoEncoder2(recorder.getContext());
                    videoCapture.setBitrate(bitRate);
                    videoCapture.setFrameRate(frameRate);
                    videoCapture.setSize(videoSize[0], videoSize[1]);
                    if (flipEnabled) {
                        videoCapture.setFlipped();
                    }
                    // A true video option calls setHardwareDisabled on the encoder, and a true
                    // audio option calls enableOption on the recorder.
                    if (hasVideoOption) {
                        videoCapture.setHardwareDisabled();
                    }

                    audioRecorder = new AudioRecorder(recorder.getContext());
                    audioRecorder.setSampleRate(audioSampleRate);
                    audioRecorder.setChannels(audioChannels);
                    if (hasAudioOption) {
                        audioRecorder.enableOption();
                    }

                    // Without an output from setOutput, an Mp4Muxer is made and named after the
                    // recorder's class; only this default output receives the path from
                    // setOutputFile.
                    if (output == null) {
                        output = new Mp4Muxer(recorder.getContext());
                        ((Mp4Muxer) output).setRecorderName(recorder.getClass().getName());
                        defaultOutput = true;
                    }
                    // The output is configured from the values the encoder and recorder report
                    // back, not from the fields set here.
                    int[] encodedSize = videoCapture.getSize();
                    output.setVideoConfig(encodedSize[0], encodedSize[1], videoCapture.getFrameRate());
                    output.setAudioConfig(audioRecorder.getSampleRate(), audioRecorder.getChannels());
                    if (defaultOutput) {
                        ((Mp4Muxer)output).setOutputFile(outputFile.getAbsolutePath());
                    }
                    // The output starts before the sources, so it is running when they send their
                    // first data.
                    output.onStart();
                    outputStarted = true;

                    videoCapture.start(output);
                    audioRecorder.start(output);
                    msg.what = 1;
                } catch (Throwable t) {
                    ErrorReporter.getInstance().w(t);
                    // A source that failed after the output started: the video encoder and the
                    // output are stopped so the file and the native muxer are released.
                    if (outputStarted) {
                        try {
                            videoCapture.stop();
                            output.onStop();
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().w(e);
                        }
                    }
                }
                // Sent whether or not start succeeded; what stays 0 on failure.
                callback.handleMessage(msg);
            }
        }.start();
    }

    public void pause(final Handler.Callback callback) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // Sources pause before the output, and resume reverses this order so the
                    // output runs again before data flows.
                    videoCapture.pause();
                    audioRecorder.pause();
                    output.onPause();
                    msg.what = 1;
                } catch (Throwable t) {
                    ErrorReporter.getInstance().w(t);
                }
                callback.handleMessage(msg);
            }
        }.start();
    }

    public void resume(final Handler.Callback callback) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    output.onResume();
                    videoCapture.resume();
                    audioRecorder.resume();
                    msg.what = 1;
                } catch (Throwable t) {
                    ErrorReporter.getInstance().w(t);
                }
                callback.handleMessage(msg);
            }
        }.start();
    }

    public void stop(final Handler.Callback callback) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // Both sources stop before output.onStop.
                    videoCapture.stop();
                    audioRecorder.stop();
                    output.onStop();
                    msg.what = 1;
                } catch (Throwable t) {
                    ErrorReporter.getInstance().w(t);
                }
                callback.handleMessage(msg);
            }
        }.start();
    }

    /**
     * Delegates to the encoder built by start2; before that, videoCapture is null and this throws
     * NullPointerException.
     */
    public ByteBuffer getInputBuffer() {
        return videoCapture.obtainBuffer();
    }

    public void feedVideoFrame(ByteBuffer buffer) {
        videoCapture.queueFrame(buffer);
    }

    public void feedAudio(byte[] buffer, int length, int timestamp) {
        audioRecorder.feed(buffer, length, timestamp);
    }

}
