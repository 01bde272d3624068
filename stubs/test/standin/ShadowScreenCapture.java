// Stand-in for the system's screen capture behind MediaProjectionManager under Robolectric: the
// consent intent, and a MediaProjection when consent was given.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowScreenCapture {

    public static final String ACTION_CONSENT = "standin.intent.action.SCREEN_CAPTURE_CONSENT";

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent(ACTION_CONSENT);
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
    }
}
