/*
 * Base for the recorders: it owns the state machine, the settings that shape the encoder, and the
 * IDs of new local videos. A subclass calls setFrameSize and prepareOutput; start, pause, resume
 * and stop then move the state through RecordManager callbacks, with frames fed through
 * offerFrame. Each new video gets a millisecond ID that is unique across recorders.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.ErrorReporter;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.media.RecordManager;

import com.mob.tools.utils.DeviceHelper;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 录制器基类。状态：0 空闲，1 启动中，2 录制中，3 暂停，7 停止并合成中。
 * 默认通过RecordManager把提交的画面和麦克风编码后写入临时文件。
 */
public abstract class Recorder {

	public enum LevelVideoQuality {
		LEVEL_SUPER_LOW, LEVEL_VERY_LOW, LEVEL_LOW, LEVEL_MEDIUN, LEVEL_HIGH, LEVEL_VERY_HIGH, LEVEL_SUPER_HIGH
	}

	public enum LevelMaxFrameSize {
		LEVEL_480_360, LEVEL_1280_720, LEVEL_1920_1080
	}

	/**
	 * Returned by getMinDuration in milliseconds, so 3000 is three seconds.
	 */
	private static final long MIN_DURATION = 3000;
	/**
	 * Shared by every recorder so two videos started in the same millisecond still get different
	 * IDs.
	 */
	private static long lastVideoId;

	private final Context context;
	private final String path;
	private final String name;
	private String tmpPath;
	private int state;
	private OnRecorderStateListener listener;
	private VideoInfoBase currentVideo;

	private LevelVideoQuality videoQuality = LevelVideoQuality.LEVEL_MEDIUN;
	private LevelMaxFrameSize maxFrameSize = LevelMaxFrameSize.LEVEL_1280_720;
	private boolean forceSoftwareEncoding;
	private boolean micDisabled;
	private MediaOutput mediaOutput;
	private int frameWidth;
	private int frameHeight;
	private RecordManager recordManager;

	/**
	 * @param path 保存视频的目录
	 * @param tmp  录制时的临时文件
	 * @param name 录制器名称
	 */
	protected Recorder(Context context, String path, String tmp, String name) {
		this.context = context;
		this.path = path;
		this.tmpPath = tmp;
		this.name = name;
		MilaLiaBase.init(context, path);
		// init runs from this constructor, so an override sees a subclass whose own field
		// initializers have not yet run.
		init();
	}

	protected void init() {
	}

	public Context getContext() {
		return context;
	}

	public void setOnRecorderStateListener(OnRecorderStateListener l) {
		listener = l;
	}

	public int getState() {
		return state;
	}

	protected void setState(int state) {
		// The transition is logged only when debugging is on; the listener is called on whatever
		// thread calls setState.
		ErrorReporter.getInstance().d(name + " recorder state: " + this.state + " -> " + state);
		this.state = state;
		if (listener != null) {
			listener.onStateChange(this, state);
		}
	}

	public String getTmpPath() {
		return tmpPath;
	}

	public void setTmpPath(String tmpPath) {
		this.tmpPath = tmpPath;
	}

	/** 正在录制的视频：新的ID，文件为视频目录中的“ID.mp4” */
	protected VideoInfoBase getCurrentVideo() {
		if (currentVideo == null) {
			prepareStart();
		}
		return currentVideo;
	}

	protected void prepareStart() {
		long id;
		synchronized (Recorder.class) {
			// If now is 1000 and the last ID was 1000, the new ID is 1001, keeping IDs rising and
			// distinct.
			id = Math.max(System.currentTimeMillis(), lastVideoId + 1);
			lastVideoId = id;
		}
		currentVideo = new VideoInfoBase(id, new File(path, id + ".mp4").getAbsolutePath());
	}

	/** 视频已保存为本地视频，当前视频结束 */
	protected void onVideoSaved(String path) {
		ErrorReporter.getInstance().d("video saved: " + path);
		// Clearing it makes the next getCurrentVideo allocate a new ID.
		currentVideo = null;
	}

	/** 最新的本地视频，没有时返回null */
	protected VideoInfoBase getLatestVideo() {
		long[] ids = MilaLiaBase.listLocalVideos();
		// The last of the ascending IDs is taken as the newest.
		return ids.length == 0 ? null : MilaLiaBase.getLocalVideo(ids[ids.length - 1]);
	}

	/** 没有标题的视频以应用名称为标题 */
	protected void prepareShare(VideoInfoBase video) {
		if (video.getTitle() == null) {
			video.setTitle(DeviceHelper.getInstance(context).getAppName());
		}
	}

	public long getMinDuration() {
		return MIN_DURATION;
	}

	public void setVideoQuality(LevelVideoQuality videoQuality) {
		this.videoQuality = videoQuality;
	}

	public void setMaxFrameSize(LevelMaxFrameSize maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
	}

	public int getMaxWidth() {
		switch (maxFrameSize) {
			case LEVEL_480_360: return 480;
			case LEVEL_1280_720: return 1280;
			default: return 1920;
		}
	}

	public int getMaxHeight() {
		switch (maxFrameSize) {
			case LEVEL_480_360: return 360;
			case LEVEL_1280_720: return 720;
			default: return 1080;
		}
	}

	/** 与ScreenRecordActivity的码率表一致：每个质量等级是低一级的两倍 */
	private int getBitRate() {
		int lowest;
		switch (maxFrameSize) {
			case LEVEL_480_360: lowest = 128 * 512; break;
			case LEVEL_1280_720: lowest = 256 * 768; break;
			default: lowest = 384 * 1024;
		}
		// Each quality level doubles the rate: LEVEL_1280_720 starts at 256*768 = 196608, so
		// LEVEL_MEDIUN (ordinal 3) gives 1572864 and LEVEL_HIGH (4) gives 3145728.
		return lowest << videoQuality.ordinal();
	}

	public void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	public void setMediaOutput(MediaOutput mediaOutput) {
		this.mediaOutput = mediaOutput;
	}

	public void disableMic() {
		micDisabled = true;
	}

	/**
	 * @param forceSoftwareEncoding 强制使用软编
	 */
	public void setForceSoftwareEncoding(boolean forceSoftwareEncoding, boolean turnOn) {
		this.forceSoftwareEncoding = forceSoftwareEncoding;
	}

	/** 创建并设置RecordManager，画面从GL读回，上下颠倒 */
	protected void prepareOutput() {
		// A new manager is built on each call, so settings changed afterwards reach the encoder
		// only through another call.
		recordManager = new RecordManager(this);
		recordManager.setVideoSize(frameWidth, frameHeight);
		recordManager.setBitRate(getBitRate());
		recordManager.setFrameRate(30);
		recordManager.enableVideoFlip();
		recordManager.setAudioSampleRate(44100);
		recordManager.setAudioChannels(1);
		// The microphone is recorded unless disableMic was called.
		recordManager.setOptions(forceSoftwareEncoding, !micDisabled);
		if (mediaOutput != null) {
			recordManager.setOutput(mediaOutput);
		}
		// The tmp path is read now; a later setTmpPath does not redirect this manager.
		recordManager.setOutputFile(getTmpPath());
	}

	public void start() {
		// State 1 lasts until RecordManager answers: what 1 moves to recording (2), anything else
		// back to idle (0). These calls use the manager that prepareOutput built, so it must have
		// run first.
		setState(1);
		recordManager.start2(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				setState(msg.what == 1 ? 2 : 0);
				return false;
			}
		});
	}

	public void pause() {
		// Calls in the wrong state are ignored, such as pause while paused or before recording
		// begins.
		if (state == 2) {
			recordManager.pause(onSuccess(3));
		}
	}

	public void resume() {
		if (state == 3) {
			recordManager.resume(onSuccess(2));
		}
	}

	public void stop() {
		if (state == 2 || state == 3) {
			// State 7 covers the time the manager needs to finish the file; only a successful stop
			// returns to 0, otherwise 7 remains.
			setState(7);
			recordManager.stop(onSuccess(0));
		}
	}

	/** RecordManager的回调：成功（what为1）时进入该状态 */
	private Handler.Callback onSuccess(final int newState) {
		return new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// A failed pause or resume leaves the state unchanged.
				if (msg.what == 1) {
					setState(newState);
				}
				return false;
			}
		};
	}

	public ByteBuffer getInputFrameBuffer() {
		return recordManager.getInputBuffer();
	}

	public void offerFrame(ByteBuffer frame) {
		recordManager.feedVideoFrame(frame);
	}

	public abstract boolean isAvailable();

	public abstract void showShare();

	public abstract void showVideoCenter();

	public abstract void showProfile();

	public abstract void clearCache();

	public abstract void setDebuggable();
}
