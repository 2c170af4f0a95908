// Stand-in for the host SDK's runtime-permission helper
// (com.bytedance.ttgame.tob.common.host.framework.permission.PermissionController). It asks the
// activity for the permissions not yet granted and answers the listener with the grant state the
// system then reports for each (it has no dialog flow of its own; under Robolectric that is the
// state the shadow application grants).
package com.bytedance.ttgame.tob.common.host.framework.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionController {
    static final int REQUEST_CODE = 0x5250;

    private PermissionController() {
    }

    public static void checkPermission(Activity activity, String[] permissions, IPermissionReqListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
        int[] grantResults = new int[permissions.length];
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = activity.checkSelfPermission(permissions[i]);
            allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (listener != null) {
            listener.onPermissionRequest(allGranted, permissions, grantResults);
        }
    }
}
