// Device stand-in for EGLExt's presentation time, which the encoder takes with the next swapped frame.
package shadows;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class DeviceEglExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        DeviceMedia.times.put(surface, timeNs);
        return true;
    }
}
