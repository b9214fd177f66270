package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A multi-producer multi-consumer event bus, which supports listeners on alternate event loops.
 */
class zzh implements Publisher, Subscriber {
    /**
     * Keyed by exact event type. Each handler maps to the executor it runs on, so subscribing the
     * same handler twice keeps only the latest executor.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap;
    /**
     * Holds events published before a() runs. It becomes null once a() drains it, and from then on
     * events are delivered immediately.
     */
    private Queue<Event<?>> pendingEvents;

    private final Executor defaultExecutor;

    zzh(Executor defaultExecutor) {
        this.handlerMap = new HashMap<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>>();
        this.pendingEvents = new ArrayDeque<>();
        this.defaultExecutor = defaultExecutor;
    }

    /**
     * Returns the live entry set of a ConcurrentHashMap, so callers can iterate it outside the
     * lock while subscribe adds entries. Only handlers registered for exactly event.getType() are
     * returned, not handlers for supertypes.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> subscribers = this.handlerMap.get(event.getType());

        if (subscribers == null) {
            return Collections.emptySet();
        }

        return subscribers.entrySet();
    }

    /**
     * Delivers the events queued so far and stops queueing new ones.
     */
    final void a() {
        final Queue<Event<?>> events;

        // The queue is detached under the lock but delivered outside it. Events published during
        // the drain go straight out and may arrive before older queued ones.
        synchronized (this) {
            if (this.pendingEvents != null) {
                events = this.pendingEvents;
                this.pendingEvents = null;
            }
            else {
                events = null;
            }
        }
        // Only the first call finds a queue. Later calls do nothing.
        if (events != null) {
            for (Event<?> evt : events) {
                // pendingEvents is already null at this point, so each queued event takes the direct
                // delivery path.
                this.publish(evt);
            }
        }
    }

    public void publish(final Event<?> event) {
        Preconditions.checkNotNull(event);

        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        for (final Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            // Each handler runs on its own executor, so delivery order across handlers is not
            // fixed.
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    /**
     * Registers an EventHandler for a specific event type.
     *
     * @param type The type of event to subscribe to.
     * @param handler The handler that will be notified of events with the type.
     */
    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        this.subscribe(type, this.defaultExecutor, handler);
    }

    /**
     * Registers an EventHandler for a specific event type that will be called on a specific Executor.
     *
     * @param type     Class specifying the type of events received by handler
     * @param executor Executor on which handler will be executed
     * @param handler  EventHandler receiving the published events
     * @param <T>      Type of the event the EventHandler is subscribing to
     */
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);

        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
        }

        // The cast drops the generic bound. Type safety rests on events of `type` only reaching
        // handlers registered for that type.
        this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
    }
}
