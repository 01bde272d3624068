/*
 * Draws a grey track and two blue knobs whose radius is half the view's height; the track runs
 * between the knob centres, so at height 30 it goes from x 15 to width minus 15 with a stroke of
 * 5.
 */
package cn.milalia.editor.gui.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 双头裁剪条：一条轨道，两端各有一个滑块
 */
public class SrecTwoHeadedSeekBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SrecTwoHeadedSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        paint.setColor(0xff9b9b9b);
        paint.setStrokeWidth(radius / 3);
        canvas.drawLine(radius, radius, getWidth() - radius, radius, paint);
        paint.setColor(0xff4c78af);
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.drawCircle(getWidth() - radius, radius, radius, paint);
    }
}
