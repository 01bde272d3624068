// Stand-in for the signature/licence review service, which can't be had here. It always refuses,
// and tells the user so.
package com.review.signature;

import android.app.Activity;
import android.widget.Toast;

public class Review {

    public static boolean MD5Review(Activity activity, String packageName, String keystoreName) {
        Toast.makeText(activity, "签名校验未通过", Toast.LENGTH_LONG).show();
        return false;
    }
}
