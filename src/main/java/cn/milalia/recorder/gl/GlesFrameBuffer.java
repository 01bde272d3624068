/*
 * Ends drawing into this framebuffer by blitting its colour buffer onto the target, scaled with
 * linear filtering to the target's size. It then binds the default framebuffer. It uses GLES 3
 * calls.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

/** GLES 3帧缓冲区：用glBlitFramebuffer复制到目标 */
public class GlesFrameBuffer extends FrameBufferObject {

	public void unbind(FrameBufferObject target) {
		int[] size = sizeOf(target);
		GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, getFramebuffer());
		GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, framebufferOf(target));
		GLES30.glBlitFramebuffer(0, 0, getWidth(), getHeight(), 0, 0, size[0], size[1],
				GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
}
