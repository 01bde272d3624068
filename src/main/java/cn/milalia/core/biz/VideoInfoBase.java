/*
 * ID and path are fixed at creation; the title starts null and Recorder.prepareShare fills in the
 * app name when none was set.
 */
package cn.milalia.core.biz;

/**
 * 本地视频：ID、标题和文件路径
 */
public class VideoInfoBase {

	private final long videoId;
	private final String path;
	private String title;

	public VideoInfoBase(long videoId, String path) {
		this.videoId = videoId;
		this.path = path;
	}

	public long getVideoId() {
		return videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}
}
