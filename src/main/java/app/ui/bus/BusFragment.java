package app.ui.bus;

import android.support.v4.app.f_2;

import app.core.events.EventDispatcher;

import com.ixrivo.septainstant.helper.SeptaApplication;

/**
 * Registers with the shared event dispatcher in c0 and unregisters in d0, so the two overrides
 * must stay paired.
 */
public class BusFragment extends f_2 {
    private EventDispatcher eventBus;

    public BusFragment() {
        eventBus = SeptaApplication.sharedCache;
    }

    @Override
    public void c0() {
        super.c0();
        eventBus.register(this);
    }

    @Override
    public void d0() {
        super.d0();
        eventBus.unregister(this);
    }
}
