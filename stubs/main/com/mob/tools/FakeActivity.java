// Stand-in for the maker's utility library (com.mob.tools): a page that runs inside ShellActivity.
// show() starts the shell, which hands the page its activity and forwards its events.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class FakeActivity {

    static final String EXTRA_PAGE = "com.mob.tools.page";
    private static final HashMap<String, FakeActivity> PAGES = new HashMap<String, FakeActivity>();
    private static int nextPage;

    protected Activity activity;

    public Context getContext() {
        return activity;
    }

    public void show(Context context, Intent intent) {
        Intent shell = intent == null ? new Intent() : new Intent(intent);
        shell.setClass(context, ShellActivity.class);
        String key;
        synchronized (PAGES) {
            key = String.valueOf(++nextPage);
            PAGES.put(key, this);
        }
        shell.putExtra(EXTRA_PAGE, key);
        if (!(context instanceof Activity)) {
            shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(shell);
    }

    static FakeActivity take(String key) {
        synchronized (PAGES) {
            return PAGES.remove(key);
        }
    }

    public void onCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void finish() {
        if (activity != null) {
            activity.finish();
        }
    }
}
