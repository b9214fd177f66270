// Stand-in for firebase-components' EventHandler: receives published events.
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
