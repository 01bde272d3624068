/*
 * Builds a scrolling page whose titled list shows each local video's file name, over the given
 * screenshot or black when there is none; the title comes from a string resource looked up by
 * name.
 */
package cn.milalia.core.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.milalia.core.MilaLiaBase;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.io.File;

/**
 * 视频中心与个人页面：社区服务不在本地，这里以截图为背景列出本地视频
 */
public class LocalVideoListPage extends FakeActivity {

	private final String titleRes;
	private final Bitmap background;

	public LocalVideoListPage(String titleRes, Bitmap background) {
		this.titleRes = titleRes;
		this.background = background;
	}

	@Override
	public void onCreate() {
		ScrollView page = new ScrollView(activity);
		if (background != null) {
			page.setBackground(new BitmapDrawable(activity.getResources(), background));
		} else {
			page.setBackgroundColor(Color.BLACK);
		}

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		// A black layer at alpha 0x82 of 0xFF darkens the screenshot so the white text stays
		// readable.
		list.setBackgroundColor(0x82000000);
		int padding = DimenHelper.toPx(21);
		list.setPadding(padding, padding, padding, padding);
		page.addView(list);

		list.addView(newText(activity.getString(ResHelper.getStringRes(activity, titleRes)), 20));
		long[] ids = MilaLiaBase.listLocalVideos();
		// With no videos a message is shown in place of the list.
		if (ids.length == 0) {
			list.addView(newText(activity.getString(ResHelper.getStringRes(activity, "srec_there_is_no_local_video")), 16));
		}
		for (long id : ids) {
			String path = MilaLiaBase.getLocalVideoPath(id);
			// A file deleted between listing and lookup gives null and is left out.
			if (path != null) {
				list.addView(newText(new File(path).getName(), 16));
			}
		}
		activity.setContentView(page);
	}

	private TextView newText(String text, int sizeDp) {
		TextView tv = new TextView(activity);
		tv.setTextColor(Color.WHITE);
		// The size is converted to pixels here and set in pixels, so 20 dp becomes 40 px at
		// density 2.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenHelper.toPx(sizeDp));
		int space = DimenHelper.toPx(6);
		tv.setPadding(0, space, 0, space);
		tv.setText(text);
		return tv;
	}
}
