/*
 * Reads a texture's pixels as RGB565 by attaching it to a temporary framebuffer and calling
 * glReadPixels. It then rebinds whatever framebuffer was bound before and deletes the temporary
 * one.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** 把纹理的像素以RGB565（每像素2字节）读入缓冲区 */
public class FrameCapturer {

	public static void capture(int width, int height, int textureId, ByteBuffer out) {
		capture(width, height, textureId, GLES20.GL_TEXTURE_2D, out);
	}

	public static void capture(int width, int height, int texture, int target, ByteBuffer out) {
		int[] bound = new int[1];
		// The current binding is saved first, so the caller's framebuffer is bound again once the
		// read is done.
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
		int[] fb = new int[1];
		GLES20.glGenFramebuffers(1, fb, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, texture, 0);
		((Buffer) out).position(0);
		// Each pixel takes 2 bytes, so out needs at least width*height*2 bytes; for example,
		// 320x240 needs 153600 bytes.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, out);
		((Buffer) out).position(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
		GLES20.glDeleteFramebuffers(1, fb, 0);
	}
}
