// Device stand-in for MediaCodec's surfaces: the encoder's input surface and frames released to a decoder's output surface.
package shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;
import java.lang.ref.WeakReference;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Robolectric's codec moves byte buffers only; this adds what a device does with surfaces. */
@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;
    private Surface output;

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        output = surface;
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        DeviceMedia.inputs.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        DeviceMedia.feed(codec, new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A rendered buffer reaches the output surface's SurfaceTexture, which signals the new frame. */
    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        SurfaceTexture texture = output == null ? null : ((ShadowSurface) Shadow.extract(output)).getSurfaceTexture();
        if (render && texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }
}
