// Stand-in for the host SDK's service registry (com.bytedance.ttgame.tob.framework.service.common.ServiceManager).
// Implementations are found through java.util.ServiceLoader registry files
// (META-INF/services/<interface name>): the plug-in ships its own with its main code, the host
// stand-ins theirs under stubs/. Each interface gets one instance, made on first request and kept;
// an implementation class named for two interfaces is made once and shared.
package com.bytedance.ttgame.tob.framework.service.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public final class ServiceManager {
    private static final Map<Class<?>, Object> byInterface = new HashMap<>();
    private static final Map<Class<?>, Object> byImplementation = new HashMap<>();

    private ServiceManager() {
    }

    /**
     * The implementation registered for {@code type}, or null when no registry file names one.
     * The first provider listed wins.
     */
    public static synchronized <T> T getService(Class<T> type) {
        Object service = byInterface.get(type);
        if (service == null) {
            service = load(type);
            if (service != null) {
                byInterface.put(type, service);
            }
        }
        return type.cast(service);
    }

    private static <T> T load(Class<T> type) {
        ClassLoader loader = type.getClassLoader() != null ? type.getClassLoader() : ServiceManager.class.getClassLoader();
        Iterator<ServiceLoader.Provider<T>> providers = ServiceLoader.load(type, loader).stream().iterator();
        if (!providers.hasNext()) {
            return null;
        }
        ServiceLoader.Provider<T> provider = providers.next();
        Object shared = byImplementation.get(provider.type());
        if (shared != null) {
            return type.cast(shared);
        }
        T created = provider.get();
        byImplementation.put(provider.type(), created);
        return created;
    }
}
