/*
 * Writes warnings to the log under the tag "MilaLia" every time; info and d messages are logged
 * and passed to MilaLiaDebug's listener only once debugging is enabled.
 */
package cn.milalia.core.biz;

import android.util.Log;

/**
 * 日志输出：警告总是输出，调试信息只在MilaLiaDebug.enableDebug()之后输出
 */
public class ErrorReporter {

	private static final String TAG = "MilaLia";
	private static final ErrorReporter instance = new ErrorReporter();

	public static ErrorReporter getInstance() {
		return instance;
	}

	public void w(Throwable t) {
		Log.w(TAG, t);
	}

	public void warn(Throwable t) {
		w(t);
	}

	public void info(String msg) {
		if (MilaLiaDebug.isEnabled()) {
			Log.i(TAG, msg);
			MilaLiaDebug.onDebug(msg);
		}
	}

	public void d(String msg) {
		if (MilaLiaDebug.isEnabled()) {
			Log.d(TAG, msg);
			MilaLiaDebug.onDebug(msg);
		}
	}
}
