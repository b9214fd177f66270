/*
 * Tests for the home screen's favourites spinner. The first saves one bus and one rail favourite
 * through FavouritesDao, pauses and resumes MainActivity so the spinner shows them, then selects
 * each entry and reads the Intent the activity starts. The second drives FavouritesSpinnerAdapter
 * directly, passing one recycled row through the header and each kind of favourite. A system
 * property switches on real spinner selection and is cleared after each test.
 */
package com.ixrivo.septainstant.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.favourites.storage.FavouritesDao;
import app.favourites.ui.FavouritesSpinnerAdapter;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.busschedules.activity.StopTimesActivity;
import com.ixrivo.septainstant.main.activities.MainActivity;
import com.ixrivo.septainstant.main.model.BusFavourite;
import com.ixrivo.septainstant.main.model.Favourite;
import com.ixrivo.septainstant.main.model.RailFavourite;
import com.ixrivo.septainstant.quavevio.activity.RailTimesActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Saved bus and rail favourites in the home screen's spinner, and what choosing one opens. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesSpinnerTest {

    @Before
    public void setUp() throws Exception {
        // Run before each test; the first test relies on it to start with no saved favourites,
        // since the spinner must be hidden.
        TestSupport.setUp();
        // Robolectric's spinner otherwise calls the listener on setSelection as well as on layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // Cleared so the setting does not carry over to tests that run later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Saved with the fields StopTimesActivity gives a starred stop. */
    private static BusFavourite busFavourite() {
        BusFavourite fav = new BusFavourite();
        fav.setDirectionID(1);
        fav.setFavouriteTitle("Walnut St & 12th St");
        fav.setFavouriteSubtitle("Walnut St & 5th St");
        fav.setDepartureStopID(2005);
        return fav;
    }

    /** Saved with the fields RailTimesActivity gives a starred pair of stations (to may be unset). */
    private static RailFavourite railFavourite(int from, Integer to) {
        RailFavourite fav = new RailFavourite();
        fav.setFavouriteTitle("30th Street Station");
        fav.setDepartureStopID(from);
        // Without a destination both the subtitle and the arrival stay unset, and the adapter then
        // shows "All destinations".
        if (to != null) {
            fav.setFavouriteSubtitle("Glenside");
            fav.setArrivalStopID(to);
        }
        return fav;
    }

    /**
     * Selects the first entry of the given type and idles the looper so the selection listener
     * runs. It then takes the next recorded start from the shadow and throws AssertionError if no
     * entry has that type.
     */
    private static Intent choose(MainActivity activity, Spinner spinner, int type) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Favourite) adapter.getItem(i)).getType() == type) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no favourite of type " + type);
    }

    @Test
    public void savedFavouritesShowInTheSpinnerAndOpenTheirScreens() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Spinner spinner = activity.findViewById(R.id.main_toolbar_favourites_spinner);
        // With no favourites saved the spinner is hidden.
        assertEquals(View.GONE, spinner.getVisibility());

        FavouritesDao.getInstance().saveBusFavourite(activity, busFavourite());
        // The DAO is called with the application context here and the activity above; both save
        // rows that the spinner then reads.
        FavouritesDao.getInstance().saveRailFavourite(activity.getApplicationContext(), railFavourite(90004, 90520));
        // The new rows are checked only after this pause and resume cycle, with the looper idled.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Three entries: the header plus the two saved favourites.
        assertEquals(3, spinner.getAdapter().getCount());
        assertTrue(((Favourite) spinner.getAdapter().getItem(0)).isHeader());
        // The header is selected when the spinner is laid out and opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent bus = choose(activity, spinner, Favourite.TYPE_BUS);
        assertEquals(StopTimesActivity.class.getName(), bus.getComponent().getClassName());
        // A bus favourite opens stop times with its stop id and direction.
        assertEquals(2005, bus.getIntExtra("stop_id", -1));
        assertEquals(1, bus.getIntExtra("direction_id", -1));

        Intent rail = choose(activity, spinner, Favourite.TYPE_RAIL);
        assertEquals(RailTimesActivity.class.getName(), rail.getComponent().getClassName());
        // A rail favourite opens rail times with both station ids.
        assertEquals(90004, rail.getIntExtra("departure_stop_id", -1));
        assertEquals(90520, rail.getIntExtra("arrival_stop_id", -1));
    }

    @Test
    public void adapterShowsTheHeaderAndEachKindOfSubtitleOnRecycledRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<Favourite> favourites = new ArrayList<>();
        favourites.add(busFavourite());
        favourites.add(railFavourite(90004, 90520));
        favourites.add(railFavourite(90004, null));
        // Three favourites in, four entries out, because the adapter puts a header at position 0.
        FavouritesSpinnerAdapter adapter = new FavouritesSpinnerAdapter(activity, R.layout.favourites_spinner_main, favourites);
        assertEquals(4, adapter.getCount());
        Spinner parent = activity.findViewById(R.id.main_toolbar_favourites_spinner);

        // One row passed along from header to each favourite and back, as the drop-down recycles it.
        View row = adapter.getDropDownView(0, null, parent);
        String[][] expected = {
                {"Favourites", null},
                {"Walnut St & 12th St", "Direction: Walnut St & 5th St"},
                {"30th Street Station", "Towards Glenside"},
                {"30th Street Station", "All destinations"},
                {"Favourites", null}};
        for (int i = 0; i < expected.length; i++) {
            // i % 4 sends the fifth pass back to position 0, which checks that a recycled
            // favourite row is set back to header form.
            row = adapter.getDropDownView(i % 4, row, parent);
            TextView text = row.findViewById(R.id.favourites_item_text);
            TextView subtext = row.findViewById(R.id.favourites_item_subtext);
            assertEquals(expected[i][0], text.getText().toString());
            boolean header = expected[i][1] == null;
            // Only the header shows the image, and only favourites show the subtext.
            assertEquals(header ? View.VISIBLE : View.GONE, row.findViewById(R.id.favourite_item_image).getVisibility());
            assertEquals(header ? View.GONE : View.VISIBLE, subtext.getVisibility());
            if (!header) assertEquals(expected[i][1], subtext.getText().toString());
        }

        // The closed spinner shows only the header's text; a chosen favourite keeps its title hidden.
        TextView closed = (TextView) adapter.getView(0, null, parent);
        // Text and visibility are joined into one string; View.VISIBLE is 0, so this expects
        // "Favourites0".
        assertEquals("Favourites" + View.VISIBLE, closed.getText().toString() + closed.getVisibility());
        closed = (TextView) adapter.getView(1, closed, parent);
        // The reused view now holds the favourite's title but is INVISIBLE (4), so the closed
        // spinner does not show a chosen favourite.
        assertEquals("Walnut St & 12th St" + View.INVISIBLE, closed.getText().toString() + closed.getVisibility());
    }
}
