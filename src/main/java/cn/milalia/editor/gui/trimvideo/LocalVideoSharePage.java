/*
 * Shows one local video's share page on an SrecLocalVideoControllerLand: the screenshot fills the
 * background and thumbnail, or the background is black without one. The title field shows the
 * video's title and becomes editable only when tapped; the title bar and OK button close the page,
 * and the share button sends the video with the typed title through the system chooser.
 */
package cn.milalia.editor.gui.trimvideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.milalia.core.biz.VideoInfoBase;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.io.File;

/**
 * 本地视频分享页面，基于SrecLocalVideoControllerLand。分享交给系统的分享选择器。
 */
public class LocalVideoSharePage extends FakeActivity {

    private final VideoInfoBase video;
    private final Bitmap screenshot;

    public LocalVideoSharePage(VideoInfoBase video, Bitmap screenshot) {
        this.video = video;
        this.screenshot = screenshot;
    }

    @Override
    public void onCreate() {
        final SrecLocalVideoControllerLand controller = new SrecLocalVideoControllerLand(activity);
        if (screenshot != null) {
            controller.setBackground(new BitmapDrawable(activity.getResources(), screenshot));
            controller.thumbnailImage.setImageBitmap(screenshot);
        } else {
            controller.setBackgroundColor(Color.BLACK);
        }

        // A null title, as when prepareShare has not run, shows as an empty field.
        controller.titleInput.setText(video.getTitle());
        // 点击标题后才允许输入，完成时控制器把输入类型改回TYPE_NULL
        controller.titleInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to plain text input, focuses the field and asks for the soft keyboard,
                // so typing starts with one tap.
                controller.titleInput.setInputType(InputType.TYPE_CLASS_TEXT);
                controller.titleInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(controller.titleInput, 0);
            }
        });

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        controller.titleBar.setOnClickListener(close);
        controller.okButton.setOnClickListener(close);
        controller.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is read when share is pressed, so edits made before then are sent.
                share(controller.titleInput.getText().toString());
            }
        });
        activity.setContentView(controller);
    }

    private void share(String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/mp4");
        // The stream is a file URI to the video's path, with MIME type video/mp4 and the title as
        // extra text.
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(video.getPath())));
        send.putExtra(Intent.EXTRA_TEXT, title);
        String chooserTitle = activity.getString(ResHelper.getStringRes(activity, "srec_share"));
        activity.startActivity(Intent.createChooser(send, chooserTitle));
    }
}
