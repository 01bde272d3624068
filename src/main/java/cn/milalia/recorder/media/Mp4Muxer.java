/*
 * Writes encoded audio and video into an MP4 file through a native muxer addressed by a handle.
 * onStart creates the handle and hands it the inherited size, frame rate, sample rate and channel
 * values plus the path from setOutputFile, then starts it. The write, pause and resume calls
 * forward to that same handle. onStop attaches a text block describing the device, app, GL
 * renderer and encoder names, then stops and releases the native side and clears the handle.
 */
package cn.milalia.recorder.media;

import android.content.Context;

import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.gl.GlCapabilities;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.R;

import java.nio.Buffer;
import java.util.HashMap;

public final class Mp4Muxer extends MediaOutput {

    /**
     * Native handle: 0 before onStart and again after onStop.
     */
    private long handle;
    private String outputFile;
    private String recorderName;
    private String videoEncoderName;
    private String audioEncoderName;
    private Context context;

    public Mp4Muxer(Context context) {
        // Only the application context is kept; it serves the DeviceHelper and screen-size lookups
        // in onStop.
        this.context = context.getApplicationContext();
    }

    public final void setOutputFile(String file) {
        outputFile = file;
    }

    public void setRecorderName(String recorderName) {
        this.recorderName = recorderName;
    }

    public void setVideoEncoderName(String videoEncoderName) {
        this.videoEncoderName = videoEncoderName;
    }

    public void setAudioEncoderName(String audioEncoderName) {
        this.audioEncoderName = audioEncoderName;
    }

    @Override
    public final void onStart() {
        // Configuration and the file are set on the handle before startRecord.
        handle = initialize();
        setVideoConfig(handle, width, height, fps);
        setAudioConfig(handle, sampleRate, channels);
        setRecordFile(handle, outputFile);
        startRecord(handle);
    }

    @Override
    public final void onPause() {
        pauseRecord(handle);
    }

    @Override
    public final void onResume() {
        resumeRecord(handle);
    }

    @Override
    public final void onStop() {
        String manufacturer = DeviceHelper.getInstance(context).getManufacturer();
        String model = DeviceHelper.getInstance(context).getModel();
        String deviceName = manufacturer + "::" + model;
        String osName = DeviceHelper.getInstance(context).getOSVersionName();
        int osVersion = DeviceHelper.getInstance(context).getOSVersionInt();
        String os = "n: " + osName + ", i: " + osVersion;
        String appName = DeviceHelper.getInstance(context).getAppName();
        String pkgName = DeviceHelper.getInstance(context).getPackageName();
        String appIdentify = appName + " (" + pkgName + ")";
        String appVerName = DeviceHelper.getInstance(context).getAppVersionName();
        int appVer = DeviceHelper.getInstance(context).getAppVersion();
        String appVersion = appVerName + " (" + appVer + ")";
        // Values are read by key; a missing key appears as the text "null" through string
        // concatenation.
        HashMap<String, String> glInfo = GlCapabilities.getGlInfo();
        String capName = glInfo.get("renderer");
        String capVer = glInfo.get("version");
        String capType = glInfo.get("type");
        String capInfo = capName + " (" + capVer + ") t: " + capType;
        String exts = glInfo.get("extensions");
        int[] size = R.getScreenSize(context);
        String comments ="Encoder : v: " + videoEncoderName + ", a: " + audioEncoderName + "\n"
                + "Device  : " + deviceName + " (" + os + ")\n"
                + "Screen  : " + size[0] + "x" + size[1] + "\n"
                + "App     : " + appIdentify + " ver. " + appVersion + "\n"
                + "SDK     : n: 1.5.2, i: 14\n"
                + "Recorder: " + recorderName + "\n"
                + "Capturer: " + capInfo + " e: " + exts;
        // Comments are set while the handle is still live, before stop and release.
        setComments(handle, comments);
        stopRecord(handle);
        releaseRecord(handle);
        // Any call after this passes 0 to the native side.
        handle = 0;
    }

    @Override
    public final void onAudio(Buffer byteBuf, int length, long timestamp, int flag) {
        writeAudioBuffer(handle, byteBuf, length, timestamp, flag);
    }

    @Override
    public final void onVideo(Buffer byteBuf, int length, long timestamp, int flag) {
        writeVideoBuffer(handle, byteBuf, length, timestamp, flag);
    }

    private native long initialize();
    private native void setVideoConfig(long handle, int width, int height, int fps);
    private native void setAudioConfig(long handle, int sampleRate, int channels);
    private native void setRecordFile(long handle, String path);
    /**
     * The two write methods and setComments are synchronized on this muxer, so audio and video
     * arriving on separate threads are written one at a time.
     */
    private synchronized native void writeAudioBuffer(long handle, Buffer byteBuf, int length, long timestamp, int flag);
    private synchronized native void writeVideoBuffer(long handle, Buffer byteBuf, int length, long timestamp, int flag);
    private synchronized native boolean setComments(long handle, String comments);
    private native void startRecord(long handle);
    private native void stopRecord(long handle);
    private native void pauseRecord(long handle);
    private native void resumeRecord(long handle);
    private native void releaseRecord(long handle);

}
