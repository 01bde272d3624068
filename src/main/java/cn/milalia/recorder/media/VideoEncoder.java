/*
 * Encodes raw frames to H.264 with a MediaCodec encoder, choosing its input color format once per
 * device. isSupported rules out old platforms and listed devices, then probes the codec list
 * through selectEncoder. The chosen format and encoder name go into Preferences, so later calls
 * reuse them. start configures the codec by name from Preferences, and encodeFrame converts each
 * frame to I420 or NV12, queues it and drains any ready output to a MediaOutput. stop and release
 * end the codec in two separate calls.
 */
package cn.milalia.recorder.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import cn.milalia.core.biz.ErrorReporter;
import cn.milalia.core.biz.Preferences;
import cn.milalia.recorder.MediaOutput;

import com.mob.tools.utils.DeviceHelper;

import java.nio.ByteBuffer;

public class VideoEncoder {

    /**
     * Entries are matched exactly, ignoring case, against "manufacturer::model". Devices listed
     * here never use this encoder.
     */
    private static final String[] deviceBlacklist = {
            "samsung::SM-N9108V",
            "samsung::SM-G9006V",
            "samsung::SM-N9006",
            "samsung::SM-G5308W",
            "samsung::SM-G9300",
            "Xiaomi::Redmi 3X",
            "samsung::SCH-P709",
            "samsung::GT-S7572",
            "huawei::mt2-l01",
            "coolpad::8297-t01",
            "smartisan::sm801",
            "samsung::SM-N9009",
            "samsung::SM-N9109W",
            "samsung::sm-j3109",
            "samsung::gt-i8262d"
    };
    private Context context;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private int bitRate;
    private int frameRate;
    private int width;
    private int height;
    /**
     * Seconds between key frames, passed as KEY_I_FRAME_INTERVAL; 0 unless set.
     */
    private int iFrameInterval;
    /**
     * When set, the flip is signalled to the converter by a negative height.
     */
    private boolean flipped;
    /**
     * Shared by all instances and set only by isSupported: -1 when unsupported, otherwise the
     * stored or probed format. encodeFrame reads this field, while start reads Preferences.
     */
    private static int colorFormat;

    static boolean isSupported(Context context) {
        // MediaCodec encoding needs API level 16.
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }

        String model = DeviceHelper.getInstance(context).getModel();
        String deviceInfo = DeviceHelper.getInstance(context).getManufacturer() + "::" + model;
        for (String item : deviceBlacklist) {
            // A listed device gets -1 here, but nothing is written to Preferences.
            if (item.equalsIgnoreCase(deviceInfo)) {
                colorFormat = -1;
                return false;
            }
        }

        colorFormat = Preferences.getInstance(context).getColorFormat();
        // 0 in Preferences means no probe has run. The result is stored even when it is -1, so
        // later calls skip the scan while the stored value lasts.
        if (colorFormat == 0) {
            colorFormat = selectEncoder(context);
            Preferences.getInstance(context).setColorFormat(colorFormat);
        }
        return colorFormat != -1;
    }

    /**
     * Priority is the Topaz encoder, then an NV12 encoder, then an I420 encoder. Within a kind,
     * the last matching codec in the list wins, because later matches overwrite the name. Topaz is
     * chosen by name alone and given the semi-planar format without checking its capabilities.
     * Example: codec A with [19] and codec B with [19, 21] leave I420 on B and NV12 on B, so B is
     * stored with 21.
     */
    private static int selectEncoder(Context context) {
        String topazEncoder = "OMX.IMG.TOPAZ.VIDEO.Encoder";
        String nv12Encoder = null;
        String i420Encoder = null;
        boolean hasI420 = false;
        boolean hasNv12 = false;
        boolean hasTopaz = false;

        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            String encoderName = info.getName();
            if (topazEncoder.equals(encoderName)) {
                hasTopaz = true;
                continue;
            }

            for (String type : info.getSupportedTypes()) {
                if (!"video/avc".equals(type)) {
                    continue;
                }

                int[] colorFormats = null;
                // getCapabilitiesForType can throw; the error is reported, and the empty check
                // below then skips the codec.
                try {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    colorFormats = caps.colorFormats;
                } catch (Throwable t) {
                    ErrorReporter.getInstance().w(t);
                }

                if (colorFormats == null || colorFormats.length <= 0) {
                    continue;
                }

                for (int value : colorFormats) {
                    if (value == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        ErrorReporter.getInstance().d("found i420(19) encoder: " + encoderName);
                        hasI420 = true;
                        i420Encoder = encoderName;
                        continue;
                    }

                    if (value == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        ErrorReporter.getInstance().d("found Nv12(21) encoder: " + encoderName);
                        hasNv12 = true;
                        nv12Encoder = encoderName;
                    }
                }
            }
        }

        int retVal;
        if (hasTopaz) {
            Preferences.getInstance(context).setEncoderName(topazEncoder);
            retVal = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        } else if (hasNv12) {
            Preferences.getInstance(context).setEncoderName(nv12Encoder);
            retVal = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        } else if (hasI420) {
            Preferences.getInstance(context).setEncoderName(i420Encoder);
            retVal = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        } else {
            retVal = -1;
        }
        return retVal;
    }

    public VideoEncoder(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public void setFlipped() {
        this.flipped = true;
    }

    public void start() throws Throwable {
        // Uses the persisted format and the encoder it was probed for, so isSupported must have
        // stored them before start.
        int cf = Preferences.getInstance(context).getColorFormat();
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, cf);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 0);

        codec = MediaCodec.createByCodecName(Preferences.getInstance(context).getVideoEncoderName());
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public void encodeFrame(ByteBuffer input, long startTime, MediaOutput muxer) throws Throwable {
        // Presentation time in microseconds since startTime, so startTime is expected on the same
        // clock as System.nanoTime() / 1000. For example, 2,000,000 ns later gives 2,000 us.
        long timeUs = System.nanoTime() / 1000L - startTime;
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();

        // Timeout -1 waits for a free input buffer, so a busy encoder holds up the caller here.
        int inputBufIndex = codec.dequeueInputBuffer(-1);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
            inputBuf.position(0);

            // The static colorFormat picks the converter. Any value other than I420 (19),
            // including 0 when isSupported never ran, goes to NV12.
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                YUVConverter.convertToI420(input, inputBuf, width, flipped? -height: height);
            } else {
                YUVConverter.convertToNv12(input, inputBuf, width, flipped? -height: height);
            }

            // The queued byte count is the input buffer's limit after conversion.
            codec.queueInputBuffer(inputBufIndex, 0, inputBuf.limit(), timeUs, 0);
        }

        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        // Timeout 0 drains only output that is ready now; frames not yet encoded come out on a
        // later call. Any negative index, such as try-later or buffers-changed, ends the loop, and
        // the output array fetched above is used throughout.
        int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufIndex >= 0) {
            ByteBuffer outputBuf = codecOutputBuffers[outputBufIndex];
            if (outputBuf != null) {
                int flags = 0;
                // Key frame is checked first, so a buffer flagged as both key frame and codec
                // config is passed as 1; all other buffers pass 0.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    flags = 1;
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    flags = 2;
                }
                muxer.onVideo(outputBuf, bufferInfo.size, bufferInfo.presentationTimeUs, flags);
            }
            // Every dequeued buffer is released whether or not it was passed on; false because
            // nothing is rendered to a surface.
            codec.releaseOutputBuffer(outputBufIndex, false);
            outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * stop leaves the codec allocated, so release must still be called; release does nothing if
     * start never created a codec.
     */
    public void stop() {
        codec.stop();
    }

    public void release() {
        if (codec != null) {
            codec.release();
        }
    }

}
