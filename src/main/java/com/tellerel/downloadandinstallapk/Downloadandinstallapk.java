/*
 * Downloads an APK through the system DownloadManager and opens the installer when it finishes;
 * the Call methods are entry points for Unity. State lives in static fields shared with
 * DownloadManagerReceiver. A request saves the file to external storage under appName, records
 * downloadId, and registers a completion receiver and a content observer on the downloads table,
 * both of which call DownloadQuery. DownloadQuery copies the byte counts into static fields polled
 * by the size getters and starts the installer once per request. mContext must be set by a Call
 * method before the other methods run.
 */
package com.tellerel.downloadandinstallapk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Downloadandinstallapk {
	/**
	 * Static, so appName set through this.appName is shared by every instance, and the last call
	 * wins.
	 */
	static String appName;
	static String downloadUrl;
	static long downloadId;
	static boolean m_forced = false;
	static DownloadManager downloadManager;
	public static Context mContext;// 上下文
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	static long m_totalSize;
	static long m_downloadedSize;
	/**
	 * Reset by each new request so that its install runs once.
	 */
	static boolean m_installed;// 本次下载是否已打开安装界面
	private long lastDownloadId = 0;

	public void CallAndroidInstallApk(String filePath)
	{
		mContext = UnityPlayer.currentActivity;
		install(filePath);
	}

	// 下载Apk
	public void CallAndroidDownloadAndInstallApk(String url, String appName)// 接口方法
	{
		mContext = UnityPlayer.currentActivity;
		// A normal download shows the system notification and a toast; the forced variant hides
		// the notification and shows no toast.
		m_forced = false;
		downloadUrl = url;
		this.appName = appName;
		DownloadRequest();
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, "新版本正在后台下载中", Toast.LENGTH_LONG).show();
			}
		});
	}

	public void CallAndroidDownloadAndInstallApkForced(String url, String appName)// 强制下载
	{
		mContext = UnityPlayer.currentActivity;
		m_forced = true;
		downloadUrl = url;
		this.appName = appName;
		DownloadRequest();
	}

	/**
	 * Returns the counts from the last DownloadQuery, and 0 before any query has run.
	 */
	public long CallGetDownloadedSize() {
		return m_downloadedSize;
	}

	public long CallGetTotalSize() {
		return m_totalSize;
	}

	public void CallRemoveDownload() {
		DownloadRemove();
	}

	public void DownloadRemove() {
		// Removes the download only when the query still finds its row; otherwise it does nothing.
		downloadManager = (DownloadManager) mContext.getSystemService(
				Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		// 设置筛选条件
		query.setFilterById(downloadId);
		// 查询下载信息
		Cursor cursor = downloadManager.query(query);
		// 判断数据是否可以移动光标
		if (!cursor.moveToFirst()) {
			// 如果没数据直接关闭游标
			cursor.close();
			return;
		} else {
			cursor.close();
			downloadManager.remove(downloadId);
		}
	}

	public void DownloadRequest() {
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(downloadUrl));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);

		// 强制下载时隐藏通知栏，否则显示
		if (m_forced)
		{
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		}
		else
		{
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		}

		// 定义存储下载apk的路径及名字
		deleteFile(Environment.getExternalStorageDirectory() + "/" + appName + ".apk");
		File saveFile = new File(Environment.getExternalStorageDirectory(), appName + ".apk");
		request.setDestinationUri(Uri.fromFile(saveFile));

		downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		// 开始下载
		downloadId = downloadManager.enqueue(request);
		m_installed = false;

		// 监听下载完成广播及下载进度变化（先注销上一次请求的监听）
		unregisterListeners();
		UnityPlayer.currentActivity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		downloadObserver = new DownloadChangeObserver(null);
		UnityPlayer.currentActivity.getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);
	}

	/**
	 * Any completed download triggers this receiver, but DownloadQuery only looks at the stored
	 * downloadId; afterwards both listeners are removed.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
				// 点击通知栏
				System.out.println("用户点击了通知");
			} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// 下载完成
				System.out.println("下载完成");
				// 获取下载ID
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				System.out.println("id: " + downloadId);
				DownloadQuery();
				unregisterListeners();
			}
		}
	};
	private DownloadChangeObserver downloadObserver;

	// 注销下载完成广播及下载进度监听
	private void unregisterListeners() {
		// A non-null observer means the receiver and observer were registered together, so this
		// check keeps the receiver from being unregistered twice, which would throw.
		if (downloadObserver != null) {
			UnityPlayer.currentActivity.unregisterReceiver(receiver);
			UnityPlayer.currentActivity.getContentResolver().unregisterContentObserver(downloadObserver);
			downloadObserver = null;
		}
	}

	/**
	 * 利用DownloadManager查询下载的文件
	 */
	public static synchronized void DownloadQuery() {

		// 利用downloadManager查询

		downloadManager = (DownloadManager) mContext.getSystemService(
				Context.DOWNLOAD_SERVICE);
		// 创建DownloadManager查询的过滤对象
		DownloadManager.Query query = new DownloadManager.Query();
		// 设置筛选条件
		// 筛选id
		query.setFilterById(downloadId);
		// 查询下载信息
		Cursor cursor = downloadManager.query(query);
		// 判断数据是否可以移动光标
		if (!cursor.moveToFirst()) {
			// 如果没数据直接关闭游标
			cursor.close();
			return;
		}

		// 获取下载文件状态
		int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		// 获取apk文件路径
		int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
		String fileUri = cursor.getString(fileUriIdx);
		String fullName = null;
		// Above API 23 the path is parsed from the local URI, which is null until the file exists;
		// older versions read the local filename column.
		if (Build.VERSION.SDK_INT > 23) {
			if (fileUri != null) {
				fullName = Uri.parse(fileUri).getPath();
			}
		} else {
			int fileNameIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
			fullName = cursor.getString(fileNameIdx);
		}
		m_downloadedSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		m_totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

		cursor.close();
		// Only a successful status acts; pending, running or failed downloads just refresh the
		// sizes. Because DownloadQuery is synchronized and checks m_installed, the observer and
		// the receiver both reporting success still open the installer once.
		switch (status) {
			case DownloadManager.STATUS_SUCCESSFUL:
				// 进度通知和下载完成广播都会查到成功，只打开一次安装界面
				if (!m_installed) {
					m_installed = true;
					System.out.println("下载成功, 打开文件, 文件路径: " + fullName);
					install(fullName);
				}
				break;
			default:
				break;
		}
	}

	public static void install(String url) {
		System.out.println("开始安装, 文件路径: " + url);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 以新任务启动
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// 设置打开文件的路径和文件类型
		intent.setDataAndType(Uri.fromFile(new File(url)), "application/vnd.android.package-archive");

		mContext.startActivity(intent);
	}

	// 删除已存在的文件
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	private static boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);

			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {

			return false;
		}

		return true;
	}

	/**
	 * Created with a null handler, so onChange runs on a binder thread. Every change under the
	 * downloads Uri, progress included, calls DownloadQuery again.
	 */
	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DownloadQuery();
		}
	}
}
