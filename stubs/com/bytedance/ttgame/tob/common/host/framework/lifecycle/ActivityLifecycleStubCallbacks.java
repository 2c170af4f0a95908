// Stand-in for the host SDK's lifecycle adapter
// (com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleStubCallbacks): every
// Application.ActivityLifecycleCallbacks method with an empty body, to override the ones needed.
package com.bytedance.ttgame.tob.common.host.framework.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleStubCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
