// Stand-in for the SDK's native MP4 muxer behind Mp4Muxer's native methods, which is not in the
// project: it writes the MP4 with JCodec's muxer. H.264 frames (Annex B) make the video track; AAC
// frames are framed with ADTS headers from the codec config so JCodec takes them as the audio
// track. The comments are not written into the file.
package standin;

import cn.milalia.recorder.media.Mp4Muxer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Writes an MP4 with JCodec in place of the native muxer: the setters store video and audio
 * settings, startRecord opens the file and adds the H.264 track, and codec-config buffers (flag 2)
 * are kept, for video prepended to each key frame, for audio turned into an ADTS header put before
 * each AAC frame once that track exists. Video frames before the first key frame and any frame
 * while paused are dropped. Every handle argument is ignored, initialize always returns 1, and
 * setComments writes nothing yet returns true.
 */
@Implements(Mp4Muxer.class)
public class ShadowNativeMuxer {

    private int width;
    private int height;
    private int fps;
    private int sampleRate;
    private int channels;
    private String path;
    private FileChannelWrapper channel;
    private MP4Muxer muxer;
    private MuxerTrack videoTrack;
    private MuxerTrack audioTrack;
    private byte[] videoConfig = new byte[0];
    private byte[] adtsHeader;
    private long videoFrames;
    private long audioFrames;
    private boolean paused;

    @Implementation
    protected long initialize() {
        return 1;
    }

    @Implementation
    protected void setVideoConfig(long handle, int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Implementation
    protected void setAudioConfig(long handle, int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Implementation
    protected void setRecordFile(long handle, String path) {
        this.path = path;
    }

    @Implementation
    protected void startRecord(long handle) {
        try {
            channel = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            videoTrack = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void pauseRecord(long handle) {
        paused = true;
    }

    @Implementation
    protected void resumeRecord(long handle) {
        paused = false;
    }

    private static byte[] read(Buffer buffer, int length) {
        byte[] data = new byte[length];
        ((ByteBuffer) buffer).duplicate().get(data);
        return data;
    }

    /** Flag 2 is the codec config (SPS and PPS), sent on with the next key frame; 1 a key frame. */
    @Implementation
    protected void writeVideoBuffer(long handle, Buffer buffer, int length, long timestamp, int flag) {
        byte[] data = read(buffer, length);
        if (flag == 2) {
            videoConfig = data;
            return;
        }
        if (paused || (videoFrames == 0 && flag != 1)) {
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(videoConfig.length + length);
        frame.put(flag == 1 ? videoConfig : new byte[0]).put(data).flip();
        add(videoTrack, Packet.createPacket(frame, timestamp, 1000000, 1000000 / Math.max(1, fps), videoFrames++,
                flag == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
    }

    /** Flag 2 is the AudioSpecificConfig: the object type, rate index and channels for ADTS. */
    @Implementation
    protected void writeAudioBuffer(long handle, Buffer buffer, int length, long timestamp, int flag) {
        byte[] data = read(buffer, length);
        if (flag == 2) {
            if (length >= 2) {
                int objectType = (data[0] & 0xff) >> 3;
                int rateIndex = (data[0] & 7) << 1 | (data[1] & 0xff) >> 7;
                int channelConfig = (data[1] >> 3) & 0xf;
                adtsHeader = new byte[] {(byte) 0xff, (byte) 0xf1,
                        (byte) ((objectType - 1) << 6 | rateIndex << 2 | channelConfig >> 2),
                        (byte) ((channelConfig & 3) << 6), 0, 0x1f, (byte) 0xfc};
                audioTrack = muxer.addCompressedAudioTrack(Codec.AAC,
                        new AudioFormat(sampleRate, 16, channels, true, false));
            }
            return;
        }
        if (paused || audioTrack == null) {
            return;
        }
        int frameLength = length + 7;
        ByteBuffer frame = ByteBuffer.allocate(frameLength).put(adtsHeader).put(data);
        frame.put(3, (byte) (adtsHeader[3] | frameLength >> 11));
        frame.put(4, (byte) (frameLength >> 3));
        frame.put(5, (byte) ((frameLength & 7) << 5 | 0x1f));
        frame.flip();
        add(audioTrack, Packet.createPacket(frame, timestamp, 1000000, 1024L * 1000000 / sampleRate,
                audioFrames++, Packet.FrameType.KEY, null));
    }

    private static void add(MuxerTrack track, Packet packet) {
        try {
            track.addFrame(packet);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected boolean setComments(long handle, String comments) {
        return true;
    }

    @Implementation
    protected void stopRecord(long handle) {
        try {
            muxer.finish();
            channel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void releaseRecord(long handle) {
        muxer = null;
        channel = null;
    }
}
