/*
 * Parses the GL version string into a major version and caches the renderer, version, type and
 * extension strings. The other queries read only that cache, so checkSupport has to run on the GL
 * thread first. Until it does, majorVersion stays 0 and there are no extensions, so every GLES 3
 * and sync query answers as for the weakest driver. The methods that touch the cache are
 * synchronized on the class.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 由GL字符串判断的录制能力：GLES 2起可以录制，GLES 3起使用帧缓冲区复制（blit）。
 * checkSupport在GL线程读取GL字符串，其余方法使用最近一次读取的结果。
 */
public class GlCapabilities {
	/**
	 * Captures the first number after "OpenGL ES"; for example, "OpenGL ES 3.2 ..." gives 3.
	 */
	private static final Pattern VERSION = Pattern.compile("OpenGL ES (\\d+)");
	private static final HashMap<String, String> glInfo = new HashMap<String, String>();
	private static int majorVersion;

	public static synchronized boolean checkSupport(NotSupportReason reason) {
		String version = GLES20.glGetString(GLES20.GL_VERSION);
		// A null version string is matched as empty text, so majorVersion becomes 0 and the check
		// below fails.
		Matcher m = VERSION.matcher(version == null ? "" : version);
		majorVersion = m.find() ? Integer.parseInt(m.group(1)) : 0;
		glInfo.put("renderer", GLES20.glGetString(GLES20.GL_RENDERER));
		glInfo.put("version", version);
		glInfo.put("type", "gles" + majorVersion);
		glInfo.put("extensions", GLES20.glGetString(GLES20.GL_EXTENSIONS));

		if (majorVersion < 2) {
			if (reason != null) {
				reason.onNotSupport("OpenGL ES 2.0 or later is required, found: " + version);
			}
			return false;
		}
		return true;
	}

	public static synchronized boolean supportsGlesFrameBuffer() {
		return majorVersion >= 3;
	}

	/** 没有fence同步的驱动需要glFinish确保画面绘制完成后再读取 */
	public static synchronized boolean needsGlFinish() {
		String extensions = glInfo.get("extensions");
		// When the extensions entry is null, either because nothing was read yet or because the
		// driver returned none, glFinish counts as needed.
		return extensions == null || !extensions.contains("GL_OES_EGL_sync");
	}

	/** GLES 2且需要glFinish时，每帧开始前同步读回缓冲区 */
	public static synchronized boolean needsReadbackWorkaround() {
		return !supportsGlesFrameBuffer() && needsGlFinish();
	}

	public static int getTextureTarget() {
		return GLES20.GL_TEXTURE_2D;
	}

	public static synchronized HashMap<String, String> getGlInfo() {
		// Returns a copy, so callers cannot change the cached strings.
		return new HashMap<String, String>(glInfo);
	}
}
