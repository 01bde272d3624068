/*
 * Rounds dp times system density to nearest: 21 dp at density 2 is 42 px.
 */
package cn.milalia.core.gui;

import android.content.res.Resources;

public class DimenHelper {

	/** dp转换为屏幕密度下的像素 */
	public static int toPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
