/*
 * Two plain JUnit tests that record side effects in a list or a counter and then assert on them.
 * One publishes events to zzh before and after calls to a() and checks which subscriber lambdas
 * ran and through which executor. The other counts how often the factory lambda given to zzj runs
 * across repeated get() calls.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.firebase.events.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/** The event bus (zzh) and the lazy provider (zzj). */
public class ComponentPiecesTest {

    @Test
    public void busQueuesUntilDrainedThenDeliversToExactTypeOnTheirExecutors() {
        // Every subscriber and the tagged executor append here, so one list records both
        // deliveries and executor hand-offs.
        List<String> log = new ArrayList<>();
        Executor direct = Runnable::run;
        // Logs before running the command, so each delivery routed through this executor adds an
        // extra "on tagged" entry.
        Executor tagged = command -> { log.add("on tagged"); command.run(); };
        zzh bus = new zzh(direct);
        bus.subscribe(String.class, event -> log.add("default " + event.getPayload()));
        bus.subscribe(String.class, tagged, event -> log.add("tagged " + event.getPayload()));
        // Subscribed to Object.class while events go out as String.class. The expected log has no
        // "object" entry.
        bus.subscribe(Object.class, event -> log.add("object " + event.getPayload()));

        bus.publish(new Event<>(String.class, "first"));
        // Nothing is logged yet, so the first event must not be delivered before a() is called.
        assertEquals(0, log.size());
        bus.a();
        bus.publish(new Event<>(String.class, "second"));
        bus.a();
        // Sorting in natural order removes any dependence on which subscriber ran first. "default"
        // sorts before "on tagged", which sorts before "tagged".
        log.sort(null);
        assertEquals(List.of("default first", "default second", "on tagged", "on tagged", "tagged first", "tagged second"), log);
    }

    @Test
    public void providerRunsItsFactoryOnceAndKeepsEvenNull() {
        int[] calls = {0};
        ComponentContainer container = new ComponentContainer() {};
        // calls[0] is shared with the second provider below. The count is 1 here and 2 after it,
        // so each factory ran once however often get() was called.
        zzj<Object> provider = new zzj<>(c -> { calls[0]++; return new Object(); }, container);
        assertSame(provider.get(), provider.get());
        assertEquals(1, calls[0]);

        zzj<Object> empty = new zzj<>(c -> { calls[0]++; assertSame(container, c); return null; }, container);
        assertNull(empty.get());
        assertNull(empty.get());
        assertEquals(2, calls[0]);
    }
}
