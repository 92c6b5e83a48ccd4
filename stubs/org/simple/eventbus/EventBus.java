// Stand-in for AndroidEventBus (org.simple.eventbus.EventBus): register/unregister objects and
// post(event, tag) to their @Subscriber methods whose tag matches and whose single parameter
// type accepts the event, on the thread the subscriber's ThreadMode names.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds all subscriptions in one shared copy-on-write list, so unregister can remove entries while
 * iterating and each post walks a snapshot. Registering an object already present adds nothing,
 * and a null event reaches no one. Modes other than POST and ASYNC run on the main looper, and a
 * subscriber's RuntimeException or Error is rethrown unwrapped.
 */
public class EventBus {

    private static final EventBus DEFAULT = new EventBus();

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /** Adds every @Subscriber method of the object's class and its superclasses. */
    public void register(Object subscriber) {
        if (subscriber == null || isRegistered(subscriber)) {
            return;
        }
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscriber s = m.getAnnotation(Subscriber.class);
                if (s == null || m.getParameterTypes().length != 1) {
                    continue;
                }
                m.setAccessible(true);
                subscriptions.add(new Subscription(subscriber, m, s.tag(), s.mode()));
            }
        }
    }

    public void unregister(Object subscriber) {
        for (Subscription s : subscriptions) {
            if (s.target == subscriber) {
                subscriptions.remove(s);
            }
        }
    }

    /** Delivers the event to the subscribers registered under tag whose parameter accepts it. */
    public void post(Object event, String tag) {
        if (event == null) {
            return;
        }
        for (final Subscription s : subscriptions) {
            if (!s.tag.equals(tag) || !s.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    // Skipped if the subscriber unregistered between post and delivery.
                    if (subscriptions.contains(s)) {
                        s.invoke(event);
                    }
                }
            };
            switch (s.mode) {
                case POST:
                    delivery.run();
                    break;
                case ASYNC:
                    new Thread(delivery, "EventBus-async").start();
                    break;
                default:
                    new Handler(Looper.getMainLooper()).post(delivery);
                    break;
            }
        }
    }

    private boolean isRegistered(Object subscriber) {
        for (Subscription s : subscriptions) {
            if (s.target == subscriber) {
                return true;
            }
        }
        return false;
    }

    private static final class Subscription {
        final Object target;
        final Method method;
        final String tag;
        final ThreadMode mode;

        Subscription(Object target, Method method, String tag, ThreadMode mode) {
            this.target = target;
            this.method = method;
            this.tag = tag;
            this.mode = mode;
        }

        void invoke(Object event) {
            try {
                method.invoke(target, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
    }
}
