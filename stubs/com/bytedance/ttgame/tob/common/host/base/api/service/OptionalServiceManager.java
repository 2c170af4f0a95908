// Stand-in for the host SDK's lookup of optional modules
// (com.bytedance.ttgame.tob.common.host.base.api.service.OptionalServiceManager): a module is present
// when ServiceManager's registry names an implementation for its interface.
package com.bytedance.ttgame.tob.common.host.base.api.service;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

public final class OptionalServiceManager {
    private OptionalServiceManager() {
    }

    /** Names the interface of an optional module. */
    public interface ServiceTarget<T> {
        Class<T> get();
    }

    public interface ServiceCallback<T> {
        void onService(T service);
    }

    public static boolean hasService(ServiceTarget<?> target) {
        return target != null && ServiceManager.getService(target.get()) != null;
    }

    /** Calls back with the module's service, only when it is present. */
    public static <T> void getService(ServiceTarget<T> target, ServiceCallback<T> callback) {
        T service = target == null ? null : ServiceManager.getService(target.get());
        if (service != null) {
            callback.onService(service);
        }
    }
}
