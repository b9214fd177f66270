// Stand-in for firebase-components' Subscriber: registers handlers for an event type.
package com.google.firebase.events;

public interface Subscriber {
    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
