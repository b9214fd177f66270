/*
 * Shared setup for the Robolectric tests. setUp starts TransitServer on port 8765 and clears, by
 * reflection, the static instance field of four app singletons. waitFor alternates running the
 * main looper with short sleeps until a condition holds or fifteen seconds pass. route builds a
 * Route fixture.
 */
package com.ixrivo.septainstant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.routes.model.Route;

import com.ixrivo.septainstant.standin.TransitServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What every test does: the stand-in servers on, the app's singletons fresh, and a wait for its background work. */
public final class TestSupport {

    private TestSupport() {}

    /** Starts the stand-in servers (once) and drops the singletons that keep a context from an earlier test. */
    public static void setUp() throws Exception {
        TransitServer.start(8765);
        for (String name : new String[] {"app.favourites.storage.FavouritesDao", "app.database.BusDatabase",
                "app.database.RailDatabase", "com.ixrivo.septainstant.main.service.SslClientProvider"}) {
            // Each named class must declare a static field called instance. A missing class or
            // field throws and fails the test during setup.
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper while background threads (AsyncTask, Rx io) work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after the condition, so a condition that is already true
        // returns after a single looper run without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** A route as the route list hands it on: id and short name alike. */
    public static Route route(String name, int type) {
        Route route = new Route();
        // Id and short name get the same value. For example, route("42", 3) gives id "42", short
        // name "42" and type 3.
        route.setRouteId(name);
        route.setShortName(name);
        route.setRouteType(type);
        return route;
    }
}
