/*
 * Records 16-bit PCM from the microphone on its own thread and encodes it to AAC-LC at 64 kbit/s
 * with MediaCodec. Each encoded buffer goes to MediaOutput.onAudio. start does nothing unless
 * enableOption was called, and it sets up the codec, the AudioRecord and the read thread. stop
 * ends the thread, then releases both. Timestamps are milliseconds since start minus time spent
 * paused. feed and the release in stop share the object lock, so the codec is not released during
 * an encode.
 */
package cn.milalia.recorder.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import cn.milalia.core.biz.ErrorReporter;
import cn.milalia.recorder.MediaOutput;

import java.nio.ByteBuffer;

/**
 * 麦克风录音，以MediaCodec编码为AAC后交给MediaOutput（flag 2为编码配置）。
 * 未调用enableOption时不录音。feed也可以直接提交PCM数据。
 */
public class AudioRecorder {
	private static final int BIT_RATE = 64000;

	/**
	 * Defaults are 44100 Hz mono; the setters replace them only with positive values.
	 */
	private int sampleRate = 44100;
	private int channels = 1;
	private boolean enabled;
	private MediaOutput output;
	private MediaCodec codec;
	private MediaCodec.BufferInfo bufferInfo;
	private AudioRecord audioRecord;
	private Thread recordThread;
	private volatile boolean running;
	private volatile boolean paused;
	private long startTime;
	private long pauseStart;
	private long pausedDuration;

	public AudioRecorder(Context context) {
	}

	/** 采样率，为0时保持默认值 */
	public void setSampleRate(int sampleRate) {
		if (sampleRate > 0) {
			this.sampleRate = sampleRate;
		}
	}

	/** 声道数，为0时保持默认值 */
	public void setChannels(int channels) {
		if (channels > 0) {
			this.channels = channels;
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public void enableOption() {
		enabled = true;
	}

	public void start(MediaOutput out) throws Throwable {
		// Calling start again while running is ignored, and the current output and codec stay in
		// use.
		if (!enabled || running) {
			return;
		}

		output = out;
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		bufferInfo = new MediaCodec.BufferInfo();

		// Only a count of 2 selects stereo input; any other count records mono.
		int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// At least 2048 bytes per channel; for mono, this is the larger of the platform minimum
		// and 2048.
		final int bufferSize = Math.max(minSize, 2048 * channels);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();

		// Microseconds, matching the pause bookkeeping below.
		startTime = System.nanoTime() / 1000;
		pausedDuration = 0;
		paused = false;
		running = true;
		recordThread = new Thread("AudioRecorder") {
			public void run() {
				byte[] pcm = new byte[bufferSize];
				while (running) {
					int length = audioRecord.read(pcm, 0, pcm.length);
					if (length > 0) {
						// Elapsed microseconds minus paused microseconds, divided by 1000; for
						// example, 5000000 µs after start with 1000000 µs paused gives 4000 ms.
						long timeMs = (System.nanoTime() / 1000 - startTime - pausedDuration) / 1000;
						feed(pcm, length, (int) timeMs);
					}
				}
			}
		};
		recordThread.start();
	}

	public void pause() {
		paused = true;
		pauseStart = System.nanoTime() / 1000;
	}

	public void resume() {
		if (paused) {
			// Adds this pause's length, so timestamps after resume continue without a jump.
			pausedDuration += System.nanoTime() / 1000 - pauseStart;
			paused = false;
		}
	}

	/**
	 * 编码一段PCM数据
	 * @param timestamp 录制开始后的毫秒数
	 */
	public synchronized void feed(byte[] pcm, int length, int timestamp) {
		// Data that arrives while paused or after stop is dropped; the lock waits out any feed
		// already inside.
		if (!running || paused) {
			return;
		}

		try {
			int offset = 0;
			while (offset < length) {
				int index = codec.dequeueInputBuffer(10000);
				// If no input buffer frees within 10 ms, the rest of this chunk is dropped.
				if (index < 0) {
					break;
				}
				ByteBuffer input = codec.getInputBuffers()[index];
				input.clear();
				int count = Math.min(input.remaining(), length - offset);
				input.put(pcm, offset, count);
				// Every piece of one chunk carries the same timestamp, converted from ms to µs.
				codec.queueInputBuffer(index, 0, count, timestamp * 1000L, 0);
				offset += count;
			}
			// Draining after each chunk passes output on without waiting for the next call.
			drain();
		} catch (Throwable t) {
			ErrorReporter.getInstance().w(t);
		}
	}

	private void drain() {
		ByteBuffer[] outputs = codec.getOutputBuffers();
		int index = codec.dequeueOutputBuffer(bufferInfo, 0);
		// Any other negative status, such as try-again-later or a format change, ends this drain;
		// the next feed drains again.
		while (index >= 0 || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputs = codec.getOutputBuffers();
			} else {
				ByteBuffer buffer = outputs[index];
				buffer.position(bufferInfo.offset);
				boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
				// Flag 2 marks codec-config data, and 0 marks audio frames.
				output.onAudio(buffer, bufferInfo.size, bufferInfo.presentationTimeUs, config ? 2 : 0);
				codec.releaseOutputBuffer(index, false);
			}
			index = codec.dequeueOutputBuffer(bufferInfo, 0);
		}
	}

	public void stop() throws InterruptedException {
		if (!running) {
			return;
		}

		running = false;
		// Once running is false, the read loop exits and later feed calls return early; join then
		// makes sure the loop is done before release.
		recordThread.join();
		synchronized (this) {
			audioRecord.stop();
			audioRecord.release();
			codec.stop();
			codec.release();
		}
	}
}
