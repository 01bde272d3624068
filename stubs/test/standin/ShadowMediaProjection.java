// Stand-in for a screen-capture session under Robolectric: its virtual display is a display that
// Robolectric's DisplayManager makes; nothing is mirrored into the surface.
package standin;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * createVirtualDisplay ignores name, dpi, flags, callback and handler and adds a Robolectric
 * display named from width and height, while stop does nothing, unlike the real stop, which ends
 * the projection.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        int id = ShadowDisplayManager.addDisplay("w" + width + "dp-h" + height + "dp");
        Display display = DisplayManagerGlobal.getInstance().getRealDisplay(id);
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, DisplayManagerGlobal.getInstance()),
                ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, surface));
    }

    @Implementation
    protected void stop() {
    }
}
