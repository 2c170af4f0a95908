package jaldalix.optional.screenrecord;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's MediaProjectionManager hands out no projection for the consent the test gives. This
 * one answers a real MediaProjection over a system side that accepts every call and does nothing,
 * as a device does once the user agreed.
 */
@Implements(MediaProjectionManager.class)
public class ShadowConsentedProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return true;
                    }
                    if (type == int.class) {
                        return args != null && args.length == 1 && args[0] instanceof Integer ? args[0] : 0;
                    }
                    return null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), system);
    }
}
