// Stand-in for firebase-components' Publisher: the type of an event bus that publishes; zzh's a(Event) publishes.
package com.google.firebase.events;

public interface Publisher {
}
