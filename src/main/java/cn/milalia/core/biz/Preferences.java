/*
 * Reads and writes the color format and video encoder name in the app's private "milalia"
 * preferences. Writes go through apply, so they are saved asynchronously; unset values read as 0
 * and null.
 */
package cn.milalia.core.biz;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的持久化设置，保存在应用的SharedPreferences中
 */
public class Preferences {

	private static final String KEY_COLOR_FORMAT = "color_format";
	private static final String KEY_VIDEO_ENCODER = "video_encoder";
	private final SharedPreferences sp;

	private Preferences(Context context) {
		// Uses the application context, so the wrapper keeps no activity alive.
		sp = context.getApplicationContext().getSharedPreferences("milalia", Context.MODE_PRIVATE);
	}

	/** SharedPreferences are cached by the context, so each call gets a light wrapper */
	public static Preferences getInstance(Context context) {
		return new Preferences(context);
	}

	public int getColorFormat() {
		return sp.getInt(KEY_COLOR_FORMAT, 0);
	}

	public void setColorFormat(int colorFormat) {
		sp.edit().putInt(KEY_COLOR_FORMAT, colorFormat).apply();
	}

	public void setEncoderName(String name) {
		sp.edit().putString(KEY_VIDEO_ENCODER, name).apply();
	}

	public String getVideoEncoderName() {
		return sp.getString(KEY_VIDEO_ENCODER, null);
	}
}
