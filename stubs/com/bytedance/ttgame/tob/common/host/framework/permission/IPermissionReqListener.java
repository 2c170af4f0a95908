// Stand-in for the host SDK's permission answer callback
// (com.bytedance.ttgame.tob.common.host.framework.permission.IPermissionReqListener).
package com.bytedance.ttgame.tob.common.host.framework.permission;

public interface IPermissionReqListener {
    /** grantResults[i] (PackageManager.PERMISSION_GRANTED or _DENIED) answers permissions[i]. */
    void onPermissionRequest(boolean allGranted, String[] permissions, int[] grantResults);
}
