/*
 * Delivers posted event objects to every subscriber registered for the event's exact class.
 * register and unregister change a subscriber-to-classes map under the write lock. Dispatch
 * gathers matches under the read lock, then calls onBusEvent on a copied list after the lock is
 * released. post dispatches on the main thread, inline when already there and through the
 * main-looper Handler otherwise. That Handler also runs delayed runnables, and clear drops all of
 * its pending work.
 */
package jaldalix.optional.screenrecord;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EventBus {

    private static final String TAG = "EventBus";
    private final Handler mainHandler;
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Subscribers are weak keys, so one with no other reference can vanish from the map without
     * unregister. Each value is the set of event classes that subscriber takes.
     */
    private final WeakHashMap<Subscriber, Set<Class<?>>> subscriptions = new WeakHashMap<>();
    /**
     * WeakHashMap is not synchronized, so every access to subscriptions goes through this lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * One list per thread, reused for every lookup. Dispatch gets a copy, since a subscriber may
     * post again on the same thread while it runs.
     */
    private final ThreadLocal<List<Subscriber>> dispatchQueue = new ThreadLocal<>();

    public EventBus() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * InstanceHolder is initialised on the first getInstance call, and class initialisation
     * creates INSTANCE once. Instances made with the public constructor keep their own
     * subscriptions.
     */
    public static EventBus getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static class InstanceHolder {
        static final EventBus INSTANCE = new EventBus();

        InstanceHolder() {
        }
    }

    @SuppressWarnings("unchecked")
    public void register(Subscriber subscriber, Class<?> eventClass) {
        if (PatchProxy.proxy(new Object[]{subscriber, eventClass}, this, changeQuickRedirect, false,
                "8e69811daad172b567fadf2a9f796271") != null) {
            return;
        }
        subscriber = (Subscriber) ZeusTransformUtils.wrapperContextForParams(subscriber, Subscriber.class, "jaldalix.plugin.screenrecord");
        if (subscriber == null || eventClass == null) {
            return;
        }
        try {
            lock.writeLock().lock();
            // Registering the same subscriber again adds to its existing set, and a class already
            // in the set is ignored.
            Set<Class<?>> classSet = (Set<Class<?>>) ZeusTransformUtils.preCheckCast(subscriptions.get(subscriber), Set.class, "jaldalix.plugin.screenrecord");
            if (classSet == null) {
                classSet = new CopyOnWriteArraySet<>();
                subscriptions.put(subscriber, classSet);
            }
            classSet.add(eventClass);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void unregister(Subscriber subscriber) {
        if (PatchProxy.proxy(new Object[]{subscriber}, this, changeQuickRedirect, false,
                "d678802a986f0b67051a69f0e967bf22") != null) {
            return;
        }
        subscriber = (Subscriber) ZeusTransformUtils.wrapperContextForParams(subscriber, Subscriber.class, "jaldalix.plugin.screenrecord");
        if (subscriber == null) {
            return;
        }
        try {
            lock.writeLock().lock();
            Set<Class<?>> removed = subscriptions.remove(subscriber);
            if (removed != null) {
                Logger.d(TAG, "unSubscribe: remove " + subscriber.getClass().getSimpleName());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void postEvent(final Object event, boolean mainThread) {
        if (PatchProxy.proxy(new Object[]{event, Byte.valueOf(mainThread ? (byte) 1 : (byte) 0)}, this,
                changeQuickRedirect, false, "0716aca5cb60996dc019e798f57f90d9") != null) {
            return;
        }
        Logger.d(TAG, "postEvent: event:" + event);
        if (mainThread) {
            // On the main thread, subscribers run before postEvent returns. From any other thread,
            // they run later on the main looper, after this call has returned.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                dispatchEvent(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(event);
                    }
                });
            }
        } else {
            // With mainThread false, subscribers run on the caller's thread.
            dispatchEvent(event);
        }
    }


    private void dispatchEvent(Object event) {
        if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false,
                "4ba2c066fa8af6b713e218b675d8530e") != null) {
            return;
        }
        List<Subscriber> subscribers = findSubscribers(event);
        if (!subscribers.isEmpty()) {
            // The loop runs over a copy, so a subscriber that registers or unregisters during its
            // callback does not change this round.
            for (int i = 0; i < subscribers.size(); i++) {
                Subscriber subscriber = (Subscriber) ZeusTransformUtils.preCheckCast(subscribers.get(i), Subscriber.class, "jaldalix.plugin.screenrecord");
                subscriber.onBusEvent(event);
            }
        } else {
            Logger.d(TAG, "not subscriber: " + event);
        }
    }

    public void post(Object event) {
        if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false,
                "50f616bfebf74d2f1b250fcb8beb5f06") != null) {
            return;
        }
        postEvent(event, true);
    }

    public void postDelayed(Runnable runnable, long delay) {
        if (PatchProxy.proxy(new Object[]{runnable, delay}, this, changeQuickRedirect, false,
                "63f77440bdf54a5c29a137327a2705be") != null) {
            return;
        }
        runnable = (Runnable) ZeusTransformUtils.wrapperContextForParams(runnable, Runnable.class, "jaldalix.plugin.screenrecord");
        // The delay is in milliseconds on the main-looper Handler, the same one clear empties.
        mainHandler.postDelayed(runnable, delay);
    }

    public void cancelRunnable(Runnable runnable) {
        if (PatchProxy.proxy(new Object[]{runnable}, this, changeQuickRedirect, false,
                "21d764a2fc168f21e73f85921eeb5e74") != null) {
            return;
        }
        runnable = (Runnable) ZeusTransformUtils.wrapperContextForParams(runnable, Runnable.class, "jaldalix.plugin.screenrecord");
        // removeCallbacks matches the runnable after the same wrapping that postDelayed applied.
        mainHandler.removeCallbacks(runnable);
    }

    @SuppressWarnings("unchecked")
    private List<Subscriber> findSubscribers(Object event) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false,
                "aa621b7ad9aa7ca3a49906603053f4e8");
        if (result != null) {
            return (List<Subscriber>) result.result;
        }
        List<Subscriber> subscribers = (List<Subscriber>) ZeusTransformUtils.preCheckCast(dispatchQueue.get(), List.class, "jaldalix.plugin.screenrecord");
        if (subscribers == null) {
            subscribers = new ArrayList<>();
            dispatchQueue.set(subscribers);
        }
        subscribers.clear();
        try {
            lock.readLock().lock();
            for (Map.Entry<Subscriber, Set<Class<?>>> entry : subscriptions.entrySet()) {
                Set<Class<?>> classSet = (Set<Class<?>>) ZeusTransformUtils.preCheckCast(entry.getValue(), Set.class, "jaldalix.plugin.screenrecord");
                // Matching uses the exact runtime class, so a subscriber registered for a
                // superclass or interface does not receive subclass events. A null event throws
                // NullPointerException here once any subscription exists.
                if (classSet.contains(event.getClass())) {
                    subscribers.add(entry.getKey());
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return new ArrayList<>(subscribers);
    }


    public void clear() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "cd1d791c5c1177306913389c1cb48dc5") != null) {
            return;
        }
        // A null token removes every callback and message on this Handler, including main-thread
        // dispatches still waiting. Subscriptions are kept.
        mainHandler.removeCallbacksAndMessages(null);
    }

    public interface Subscriber {
        void onBusEvent(Object event);
    }
}
