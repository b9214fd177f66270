package app.ui.bus;

import android.support.v4.app.Fragment;

import com.squareup.otto.Bus;

import com.ixrivo.septainstant.helper.SeptaApplication;

/**
 * Registers with the shared event dispatcher in onStart and unregisters in onStop, so the two overrides
 * must stay paired.
 */
public class BusFragment extends Fragment {
    private Bus eventBus;

    public BusFragment() {
        eventBus = SeptaApplication.eventBus;
    }

    @Override
    public void onStart() {
        super.onStart();
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        eventBus.unregister(this);
    }
}
