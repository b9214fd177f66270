// Stand-in for firebase-components' Publisher: publishes events to their subscribers.
package com.google.firebase.events;

public interface Publisher {
    void publish(Event<?> event);
}
