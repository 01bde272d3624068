/*
 * Receives download manager broadcasts: notification clicks are only logged. On completion it logs
 * the id from the intent and calls DownloadQuery, which checks the stored download id, not the one
 * received here.
 */
package com.tellerel.downloadandinstallapk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			// 点击通知栏
			System.out.println("用户点击了通知");
		} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			System.out.println("下载完成");
			// 下载完成
			// 获取下载ID
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			System.out.println("id: " + downloadId);
			Downloadandinstallapk.DownloadQuery();
		}
	}
}
