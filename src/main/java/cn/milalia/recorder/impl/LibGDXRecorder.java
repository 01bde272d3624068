/*
 * Records a libGDX game together with an SrecApplicationAdapter, which supplies the rendered
 * frames and receives every state change. A start writes to a temp file in the cache directory. A
 * stop is held back until a minimum duration has passed. When the state drops to 0 straight after
 * 7, the temp file becomes the current video. The share, video-center and profile screens take a
 * snapshot: each registers a callback on the adapter, the adapter reads the pixels on its next
 * frame, and toBitmap flips the rows before the bitmap is passed on.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.MilaLiaDebug;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GlCapabilities;
import cn.milalia.recorder.gl.NotSupportReason;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** LibGDX录制器 */
public class LibGDXRecorder extends Recorder {
	/**
	 * Assigned only after the constructor has installed its listener; once it is non-null,
	 * setOnRecorderStateListener ignores every later call.
	 */
	private SrecApplicationAdapter applicationAdapter;
	/**
	 * Set at the first state 2 of a recording and kept across resumes, so paused time counts
	 * toward the minimum duration checked in stop.
	 */
	private long recordStartTime;

	/**
	 * 构造一个LibGDX录制器
	 * @param context   上下文
	 * @param adapter   LibGDX适配器
	 */
	LibGDXRecorder(Context context, String path, String tmp, SrecApplicationAdapter adapter) {
		super(context, path, tmp, "gdx");

		// Runs while applicationAdapter is still null, so the guard lets this listener through;
		// assigning the field first would leave the recorder without the save logic.
		setOnRecorderStateListener(createStateListener(adapter));

		this.applicationAdapter = adapter;
	}

	public boolean isAvailable() {
		return GlCapabilities.checkSupport(new NotSupportReason() {
			public void onNotSupport(String desc) {
				System.err.println("not supported reason:\n" + desc);
			}
		});
	}

	/**
	 * The internal listener keeps the start time across pause and resume. At state 0 after
	 * stopping (7) it moves the temp file to the video path, then forwards every state to the
	 * adapter.
	 */
	private OnRecorderStateListener createStateListener(final SrecApplicationAdapter adapter) {
		return new OnRecorderStateListener() {
			private boolean paused;
			private int lastState;
			public void onStateChange(Recorder recorder, int state) {
				if (state == 3) {
					paused = true;
				} else if (state == 2) {
					// 从暂停恢复时不重置开始时间
					if (!paused) {
						recordStartTime = System.currentTimeMillis();
					}
					paused = false;
				} else if (state == 7) {
					// 视频合成中
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							int resId = R.getStringRes(getContext(), "srec_muxing");
							if (resId > 0) {
								Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
				} else if (state == 0 && lastState == 7) {
					// 视频合成完成（启动失败时没有经过7，不保存视频）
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
				// Written only after the branches, so the state-0 check compares against the state
				// that came before it.
				lastState = state;
				adapter.onStateChange(state);
			}
		};
	}

	/**
	 * 设置录制器的状态改变事件监听器。
	 * <p>
	 * 录制状态改变的时候，回调接口中的onStateChange(Recorder,int)方法将被触发。
	 * @param l 录制器的状态改变事件监听器
	 */
	public final void setOnRecorderStateListener(OnRecorderStateListener l) {
		if (applicationAdapter == null) {
			super.setOnRecorderStateListener(l);
		}
	}

	/** 开始录制 */
	public void start() {
		// Calls made in any state other than 0 do nothing.
		if (getState() == 0) {
			prepareStart();

			String path = R.getCachePath(getContext(), "videoes");
			// The temp name is always ".mp4" in the "videoes" cache directory, so every recording
			// reuses the same temp file; it is set before prepareOutput and super.start run.
			super.setTmpPath(new File(path, ".mp4").getAbsolutePath());

			prepareOutput();
			super.start();

			MilaLiaDebug.setListener(null);
		}
	}

	/** 停止录制 */
	public void stop() {
		// Example: a minimum of 4000 ms and 1500 ms elapsed give remainTime 2500, so the stop runs
		// after 3000 ms and the toast shows 4; with no time remaining the stop happens at once.
		final long remainTime = getMinDuration() - (System.currentTimeMillis() - recordStartTime);
		if (remainTime > 0) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					// The extra 500 ms keeps the delayed stop past the minimum, and stopInternal
					// avoids running the duration check a second time.
					UIHandler.sendEmptyMessageDelayed(1, remainTime + 500, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							stopInternal();
							return false;
						}
					});

					int resId = R.getStringRes(getContext(), "srec_duration_of_video_must_longger_than_x_secends");
					if (resId > 0) {
						String tips = getContext().getString(resId, getMinDuration() / 1000L);
						Toast.makeText(getContext(), tips, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
		} else {
			super.stop();
		}
	}

	/**
	 * Gives the anonymous callback a way to reach Recorder.stop without passing through this
	 * class's duration check.
	 */
	private void stopInternal() {
		super.stop();
	}

	/** 显示分享面板 */
	public void showShare() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase vib = getLatestVideo();
				if (vib != null) {
					prepareShare(vib);
					Bitmap bmp = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
					MilaLiaBase.showShare(vib.getVideoId(), bmp);
				} else {
					int resId = R.getStringRes(getContext(), "srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		// The adapter invokes cb inside its next render pass, with the width in arg1, the height
		// in arg2 and the RGBA pixels in obj.
		applicationAdapter.setFrameCallback(cb);
	}

	/**
	 * A null buffer yields a null bitmap, which is passed on as the snapshot. Otherwise the rows
	 * are flipped in place, because glReadPixels returns the bottom row first.
	 */
	private Bitmap toBitmap(int width, int height, ByteBuffer bb) {
		if (bb == null) {
			return null;
		}
		// The duplicate shares the bytes but keeps its own position, so one row is handled through
		// bb while its mirror row is handled through b1.
		ByteBuffer b1 = bb.duplicate();

		// 将ByteBuffer像素上下翻转
		int width4 = width * 4;
		byte[] r1 = new byte[width4];
		byte[] r2 = new byte[width4];
		// Example with height 5: p1 starts at row 2 and p2 at row 3. The loop swaps rows 1 and 3,
		// then rows 0 and 4, and the middle row stays put.
		int p1 = (height / 2) * width4;
		int p2 = (height - (height / 2)) * width4;
		for (int i = 0; i < height / 2; i++) {
			p1 -= width4;
			((Buffer) bb).position(p1);
			bb.get(r1);

			((Buffer) b1).position(p2);
			b1.get(r2);

			((Buffer) bb).position(p1);
			bb.put(r2);

			((Buffer) b1).position(p2);
			b1.put(r1);

			p2 += width4;
		}
		((Buffer) bb).position(0);

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(bb);
		return bmp;
	}

	public void showVideoCenter() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap bmp = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLiaBase.showVideoCenter(bmp);
				return false;
			}
		};
		applicationAdapter.setFrameCallback(cb);
	}

	public void showProfile() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap bmp = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLiaBase.showProfile(bmp);
				return false;
			}
		};
		applicationAdapter.setFrameCallback(cb);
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

	/**
	 * 列出已保存的视频的ID列表
	 * @return 视频的ID列表
	 */
	public long[] listLocalVideos() {
		return MilaLiaBase.listLocalVideos();
	}

	/**
	 * 根据ID获取已保存到本地的视频路径
	 * @param id 视频的ID
	 * @return 视频文件的路径
	 */
	public String getLocalVideoPath(long id) {
		return MilaLiaBase.getLocalVideoPath(id);
	}

	public void deleteLocalVideo(long id) {
		MilaLiaBase.deleteLocalVideo(id);
	}

}
