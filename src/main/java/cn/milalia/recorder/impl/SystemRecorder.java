/*
 * Records the device screen on API 21 and later through a ScreenRecordActivity helper. The helper
 * starts, stops and requests permission asynchronously and reports back through Handler callbacks.
 * The state goes from 0 to 1 at start, to 2 when the helper reports success, to 7 when stopping,
 * and back to 0 when the helper confirms the stop. A stop that arrives during state 1 is parked in
 * pendingStopState and carried out once the start succeeds. An internal listener wraps the
 * caller's and, on state 0 straight after 7, moves the helper's output file to the current video
 * path.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.ErrorReporter;
import cn.milalia.core.biz.MilaLiaDebug;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** 系统录屏录制器 */
public class SystemRecorder extends Recorder {
	private long recordStartTime;
	/**
	 * Passed to the helper at each start; stays null until its setter is called.
	 */
	private LevelVideoQuality videoQuality;
	private LevelMaxFrameSize maxFrameSize;
	private ScreenRecordActivity activityHelper;
	private int pendingStopState = -1; // 用来处理activity还没start完成就执行stop操作的情况（异步）

	/**
	 * 构造一个系统录屏录制器
	 * @param context   上下文
	 */
	public SystemRecorder(Context context, String path, String tmp) {
		super(context, path, tmp, "sys");

		// Installs the internal wrapper with no user listener, so finished recordings are still
		// saved if the caller never sets one.
		setOnRecorderStateListener(null);
	}

	/**
	 * 设置录制器的状态改变事件监听器。
	 * <p>
	 * 录制状态改变的时候，回调接口中的onStateChange(Recorder,int)方法将被触发。
	 * @param l 录制器的状态改变事件监听器
	 */
	public void setOnRecorderStateListener(final OnRecorderStateListener l) {
		// Each call builds a new wrapper whose lastState starts at 0. Replacing the listener
		// between states 7 and 0 therefore skips saving that video.
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			private int lastState;
			public void onStateChange(Recorder recorder, int state) {
				if (state == 2) {
					recordStartTime = System.currentTimeMillis();
				} else if (state == 7) {
					// 视频合成中
					UIHandler.sendEmptyMessage(1, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							int resId = R.getStringRes(getContext(), "srec_muxing");
							if (resId > 0) {
								Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
				} else if (state == 0 && lastState == 7) {
					// 视频合成完成（启动失败或被拒绝时没有经过7，不保存视频）
					File inputFile = new File(getTmpPath());
					File outputFile = new File(getCurrentVideo().getPath());
					// If rename fails, the file is copied in 1 KB chunks and the temp file
					// deleted. If the copy fails, the partial output is deleted, the temp file
					// kept, and no video is saved.
					boolean saved = inputFile.renameTo(outputFile);
					if (!saved) {
						try (FileOutputStream fos = new FileOutputStream(outputFile);
								FileInputStream fis = new FileInputStream(inputFile)) {
							byte[] b = new byte[1024];
							int ri = fis.read(b);
							while (ri != -1) {
								fos.write(b, 0, ri);
								ri = fis.read(b);
							}
							fos.flush();
							fos.close();
							fis.close();
							inputFile.delete();
							saved = true;
						} catch (Throwable t) {
							t.printStackTrace();
							outputFile.delete();
						}
					}

					if (saved) {
						onVideoSaved(outputFile.getAbsolutePath());
					}
				}
				lastState = state;
				// A null user listener is allowed; the wrapper still does the saving.
				if (l != null) {
					l.onStateChange(recorder, state);
				}
			}
		});
	}

	@Override
	protected void init() {
		// getTmpPath, start and the show methods all use activityHelper without a null check, so
		// it must exist before any of them run.
		activityHelper = new ScreenRecordActivity();
	}

	public void setMediaOutput(MediaOutput mediaOutput) {
		// 系统录屏，不需要设置MediaOutput
	}

	public boolean isAvailable() {
		boolean supports;
		if (Build.VERSION.SDK_INT >= 21) {
			supports = true;
		} else {
			supports = false;
			System.err.println("not supported reason:\nSystem version too low(21+ required)");
		}

		return supports;
	}

	/**
	 * 设置录制视频质量
	 */
	public void setVideoQuality(LevelVideoQuality videoQuality) {
		this.videoQuality = videoQuality;
	}

	/**
	 * 设置录制视频分辨率
	 */
	public void setMaxFrameSize(LevelMaxFrameSize maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
	}

	/** 关闭麦克风 */
	public void disableMic() {
		// 系统方式录屏，不支持麦克风录制
	}

	public void setForceSoftwareEncoding(boolean forceSoftwareEncoding, boolean turnOn) {
		// 系统方式录屏，不支持强制设置软编
	}

	/**
	 * Points the save step at the helper's output file.
	 */
	public String getTmpPath() {
		return activityHelper.getOutputPath();
	}

	/** 开始录制 */
	public void start() {
		// State 1 is set before the asynchronous start, so a stop that arrives meanwhile is parked
		// rather than ignored.
		if (getState() == 0) {
			ErrorReporter.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.start");
			setState(1);

			// Clears a parked stop left over from an earlier start.
			pendingStopState = -1;
			startRecording();
		}
	}

	private void startRecording() {
		activityHelper.configure(getContext(), videoQuality, maxFrameSize);
		activityHelper.setCallback(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// A what of 1 means the helper started. Any other value carries a Throwable in
				// msg.obj and returns the state to 0 without passing 7, so nothing is saved.
				if (msg.what != 1) {
					ErrorReporter.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.startActivity failed");
					ErrorReporter.getInstance().warn((Throwable) msg.obj);
					setState(0);
				} else {
					ErrorReporter.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.startActivity");
					if (pendingStopState == -1) {
						setState(2);
					} else {
						// A parked stop goes straight from state 1 to 7 and never enters 2.
						if (pendingStopState == 9) {
							ErrorReporter.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.tryToStop");
							setState(7);
							stopRecording();
						}
						pendingStopState = -1;
					}
				}
				return false;
			}
		});
		activityHelper.show(getContext(), null);
	}

	/** 暂停录制 */
	public void pause() {
		// 系统录屏无法暂停
	}

	/** 恢复录制 */
	public void resume() {
		// 系统录屏无法恢复
	}

	/** 停止录制 */
	public void stop() {
		// State 2 stops at once and state 1 parks the stop. Any other state, such as 7 during a
		// stop, is ignored.
		if (getState() == 2) {
			ErrorReporter.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			setState(7);
			stopRecording();
		} else if (getState() == 1) {
			pendingStopState = 9;
		}
	}

	private void stopRecording() {
		activityHelper.stopRecording(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Only a what of 1 returns the state to 0; any other reply leaves the recorder in
				// state 7.
				if (msg.what == 1) {
					ErrorReporter.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.stopActivity");
					setState(0);
				}
				return false;
			}
		});
	}

	/**
	 * 显示分享面板
	 */
	public void showShare() {
		// The helper's reply is expected to carry a Bitmap, or null, in msg.obj.
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase vib = getLatestVideo();
				if (vib != null) {
					prepareShare(vib);
					MilaLiaBase.showShare(vib.getVideoId(), (Bitmap) msg.obj);
				} else {
					int resId = R.getStringRes(getContext(), "srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		// The panel opens only when the helper invokes cb after its permission request.
		activityHelper.requestPermission(getContext(), cb);
	}

	/**
	 * 显示视频中心
	 */
	public void showVideoCenter() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLiaBase.showVideoCenter((Bitmap) msg.obj);
				return false;
			}
		};
		activityHelper.requestPermission(getContext(), cb);
	}

	/**
	 * 显示个人信息界面
	 */
	public void showProfile() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLiaBase.showProfile((Bitmap) msg.obj);
				return false;
			}
		};
		activityHelper.requestPermission(getContext(), cb);
	}

	/**
	 * 清除缓存数据
	 */
	public void clearCache() {
		MilaLiaBase.clearCache();
	}

	/**
	 * 设置为调试模式
	 */
	public void setDebuggable() {
		MilaLiaDebug.enableDebug();
	}

}
