// Stand-in for the plug-in framework's host-part helper (com.volcengine.zeus.transform.HostPartUtils):
// reaches the host activity a plug-in fragment is attached to.
package com.volcengine.zeus.transform;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class HostPartUtils {
    private HostPartUtils() {
    }

    /** The activity the fragment is attached to, or null when it is not attached. */
    public static Activity getFragmentActivity(Fragment fragment, String pluginPkg) {
        return fragment.getActivity();
    }
}
