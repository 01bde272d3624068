/*
 * Asks for screen-capture permission through the system MediaProjection intent. If it is granted,
 * the screen is mirrored into an ImageReader through a virtual display, and the first image is
 * turned into a Bitmap. Whichever comes first ends the exchange: the image, the one-second
 * timeout, an exception or a refusal. Each of them goes to answer, which releases the display,
 * projection and reader and calls the callback once. answer calls the callback directly, so
 * setCallback must come before any result.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import cn.milalia.core.biz.ErrorReporter;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

/**
 * 请求录屏授权，得到答复后关闭并回调：授权时obj为通过虚拟显示读取的屏幕截图（读取不到时为null），拒绝时为null。
 */
public class PermissionDialog extends FakeActivity {
	/**
	 * Milliseconds to wait for a mirrored image before answering null.
	 */
	private static final long CAPTURE_TIMEOUT = 1000;

	private Handler.Callback callback;
	private MediaProjectionManager projectionManager;
	private MediaProjection projection;
	private VirtualDisplay display;
	private ImageReader reader;
	/**
	 * Set by the first answer so that a later image or timeout does nothing.
	 */
	private boolean answered;

	public void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate() {
		projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// Request code 1 is the only one that onActivityResult handles.
		activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 1) {
			return;
		}

		// The page finishes on both outcomes before capture starts; the capture objects live on in
		// the fields.
		finish();
		if (resultCode != Activity.RESULT_OK) {
			answer(null);
			return;
		}

		try {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			final int width = dm.widthPixels;
			final int height = dm.heightPixels;
			// A single image slot together with acquireLatestImage keeps only the newest frame.
			reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
			reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				public void onImageAvailable(ImageReader r) {
					answer(toBitmap(r.acquireLatestImage(), width, height));
				}
			}, new Handler(Looper.getMainLooper()));
			projection = projectionManager.getMediaProjection(resultCode, data);
			display = projection.createVirtualDisplay("MilaLiaCapture", width, height, dm.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
			// If no image has arrived after CAPTURE_TIMEOUT, this answers null; if an image came
			// first, the answered flag makes it a no-op.
			UIHandler.sendEmptyMessageDelayed(0, CAPTURE_TIMEOUT, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					answer(null);
					return false;
				}
			});
		} catch (Throwable t) {
			ErrorReporter.getInstance().w(t);
			answer(null);
		}
	}

	private static Bitmap toBitmap(Image image, int width, int height) {
		if (image == null) {
			return null;
		}
		try {
			Image.Plane plane = image.getPlanes()[0];
			ByteBuffer pixels = plane.getBuffer();
			// Rows can be padded, so the row stride divided by the pixel stride gives the padded
			// width in pixels. For example, a stride of 1344 at 4 bytes gives 336 for a width of
			// 320; the wide bitmap takes the buffer as is and is then cropped back to width.
			int rowWidth = plane.getRowStride() / plane.getPixelStride();
			Bitmap bmp = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(pixels);
			return rowWidth == width ? bmp : Bitmap.createBitmap(bmp, 0, 0, width, height);
		} finally {
			// The image is closed in finally, so the reader's only slot frees even when conversion
			// throws.
			image.close();
		}
	}

	/** 只回调一次，并释放截图用的虚拟显示 */
	private void answer(Bitmap bmp) {
		if (answered) {
			return;
		}
		answered = true;
		if (display != null) {
			display.release();
		}
		if (projection != null) {
			projection.stop();
		}
		if (reader != null) {
			reader.close();
		}

		Message msg = new Message();
		msg.obj = bmp;
		// obj is null for a refusal, an exception or a timeout, and a Bitmap only when an image
		// was read.
		callback.handleMessage(msg);
	}
}
