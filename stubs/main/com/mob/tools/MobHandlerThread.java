// Stand-in for the maker's utility library (com.mob.tools): a HandlerThread made with no arguments.
package com.mob.tools;

import android.os.HandlerThread;

public class MobHandlerThread extends HandlerThread {

    public MobHandlerThread() {
        super("MobHandlerThread");
    }
}
