/*
 * Covers three parts of the recorder's media layer. YUVConverter turns a 2x2 RGB565 frame into
 * I420 or NV12. VideoEncoder.isSupported accepts or refuses a device by its model, and
 * VideoEncoder2 then encodes with the encoder it picked. RecordManager has to clean up when one
 * source fails to start. Robolectric shadows supply the single codec, the maker and model, and a
 * codec that passes frames through unchanged. The asynchronous tests wait on CountDownLatch
 * instances and bound every wait.
 */
package cn.milalia.recorder.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import cn.milalia.core.biz.Preferences;
import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.impl.SystemRecorder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** A 2x2 RGB565 frame: the first row red, the second blue. */
    private static ByteBuffer redOverBlue() {
        // The buffer is direct and in native order, the layout a GL read of RGB565 leaves. 8 bytes
        // hold 2x2 pixels of 2 bytes each. 0xf800 sets only the five red bits and 0x001f only the
        // five blue bits. The position is left at 8, not flipped.
        ByteBuffer frame = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
        frame.putShort((short) 0xf800).putShort((short) 0xf800).putShort((short) 0x001f).putShort((short) 0x001f);
        return frame;
    }

    private static byte[] convert(boolean nv12, int height) {
        // Six bytes hold the whole 2x2 output: four Y samples plus a single U and V, for both I420
        // and NV12.
        ByteBuffer out = ByteBuffer.allocateDirect(6);
        if (nv12) {
            YUVConverter.convertToNv12(redOverBlue(), out, 2, height);
        } else {
            YUVConverter.convertToI420(redOverBlue(), out, 2, height);
        }
        byte[] bytes = new byte[6];
        // get reads from position 0, so the converter must fill out without moving its position;
        // otherwise this get would underflow.
        out.get(bytes);
        return bytes;
    }

    @Test
    public void yuvConversionAndFlip() {
        // Y of red 82, of blue 41; chroma from the top-left pixel: red (90, 240), blue (240, 110)
        assertArrayEquals(new byte[] {82, 82, 41, 41, 90, (byte) 240}, convert(false, 2));
        // A negative height is expected to flip the rows: blue's Y comes first, and the chroma
        // comes from blue.
        assertArrayEquals(new byte[] {41, 41, 82, 82, (byte) 240, 110}, convert(false, -2));
        // With only one chroma pair, NV12's interleaved U,V matches I420's separate U then V, so
        // the bytes are identical.
        assertArrayEquals(new byte[] {82, 82, 41, 41, 90, (byte) 240}, convert(true, 2));
    }

    @Test
    public void hardwareEncoderIsChosenUnlessTheDeviceIsBlacklisted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The one AVC encoder offers both planar and semi-planar YUV420, with planar listed first.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar,
                                CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-N9006");
        // Only the model changes between these two checks, so for this maker the model alone flips
        // the answer.
        assertFalse(VideoEncoder.isSupported(app));

        ShadowBuild.setModel("SM-A5000");
        assertTrue(VideoEncoder.isSupported(app));
        // On success, isSupported records its picks in Preferences: semi-planar, even though
        // planar is listed first.
        assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, Preferences.getInstance(app).getColorFormat());
        assertEquals("OMX.test.avc.encoder", Preferences.getInstance(app).getVideoEncoderName());

        // the device's encoder, made by its type or its name: hands the converted frame on as it is
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1536, 1536, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        // Registering under both the type and the name lets the codec come up however it is
        // created; the check after the loop requires it by name.
        ShadowMediaCodec.addEncoder("OMX.test.avc.encoder", passThrough);
        final CountDownLatch encoded = new CountDownLatch(1);
        // A one-element array, so the anonymous MediaOutput can write the encoded size back.
        final int[] length = new int[1];
        VideoEncoder2 encoder = new VideoEncoder2(app);
        encoder.setBitrate(0);
        encoder.setFrameRate(30);
        encoder.setSize(32, 32);
        encoder.start(new MediaOutput() {
            public void onStart() {}
            public void onPause() {}
            public void onResume() {}
            public void onStop() {}
            public void onAudio(Buffer b, int size, long timestamp, int flag) {}
            public void onVideo(Buffer b, int size, long timestamp, int flag) {
                length[0] = size;
                encoded.countDown();
            }
        });
        // the codec's output is drained when the next frame goes in
        for (int i = 0; i < 50 && encoded.getCount() > 0; i++) {
            ByteBuffer frame = encoder.obtainBuffer();
            if (frame != null) {
                encoder.queueFrame(frame);
            }
            encoded.await(100, TimeUnit.MILLISECONDS);
        }
        // the colour format was probed for that encoder, so that one is made
        MediaCodec codec = ReflectionHelpers.getField(ReflectionHelpers.getField(encoder, "hardwareEncoder"), "codec");
        assertEquals("OMX.test.avc.encoder", codec.getName());
        encoder.stop();
        // The pass-through codec returns the whole 1536-byte frame unchanged, so onVideo must see
        // that size.
        assertEquals(32 * 32 * 3 / 2, length[0]);
    }

    @Test
    public void aSourceThatFailsToStartStopsTheStartedOutput() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manager is built around a SystemRecorder whose folder is the app's files dir.
        RecordManager manager = new RecordManager(new SystemRecorder(app, app.getFilesDir().getPath(), null));
        manager.setVideoSize(32, 32);
        manager.setFrameRate(30);
        manager.setAudioSampleRate(1000); // a rate that no microphone takes
        manager.setOptions(true, true);
        final boolean[] stopped = new boolean[1];
        manager.setOutput(new MediaOutput() {
            public void onStart() {}
            public void onPause() {}
            public void onResume() {}
            public void onStop() {
                stopped[0] = true;
            }
            public void onAudio(Buffer b, int size, long timestamp, int flag) {}
            public void onVideo(Buffer b, int size, long timestamp, int flag) {}
        });
        final CountDownLatch done = new CountDownLatch(1);
        final int[] what = {-1};
        // The callback records msg.what and releases the latch; it returns false.
        manager.start2(msg -> {
            what[0] = msg.what;
            done.countDown();
            return false;
        });

        // Within 5 s the callback must report what 0, the output must have seen onStop, and the
        // video capture's running flag must be false, so the part that did start was stopped
        // again.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(0, what[0]);
        assertTrue(stopped[0]);
        assertFalse((boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "videoCapture"), "running"));
    }
}
