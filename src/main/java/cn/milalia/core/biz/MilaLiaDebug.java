/*
 * Holds a global debug flag, which can only be switched on, and one listener; onDebug reads the
 * listener once before its null check.
 */
package cn.milalia.core.biz;

/**
 * 调试开关：开启后ErrorReporter输出调试信息，并交给监听器
 */
public class MilaLiaDebug {

	public interface OnDebugListener {
		void onDebug(String msg);
	}

	private static boolean enabled;
	private static OnDebugListener listener;

	public static void enableDebug() {
		enabled = true;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setListener(OnDebugListener l) {
		listener = l;
	}

	static void onDebug(String msg) {
		OnDebugListener l = listener;
		if (l != null) {
			l.onDebug(msg);
		}
	}
}
