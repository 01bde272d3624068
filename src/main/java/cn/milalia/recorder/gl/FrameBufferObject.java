/*
 * Owns one offscreen framebuffer backed by an RGBA texture of a fixed size. prepare allocates
 * both, bind redirects drawing into it after saving the current viewport, and a subclass's unbind
 * finds its target through framebufferOf and sizeOf. The saved viewport is the screen size that
 * sizeOf reports, so bind must come before unbind(null).
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

/**
 * 带颜色纹理的帧缓冲区：bind之后的绘制进入本缓冲区；
 * unbind(null)把内容画到屏幕，unbind(other)按other的尺寸画到other中。
 */
public abstract class FrameBufferObject {
	private int width;
	private int height;
	private int framebuffer;
	private int texture;
	private final int[] screenViewport = new int[4];

	public void prepare(int width, int height) {
		this.width = width;
		this.height = height;
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		texture = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Storage is allocated with no initial pixels; the texture is sampled linearly and clamped
		// at its edges when drawn elsewhere.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		GLES20.glGenFramebuffers(1, ids, 0);
		framebuffer = ids[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				texture, 0);
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// The screen framebuffer is rebound before the check result is used, so a failure leaves
		// no half-built buffer bound.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			// On an incomplete buffer both GL objects are freed before throwing.
			delete();
			throw new IllegalStateException("frame buffer incomplete: " + status);
		}
	}

	/** 开始向本缓冲区绘制，记下屏幕的viewport */
	public void bind() {
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, screenViewport, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		// The viewport now covers the whole buffer; it is not restored here.
		GLES20.glViewport(0, 0, width, height);
	}

	public abstract void unbind(FrameBufferObject target);

	/** 目标的帧缓冲区，屏幕为0 */
	protected static int framebufferOf(FrameBufferObject target) {
		return target == null ? 0 : target.framebuffer;
	}

	/** 目标的宽高，屏幕为bind时记下的viewport */
	protected int[] sizeOf(FrameBufferObject target) {
		// With a saved viewport of 0, 0, 320, 240 the screen size is {320, 240}.
		return target == null ? new int[] {screenViewport[2], screenViewport[3]}
				: new int[] {target.width, target.height};
	}

	protected int getFramebuffer() {
		return framebuffer;
	}

	public void delete() {
		GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
		GLES20.glDeleteTextures(1, new int[] {texture}, 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTexture() {
		return texture;
	}
}
