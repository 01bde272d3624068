/*
 * Unity-side helper. SendToUnity asks the media scanner to index a saved file so it appears in the
 * gallery, then shows a short toast. MD5Review passes the package and keystore names to Review.
 * Both calls that touch the UI are posted to the UI thread, and a single shared instance is
 * exposed through getInstance.
 */
package com.tellerel.albumplugin;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.review.signature.Review;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AlbumPlugin {
    private static final AlbumPlugin instance = new AlbumPlugin();

    public static AlbumPlugin getInstance(){
        return instance;
    }

    public void SendToUnity(String fileName){
        scanFile(fileName);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, "已保存到相册", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 一键鉴权
     */
    public void MD5Review(String package_name,String keystore_name){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Review.MD5Review(UnityPlayer.currentActivity, package_name, keystore_name);
            }
        });
    }

    public void scanFile(String fileName) {  //保存之后的路径
        // Broadcasts a file Uri for the scanner, so fileName is expected to be a full path.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fileName);
        Uri contentUri = Uri.fromFile(f); //共享目录文件的uri
        intent.setData(contentUri);
        UnityPlayer.currentActivity.sendBroadcast(intent);
    }
}
