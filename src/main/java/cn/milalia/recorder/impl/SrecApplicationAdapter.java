/*
 * Bridges libGDX rendering and the recorder. Each render draws the game's onRender output into an
 * off-screen screen buffer the size of the viewport, then copies it into a frame buffer sized for
 * the encoder. From there it either hands one RGBA snapshot to a pending callback or, while the
 * recorder is in state 2, fills the recorder's input buffer. Both sizes are fixed on the first
 * supported render, from the GL viewport and the recorder's maximum frame size.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.gl.FrameBufferObject;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCapabilities;
import cn.milalia.recorder.gl.GlesFrameBuffer;
import cn.milalia.recorder.gl.ReadbackFrameBuffer;

import com.badlogic.gdx.ApplicationAdapter;
import com.mob.tools.utils.BitmapHelper;

import java.nio.ByteBuffer;

/**
 * SrecApplicationAdapter作为沟通sharerec与libgdx的一个桥梁
 * <p>
 * 重载本类请使用onRender()方法，该方法在libgdx渲染的时候被调用。
 */
public abstract class SrecApplicationAdapter extends ApplicationAdapter {
	/**
	 * Viewport size read on the first frame; 0 means it has not been read yet.
	 */
	private int width;
	private int height;
	private int frameWidth;
	private int frameHeight;
	private FrameBufferObject screenBuffer;
	private FrameBufferObject frameBuffer;
	private LibGDXRecorder recorder;
	/**
	 * Saved right after the screen buffer is prepared and restored at the end of every
	 * renderFrame.
	 */
	private int[] viewport;
	/**
	 * Set by setFrameCallback and cleared by the next captureFrame, so each request yields exactly
	 * one snapshot.
	 */
	private boolean captureRequested;
	private Handler.Callback frameCallback;

	public SrecApplicationAdapter(Context context, String path, String tmp) {
		super();
		viewport = new int[4];
		recorder = new LibGDXRecorder(context, path, tmp, this);
	}

	public final LibGDXRecorder getRecorder() {
		return recorder;
	}

	/**
	 * 录制器状态改变的时候
	 * @param state 当前状态
	 */
	protected void onStateChange(int state) {}

	public final void render() {
		// Without GL support the game draws directly, and nothing is captured or recorded.
		if (GlCapabilities.checkSupport(null)) {
			renderFrame();
		} else {
			onRender();
		}
	}

	private void renderFrame() {
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		if (width == 0 || height == 0) {
			int[] b = new int[4];
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, b, 0);
			width = b[2];
			height = b[3];
		}

		// Both branches below create frameBuffer, so this sizing runs only on the first frame.
		if (frameBuffer == null) {
			updateFrameSize();
		}

		if (GlCapabilities.supportsGlesFrameBuffer()) {
			// 使用 frame buffer功能
			if (frameBuffer == null) {
				// 初始化frame buffer
				if (screenBuffer != null) {
					screenBuffer.delete();
					screenBuffer = null;
				}

				frameBuffer = new GlesFrameBuffer();
				frameBuffer.prepare(frameWidth, frameHeight);
			}

			if (screenBuffer == null) {
				// 初始化screen buffer
				screenBuffer = new GlesFrameBuffer();
				screenBuffer.prepare(width, height);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			if (frameBuffer != null && screenBuffer != null) {
				screenBuffer.bind();
				onRender();
				screenBuffer.unbind(null);

				// 拷贝到帧缓冲中
				screenBuffer.unbind(frameBuffer);
				captureFrame();
			} else {
				onRender();
			}
		} else {
			if (frameBuffer == null) {
				// 初始化frame buffer
				if (screenBuffer != null) {
					screenBuffer.delete();
					screenBuffer = null;
				}

				frameBuffer = new ReadbackFrameBuffer();
				frameBuffer.prepare(frameWidth, frameHeight);
			}

			if (screenBuffer == null) {
				// 初始化screen buffer
				screenBuffer = new ReadbackFrameBuffer();
				screenBuffer.prepare(width, height);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			if (frameBuffer != null && screenBuffer != null) {
				if (GlCapabilities.needsReadbackWorkaround() && recorder.getState() == 2) {
					ReadbackFrameBuffer rb = (ReadbackFrameBuffer) frameBuffer;
					rb.syncFrame();
				}
				screenBuffer.bind();
				onRender();
				screenBuffer.unbind(null);

				// 拷贝到帧缓冲中
				screenBuffer.unbind(frameBuffer);
				captureFrame();
			} else {
				onRender();
			}
		}

		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	/**
	 * E.g. a 1080x1920 portrait surface within the max size: width < height swaps to 1920x1080 and
	 * sets isPortrait, so wdh becomes 1080 and rounds to 1088. alignFrameWidth gives 1088, and
	 * the height 1088*1920/1080 = 1934 is trimmed to 1920.
	 */
	private void updateFrameSize() {
		int wdh;
		int hgt;
		boolean isPortrait = false;
		if (width < height) {
			wdh = height;
			hgt = width;
			isPortrait = true;
		} else {
			wdh = width;
			hgt = height;
		}

		int[] src = new int[] { wdh, hgt };
		int[] dst = new int[] { recorder.getMaxWidth(), recorder.getMaxHeight() };
		if (src[0] > dst[0] || src[1] > dst[1]) {
			src = BitmapHelper.fixRect(src, dst);
			wdh = src[0];
			hgt = src[1];
		}

		if (isPortrait) {
			wdh = hgt;
		}

		// Rounds to the nearest multiple of 32, rounding down on a remainder of 16 or less: 720
		// becomes 704.
		if (wdh % 32 > 0) {
			int remainder = wdh % 32;
			if (remainder > 16) {
				wdh += 32 - remainder;
			} else {
				wdh -= remainder;
			}
		}

		Configuration config = recorder.getContext().getResources().getConfiguration();
		// In both orientations w is the surface's short side, as long as the configuration matches
		// the surface.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			frameWidth = alignFrameWidth(wdh, width);
		} else {
			frameWidth = alignFrameWidth(wdh, height);
		}

		// Keeps the surface's aspect ratio, then trims to a multiple of 16: a frameWidth of 704 on
		// 1080x1920 gives 1251, which is trimmed to 1248.
		frameHeight = frameWidth * height / width;
		frameHeight -= frameHeight % 16;
		recorder.setFrameSize(frameWidth, frameHeight);
	}

	/**
	 * Rounds w up to a multiple of 32, then moves toward wdh in whole steps of 128, never past it.
	 * E.g. w 720 and wdh 1088: fw 736, diff 352, result 992; w 1080 and wdh 256: fw 1088, diff
	 * -832, result 320.
	 */
	private int alignFrameWidth(int wdh, int w) {
		int fw = w;
		if (fw % 32 != 0) {
			fw += 32 - fw % 32;
		}

		// The two branches are identical. In Java, % takes the sign of diff, so a negative diff
		// also truncates toward zero: -200 gives a mod of -72 and a step of -128.
		int diff = wdh - fw;
		if (diff > 0) {
			int mod = diff % 128;
			fw += diff - mod;
		} else {
			int mod = diff % 128;
			fw += diff - mod;
		}

		return fw;
	}

	private void captureFrame() {
		// A pending snapshot takes this frame in place of recording, so the recorder gets no frame
		// on that render.
		if (captureRequested) {
			captureRequested = false;

			// Reads at the screen size, not the frame size, at 4 bytes per pixel: 1080x1920 needs
			// 8,294,400 bytes. The callback then runs synchronously inside this render pass.
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

			Message msg = new Message();
			msg.arg1 = width;
			msg.arg2 = height;
			msg.obj = pixels;
			frameCallback.handleMessage(msg);
		} else if (recorder.isAvailable() && recorder.getState() == 2) {
			ByteBuffer inputBuffer = recorder.getInputFrameBuffer();
			// If no input buffer is available, the frame is dropped.
			if (inputBuffer != null) {
				if (GlCapabilities.needsReadbackWorkaround()) {
					// The cast relies on frameBuffer being a ReadbackFrameBuffer whenever this
					// workaround applies.
					ReadbackFrameBuffer rb = (ReadbackFrameBuffer) frameBuffer;
					FrameCapturer.capture(rb.getWidth(), rb.getHeight(), rb.getTextureId(),
							inputBuffer);
				} else {
					if (GlCapabilities.needsGlFinish()) {
						GLES20.glFinish();
					}
					FrameCapturer.capture(frameBuffer.getWidth(), frameBuffer.getHeight(),
							frameBuffer.getTexture(), GlCapabilities.getTextureTarget(), inputBuffer);
				}
				recorder.offerFrame(inputBuffer);
			}
		}
	}

	/**
	 * Only one callback is kept, so the last call before a frame wins.
	 */
	final void setFrameCallback(Handler.Callback cb) {
		frameCallback = cb;
		captureRequested = true;
	}

	/**
	 * 重载本类请使用onRender()方法，该方法在libgdx渲染的时候被调用。
	 */
	protected abstract void onRender();
}
