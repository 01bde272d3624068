/*
 * Keeps the application context and the video folder that init sets, and answers questions about
 * local videos by reading that folder on each call. VideoInfoBase objects are cached per ID while
 * the file exists, so a title set on one survives later lookups. The page methods open pages on
 * the stored context, so init must have run first.
 */
package cn.milalia.core;

import android.content.Context;
import android.graphics.Bitmap;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.LocalVideoListPage;
import cn.milalia.editor.gui.trimvideo.LocalVideoSharePage;

import com.mob.tools.utils.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 本地视频与页面入口。录制器把应用上下文和视频目录交给init；
 * 本地视频是该目录中的“ID.mp4”文件，每个视频保留一个VideoInfoBase。
 */
public class MilaLiaBase {

	private static Context context;
	private static File videoFolder;
	private static final HashMap<Long, VideoInfoBase> videos = new HashMap<Long, VideoInfoBase>();

	public static synchronized void init(Context ctx, String folder) {
		context = ctx.getApplicationContext();
		File newFolder = new File(folder);
		// File.equals compares paths, so only a different folder drops cached entries; the first
		// call compares against null and always sets it.
		if (!newFolder.equals(videoFolder)) {
			videos.clear();
			videoFolder = newFolder;
		}
		videoFolder.mkdirs();
	}

	/** 本地视频的ID，从旧到新 */
	public static synchronized long[] listLocalVideos() {
		String[] names = videoFolder.list();
		if (names == null) {
			return new long[0];
		}

		long[] ids = new long[names.length];
		int count = 0;
		for (String name : names) {
			// Only names like "42.mp4" count; "a.mp4" or "42.mp4.tmp" are skipped, and the array
			// is then trimmed to the matches.
			if (name.matches("\\d+\\.mp4")) {
				ids[count++] = Long.parseLong(name.substring(0, name.length() - 4));
			}
		}
		ids = Arrays.copyOf(ids, count);
		Arrays.sort(ids);
		return ids;
	}

	/** 指定ID的本地视频，不存在时返回null */
	public static synchronized VideoInfoBase getLocalVideo(long id) {
		File file = new File(videoFolder, id + ".mp4");
		// A missing file also drops its cached entry, so a later file with the same ID gets a
		// fresh object.
		if (!file.isFile()) {
			videos.remove(id);
			return null;
		}

		VideoInfoBase video = videos.get(id);
		if (video == null) {
			video = new VideoInfoBase(id, file.getAbsolutePath());
			videos.put(id, video);
		}
		return video;
	}

	public static String getLocalVideoPath(long id) {
		VideoInfoBase video = getLocalVideo(id);
		return video == null ? null : video.getPath();
	}

	public static synchronized void deleteLocalVideo(long id) {
		new File(videoFolder, id + ".mp4").delete();
		videos.remove(id);
	}

	/** 清空录制器临时文件所在的缓存目录 */
	public static void clearCache() {
		// Only files directly in the directory are deleted; a null listing means it is absent or
		// unreadable.
		File[] files = new File(R.getCachePath(context, "videoes")).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static void showShare(long videoId, Bitmap bmp) {
		VideoInfoBase video = getLocalVideo(videoId);
		if (video != null) {
			new LocalVideoSharePage(video, bmp).show(context, null);
		}
	}

	public static void showVideoCenter(Bitmap bmp) {
		new LocalVideoListPage("srec_video_center", bmp).show(context, null);
	}

	public static void showProfile(Bitmap bmp) {
		new LocalVideoListPage("srec_my_videos", bmp).show(context, null);
	}
}
