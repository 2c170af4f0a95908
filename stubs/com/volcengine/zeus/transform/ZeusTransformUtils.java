// Stand-in for the plug-in framework's call shims (com.volcengine.zeus.transform.ZeusTransformUtils).
// The framework rewrites the plug-in's calls that cross into the host through these methods so it can
// swap in its own class loader, resources and contexts. Here the plug-in runs in the host's own
// process and class loader, so every value is handed straight on and every call goes to the object.
package com.volcengine.zeus.transform;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ZeusTransformUtils {
    private ZeusTransformUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T wrapperContextForParams(Object value, Class<? super T> type, String pluginPkg) {
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T preCheckCast(Object value, Class<? super T> type, String pluginPkg) {
        return (T) value;
    }

    public static boolean instanceOf(Object value, Class<?> type) {
        return type.isInstance(value);
    }

    public static Object wrapperContext(Object contextOrActivity, String pluginPkg) {
        return contextOrActivity;
    }

    public static Activity wrapperContext2Activity(Activity activity, String pluginPkg) {
        return activity;
    }

    /** The resources of a Context or of a View's context. */
    public static Resources getResources(Object contextOrView, String pluginPkg) {
        if (contextOrView instanceof View) {
            return ((View) contextOrView).getResources();
        }
        return ((Context) contextOrView).getResources();
    }

    /** The plug-in's resources are the app's own here, so an id maps to itself. */
    public static int mapRes(int resId, String resType, String resName) {
        return resId;
    }

    public static View inflate(LayoutInflater inflater, int layoutRes, ViewGroup root, String pluginPkg) {
        return inflater.inflate(layoutRes, root);
    }

    public static View inflate(LayoutInflater inflater, int layoutRes, ViewGroup root, boolean attachToRoot,
                               String pluginPkg) {
        return inflater.inflate(layoutRes, root, attachToRoot);
    }

    public static void startActivity(Context context, Intent intent, String pluginPkg) {
        context.startActivity(intent);
    }

    public static ComponentName startService(Context context, Intent intent, String pluginPkg) {
        return context.startService(intent);
    }

    public static boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags,
                                      String pluginPkg) {
        return context.bindService(intent, conn, flags);
    }

    public static void unbindService(Context context, ServiceConnection conn, String pluginPkg) {
        context.unbindService(conn);
    }
}
