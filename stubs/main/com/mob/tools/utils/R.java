// Stand-in for the maker's utility library (com.mob.tools.utils): cache folders, strings by name,
// the screen's size.
package com.mob.tools.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

public class R {

    /** The folder of that name in the app's cache, made if missing. */
    public static String getCachePath(Context context, String folder) {
        File dir = new File(context.getCacheDir(), folder);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static int getStringRes(Context context, String name) {
        return ResHelper.getStringRes(context, name);
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] {dm.widthPixels, dm.heightPixels};
    }
}
