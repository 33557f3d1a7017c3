// Stand-in for Forge 1.20.1 (host): a plain, reflection-based IEventBus implementation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** untyped: added through addListener(Consumer), whose event type is only found out at post time. */
    private record Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type,
                            boolean untyped, Consumer<Event> call, long seq, Set<Class<?>> rejected) {
    }

    private static final Comparator<Listener> ORDER =
            Comparator.comparingInt((Listener l) -> l.priority().ordinal()).thenComparingLong(Listener::seq);

    private final List<Listener> listeners = new ArrayList<>();
    private volatile Listener[] sorted = new Listener[0];
    private long nextSeq;

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        Object receiver = isClass ? null : target;
        List<Method> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (!seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) continue; // overridden
                if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but requires "
                            + params.length + " arguments. Event handler methods must require a single argument which is a subclass of Event.");
                }
                m.setAccessible(true);
                found.add(m);
            }
        }
        synchronized (listeners) {
            if (listeners.stream().anyMatch(l -> l.owner() == target)) return;
            for (Method m : found) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                listeners.add(new Listener(target, sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], false,
                        e -> invoke(m, receiver, e), nextSeq++, null));
            }
            resort();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        synchronized (listeners) {
            listeners.add(new Listener(consumer, EventPriority.NORMAL, false, Event.class, true, (Consumer<Event>) consumer,
                    nextSeq++, ConcurrentHashMap.newKeySet()));
            resort();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        synchronized (listeners) {
            listeners.add(new Listener(consumer, priority, receiveCanceled, eventType, false, e -> consumer.accept((T) e), nextSeq++, null));
            resort();
        }
    }

    @Override
    public void unregister(Object object) {
        synchronized (listeners) {
            listeners.removeIf(l -> l.owner() == object);
            resort();
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : sorted) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (!l.type().isInstance(event)) continue;
            if (!l.untyped()) {
                l.call().accept(event);
            } else if (!l.rejected().contains(event.getClass())) {
                dispatchUntyped(l, event);
            }
        }
        return event.isCanceled();
    }

    /** Host-side: drops every listener, so a new server start in the same JVM begins clean. */
    public void clear() {
        synchronized (listeners) {
            listeners.clear();
            resort();
        }
    }

    private void resort() {
        Listener[] next = listeners.toArray(new Listener[0]);
        Arrays.sort(next, ORDER);
        sorted = next;
    }

    // A lambda or method reference casts its argument to its declared event type before the handler runs.
    // When that cast fails the event is not for this listener; remember its class and move on. A
    // ClassCastException raised by the handler's own code has other frames on top and propagates.
    private static void dispatchUntyped(Listener l, Event event) {
        try {
            acceptUntyped(l.call(), event);
        } catch (ClassCastException e) {
            if (!thrownByConsumerCast(e, l.call())) throw e;
            l.rejected().add(event.getClass());
        }
    }

    private static void acceptUntyped(Consumer<Event> consumer, Event event) {
        consumer.accept(event);
    }

    private static boolean thrownByConsumerCast(ClassCastException e, Object consumer) {
        StackTraceElement[] st = e.getStackTrace();
        // Lambda classes are hidden classes whose frames are left out of stack traces: the cast then
        // shows up as thrown directly from acceptUntyped.
        if (st.length > 0 && isAcceptUntyped(st[0])) return true;
        return st.length > 1 && st[0].getClassName().equals(consumer.getClass().getName()) && isAcceptUntyped(st[1]);
    }

    private static boolean isAcceptUntyped(StackTraceElement frame) {
        return frame.getClassName().equals(EventBus.class.getName()) && frame.getMethodName().equals("acceptUntyped");
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            throw EventBus.<RuntimeException>sneakyThrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call event listener " + m, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }
}
