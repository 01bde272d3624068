// Stand-in for the maker's utility library (com.mob.tools.utils): bitmap and size helpers.
package com.mob.tools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

    /** Scales the size src to fit inside dst, keeping its ratio. */
    public static int[] fixRect(int[] src, int[] dst) {
        float scale = Math.min((float) dst[0] / src[0], (float) dst[1] / src[1]);
        return new int[] {Math.round(src[0] * scale), Math.round(src[1] * scale)};
    }

    /** Decodes a drawable resource and scales it to the given height, keeping its ratio. */
    public static Bitmap scaleBitmapByHeight(Context context, int resId, int height) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        int width = Math.max(1, Math.round((float) src.getWidth() * height / src.getHeight()));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }
}
