/*
 * Wraps JCodec's H264Encoder with fixed rate control and encodes one I420 frame per call. The
 * setters, then prepare, then start must run before encode returns anything. encode keeps the
 * latest frame with its key flag and timestamp. getDelayedFrame copies that frame out once, and
 * flush discards it.
 */
package cn.milalia.recorder.media;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * H.264软编码器（JCodec）。输入I420，输出Annex B格式的帧；每帧即时编码，不留延迟帧。
 */
public class X264Encoder {
	private int bitRate;
	private int frameRate;
	private int width;
	private int height;
	private int iFrameInterval;
	private H264Encoder encoder;
	private Picture picture;
	private ByteBuffer out;
	private ByteBuffer frame;
	private boolean keyFrame;
	private long timestamp;
	private boolean started;

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** 关键帧间隔，单位秒 */
	public void setIFrameInterval(int seconds) {
		iFrameInterval = seconds;
	}

	public void prepare() {
		int fps = Math.max(1, frameRate);
		// Macroblocks are 16x16 with the count rounded up; 320x240 gives 20*15 = 300. A width or
		// height of 0 makes the count 0, and the division below then throws.
		int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
		// The per-macroblock rate is bitRate / fps / macroblocks, at least 1; for example, 1000000
		// bps at 30 fps over 300 macroblocks gives 111.
		encoder = new H264Encoder(new H264FixedRateControl(Math.max(1, bitRate / fps / macroblocks)));
		// The key interval in frames: 2 s at 30 fps gives 60, and 0 s gives 1, which makes every
		// frame a key frame.
		encoder.setKeyInterval(Math.max(1, iFrameInterval * fps));
		picture = Picture.create(width, height, ColorSpace.YUV420J);
		// Output space is 3 bytes per pixel plus 4096 bytes.
		out = ByteBuffer.allocate(width * height * 3 + 4096);
	}

	public void start() {
		started = true;
	}

	/** 编码一帧I420画面，返回编码后的字节数 */
	public int encode(ByteBuffer yuv, long timestamp) {
		if (!started) {
			return 0;
		}
		int offset = 0;
		for (int plane = 0; plane < 3; plane++) {
			byte[] data = picture.getPlaneData(plane);
			for (int i = 0; i < data.length; i++) {
				// JCodec's YUV420J planes hold samples shifted by -128, so 0..255 maps to
				// -128..127. The Y, U and V planes are read back to back from absolute index 0,
				// whatever yuv's position is.
				data[i] = (byte) ((yuv.get(offset + i) & 0xff) - 128);
			}
			offset += data.length;
		}
		out.clear();
		EncodedFrame encoded = encoder.encodeFrame(picture, out);
		frame = encoded.getData();
		keyFrame = encoded.isKeyFrame();
		this.timestamp = timestamp;
		return frame.remaining();
	}

	/** 1为关键帧，0为其它帧 */
	public int getFrameType() {
		return keyFrame ? 1 : 0;
	}

	/**
	 * 把编码好的帧复制到dst的0位置，返回在它之前还有的延迟帧的字节数（总为0）
	 */
	public int getDelayedFrame(ByteBuffer dst, int size) {
		if (frame != null) {
			ByteBuffer target = dst.duplicate();
			target.clear();
			// Writes into a duplicate, so dst's own position and limit stay as they were.
			target.put(frame);
			frame = null;
		}
		return 0;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void stop() {
		started = false;
	}

	/** 丢弃仍持有的帧，返回丢弃的帧数 */
	public int flush() {
		int held = frame == null ? 0 : 1;
		frame = null;
		return held;
	}

	public void release() {
		encoder = null;
		picture = null;
		out = null;
	}
}
