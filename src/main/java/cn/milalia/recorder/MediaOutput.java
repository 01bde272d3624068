/*
 * Receives the recording's encoded audio and video; subclasses read the size, frame rate and audio
 * format from the protected fields, and get start, pause, resume and stop calls alongside the
 * data.
 */
package cn.milalia.recorder;

import java.nio.Buffer;

/**
 * 编码后音视频数据的输出端。配置在onStart之前设置；flag为1表示关键帧，2表示编码配置。
 */
public abstract class MediaOutput {
	protected int width;
	protected int height;
	protected int fps;
	protected int sampleRate;
	protected int channels;

	public void setVideoConfig(int width, int height, int fps) {
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	public void setAudioConfig(int sampleRate, int channels) {
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	public abstract void onStart();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onStop();

	public abstract void onAudio(Buffer byteBuf, int length, long timestamp, int flag);

	public abstract void onVideo(Buffer byteBuf, int length, long timestamp, int flag);
}
