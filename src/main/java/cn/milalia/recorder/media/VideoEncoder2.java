/*
 * Encodes raw frames into video, using a hardware encoder unless it is disabled, unsupported or
 * fails to start, in which case an x264 software encoder converts each frame to I420 first.
 * Callers take a direct buffer from a small pool with obtainBuffer, fill it and pass it to
 * queueFrame, which posts it to a dedicated handler thread. On that thread handleMessage encodes
 * the frame under encodeLock and returns the buffer to the pool. The setters must run before
 * start, which builds the encoder, the pool and the thread. Pause and resume add up a paused
 * interval that is subtracted from frame timestamps.
 */
package cn.milalia.recorder.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.ErrorReporter;
import cn.milalia.core.biz.Preferences;
import cn.milalia.recorder.MediaOutput;

import com.mob.tools.MobHandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 视频编码器
 */
public class VideoEncoder2 implements Handler.Callback {

	/**
	 * Guards handler, so once stop has quit the looper, queueFrame sees null and stops posting.
	 */
	private static final Object handlerLock = new Object();
	/**
	 * Held while a frame is encoded and while stop tears the encoder down, so a frame in progress
	 * finishes before the encoder is released.
	 */
	private static final Object encodeLock = new Object();

	private Context appContext;
	private int width;
	private int height;
	private int bitrate;
	private int frameRate;
	private MediaOutput output;
	private boolean running;
	/**
	 * Both pause values are in microseconds, taken as System.nanoTime() / 1000.
	 */
	private long pauseStart;
	private long pausedDuration;
	private Handler handler;

	// 硬编相关
	private VideoEncoder hardwareEncoder;
	private boolean hardwareDisabled;

	// 软编相关
	private ByteBuffer yuvBuffer;
	private X264Encoder softwareEncoder;

	// 通用
	private boolean flipped;
	/**
	 * Direct frame buffers shared by the caller thread and the encoding thread; every access
	 * synchronizes on the list itself.
	 */
	private ArrayList<ByteBuffer> bufferPool;

	public VideoEncoder2(Context context) {
		appContext = context.getApplicationContext();
	}

	/** 设置比特率，为0时使用默认值，此参数同时用于硬编和软编 */
	public void setBitrate(int bps) {
		// Zero selects the fixed default; any other value, negatives included, is stored
		// unchanged.
		bitrate = bps == 0 ? 0x180000 : bps;
	}

	/** 设置帧率，范围为1到30之间 */
	public void setFrameRate(int fps) {
		// Clamps out-of-range values rather than rejecting them, so 0 becomes 1 and 60 becomes 30.
		if (fps < 1) {
			fps = 1;
		} else if (fps > 30) {
			fps = 30;
		}

		frameRate = fps;
	}

	public int getFrameRate() {
		return frameRate;
	}

	/** 编码窗口的尺寸 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Buffers sized for the old dimensions are dropped; the next start refills the pool at the
		// new size.
		if (bufferPool != null) {
			bufferPool.clear(); // 清空画面缓冲池
		}
	}

	public int[] getSize() {
		return new int[] { width, height };
	}

	/** 图像垂直翻转 */
	public void setFlipped() {
		flipped = true;
	}

	public void setHardwareDisabled() {
		hardwareDisabled = true;
	}

	/** 编码开始 */
	public void start(MediaOutput out) {
		if (running) {
			return;
		}

		running = true;
		output = out;
		if (hardwareDisabled || !VideoEncoder.isSupported(appContext)) {
			startSoftwareEncoder();
		} else {
			try {
				startHardwareEncoder();
			} catch (Throwable t) {
				ErrorReporter.getInstance().w(t);
				// Releases the partly started hardware encoder and clears it, so handleMessage and
				// stop take the software branch.
				hardwareEncoder.release();
				hardwareEncoder = null;
				startSoftwareEncoder();
			}
		}

		if (bufferPool == null) {
			bufferPool = new ArrayList<ByteBuffer>(2);
		}
		// Tops the pool up to three buffers of width*height*2 bytes each, so 640x480 gives 614,400
		// bytes per buffer.
		while (bufferPool.size() < 3) {
			bufferPool.add(ByteBuffer.allocateDirect(width * height * 2));
		}

		pauseStart = 0;
		pausedDuration = 0;
		MobHandlerThread t = new MobHandlerThread();
		t.start();
		handler = new Handler(t.getLooper(), this);
	}

	public void pause() {
		// Pausing at 5,000,000 µs and resuming at 7,000,000 µs adds 2,000,000 to pausedDuration,
		// moving later timestamps back by two seconds.
		pauseStart = System.nanoTime() / 1000;
	}

	public void resume() {
		pausedDuration += System.nanoTime() / 1000 - pauseStart;
	}

	/** 编码停止 */
	public void stop() {
		if (!running) {
			return;
		}

		running = false;
		synchronized (handlerLock) {
			if (handler != null) {
				// Quitting the looper discards frames still queued, so no frame is encoded after
				// the encoder below is released.
				handler.getLooper().quit();
				handler = null;
			}
		}

		synchronized (encodeLock) {
			if (hardwareEncoder != null) {
				hardwareEncoder.stop();
				hardwareEncoder.release();
				hardwareEncoder = null;
			} else if (softwareEncoder != null) {
				softwareEncoder.stop();
				// Drains whatever output the encoder still holds, logging each dropped frame,
				// until flush returns 0.
				while (softwareEncoder.flush() != 0) {
					ErrorReporter.getInstance().d("drop frame");
				}
				softwareEncoder.release();
				softwareEncoder = null;
			}
		}
	}

	private void startHardwareEncoder() throws Throwable {
		hardwareEncoder = new VideoEncoder(appContext);
		hardwareEncoder.setBitRate(bitrate);
		hardwareEncoder.setFrameRate(frameRate);
		hardwareEncoder.setSize(width, height);
		hardwareEncoder.setIFrameInterval(1); // 固定为1
		if (flipped) {
			hardwareEncoder.setFlipped();
		}

		hardwareEncoder.start();

		if (output instanceof Mp4Muxer) {
			String codec = Preferences.getInstance(appContext).getVideoEncoderName();
			((Mp4Muxer) output).setVideoEncoderName(codec);
		}
	}

	private void startSoftwareEncoder() {
		// 首先分配I420
		yuvBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
		// 匹配X264
		softwareEncoder = new X264Encoder();
		softwareEncoder.setBitRate(bitrate); // 码率
		softwareEncoder.setFrameRate(frameRate); // 帧率 
		softwareEncoder.setSize(width, height); // 这里是横像素和竖像素的设置
		softwareEncoder.setIFrameInterval(1); // I帧间隔
		softwareEncoder.prepare();
		softwareEncoder.start();
		if (output instanceof Mp4Muxer) {
			((Mp4Muxer) output).setVideoEncoderName("x264");
		}
	}

	/**
	 * Returns null before start or while all buffers are queued for encoding, so the caller must
	 * be ready to drop the frame.
	 */
	public ByteBuffer obtainBuffer() {
		ByteBuffer buffer = null;
		if (bufferPool != null) {
			synchronized (bufferPool) {
				if (bufferPool.size() > 0) {
					buffer = bufferPool.remove(0);
				}
			}
		}
		return buffer;
	}

	/** 向编码器提交一帧要编码的画面 */
	public void queueFrame(ByteBuffer buffer) {
		synchronized (handlerLock) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.obj = buffer;
				handler.sendMessage(msg);
			}
		}
	}

	/** 编码线程执行此方法进行编码工作 */
	@Override
	public boolean handleMessage(Message msg) {
		ByteBuffer frame = (ByteBuffer) msg.obj;
		// Frames that arrive after stop skip encoding but still go back to the pool.
		if (running) {
			synchronized (encodeLock) {
				if (hardwareEncoder != null) {
					encodeHardware(frame);
				} else if (softwareEncoder != null) {
					encodeSoftware(frame);
				}
			}
		}

		synchronized (bufferPool) {
			bufferPool.add(frame);
		}
		return false;
	}

	private void encodeHardware(ByteBuffer frame) {
		try {
			hardwareEncoder.encodeFrame(frame, pausedDuration, output);
		} catch (Throwable t) {
			ErrorReporter.getInstance().w(t);
		}
	}

	private void encodeSoftware(ByteBuffer frame) {
		try {
			// The software path stamps each frame with the time it is encoded, minus the time
			// spent paused.
			long timestamp = System.nanoTime() / 1000 - pausedDuration;
			((Buffer) yuvBuffer).position(0);
			// 转换为I420，翻转时高度取负
			YUVConverter.convertToI420(frame, yuvBuffer, width, flipped ? -height
					: height);

			int outputSize = softwareEncoder.encode(yuvBuffer, timestamp);
			if (outputSize > 0) {
				int frameType = softwareEncoder.getFrameType();
				// When the encoder yields a delayed frame, that data is sent first with the
				// current timestamp and the first frame type. The frame type is then read again
				// before the main output goes out with the encoder's own timestamp.
				int delayedSize = softwareEncoder.getDelayedFrame(yuvBuffer, outputSize);
				if (delayedSize > 0) {
					output.onVideo(yuvBuffer, delayedSize, timestamp, frameType);
					frameType = softwareEncoder.getFrameType();
					softwareEncoder.getDelayedFrame(yuvBuffer, outputSize);
				}
				output.onVideo(yuvBuffer, outputSize, softwareEncoder.getTimestamp(), frameType);
			}
		} catch (Throwable t) {
			ErrorReporter.getInstance().w(t);
		}
	}

}
