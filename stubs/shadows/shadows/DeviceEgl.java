// Device stand-in for EGL14's window surfaces: a swap hands the frame to the surface's consumer.
package shadows;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class DeviceEgl extends ShadowEGL14 {
    @Implementation
    protected static EGLSurface eglCreateWindowSurface(
            EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        DeviceMedia.windows.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        DeviceMedia.swapped(surface);
        // Success is reported for any display and surface, where EGL returns false for an invalid
        // one.
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        DeviceMedia.windows.remove(surface);
        DeviceMedia.times.remove(surface);
        return true;
    }

    @Resetter
    public static void reset() {
        DeviceMedia.windows.clear();
        DeviceMedia.times.clear();
        DeviceMedia.inputs.clear();
    }
}
