// Stand-in for the host SDK's toast helper (com.bytedance.ttgame.tob.common.host.framework.util.CustomToast):
// a short android.widget.Toast.
package com.bytedance.ttgame.tob.common.host.framework.util;

import android.content.Context;
import android.widget.Toast;

public final class CustomToast {
    private CustomToast() {
    }

    public static void showToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }
}
