// Stand-in for the maker's utility library (com.mob.tools.utils): resource ids looked up by name.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

    public static int getBitmapRes(Context context, String name) {
        return getResId(context, "drawable", name);
    }

    public static int getStringRes(Context context, String name) {
        return getResId(context, "string", name);
    }

    private static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
