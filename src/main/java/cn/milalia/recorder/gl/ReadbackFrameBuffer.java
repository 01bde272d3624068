/*
 * Copies this framebuffer's colour texture onto a target framebuffer using GLES 2 only, by drawing
 * a full-target textured quad with a small shader program. prepare must run before unbind, since
 * it fills the vertex buffer and links the program; delete frees the program together with the
 * parent's resources. syncFrame blocks until submitted drawing has finished.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** GLES 2帧缓冲区：以纹理画一个全屏四边形到目标 */
public class ReadbackFrameBuffer extends FrameBufferObject {
	private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "uniform sampler2D uTexture;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
			+ "}\n";
	/** x, y, u, v for a triangle strip over the whole target */
	private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

	private int program;
	private FloatBuffer quad;

	public void prepare(int width, int height) {
		super.prepare(width, height);
		// The buffer is direct and in native order because a client-side vertex array passed to
		// glVertexAttribPointer must be; 16 floats at 4 bytes each make 64 bytes.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinds after put so the vertex pointers read from the first vertex.
		quad.put(QUAD).position(0);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		// A link failure throws with the driver's log, and shader compile failures already throw
		// inside compile.
		if (linked[0] == 0) {
			throw new IllegalStateException("program link failed: " + GLES20.glGetProgramInfoLog(program));
		}
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			throw new IllegalStateException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	public void unbind(FrameBufferObject target) {
		int[] size = sizeOf(target);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferOf(target));
		// The viewport is set to the target's size so the quad covers it, which scales the source
		// texture to the target.
		GLES20.glViewport(0, 0, size[0], size[1]);
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture());
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		quad.position(0);
		// A stride of 16 bytes is four floats per vertex: position reads floats 0 and 1, and after
		// position(2) the texture coordinate reads floats 2 and 3 from the same buffer.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
		// Leaves the default framebuffer bound, as the GLES 3 blit path does.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/** 等待上一帧的绘制完成 */
	public void syncFrame() {
		GLES20.glFinish();
	}

	public int getTextureId() {
		return getTexture();
	}

	public void delete() {
		super.delete();
		GLES20.glDeleteProgram(program);
	}
}
