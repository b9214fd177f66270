/*
 * Connects StopTimesActivity's toolbar field and map-area click handler to the inflated layout.
 */
package com.ixrivo.septainstant.busschedules.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixrivo.septainstant.R;

public class StopTimesActivity_ViewBinding implements Unbinder {

    public StopTimesActivity_ViewBinding(final StopTimesActivity target, View source) {
        target.mActionBarToolbar = Utils.findRequiredViewAsType(source, R.id.stop_times_toolbar, "field 'mActionBarToolbar'", Toolbar.class);

        // The debouncing listener drops repeated clicks that arrive in quick succession, so one
        // tap does not open the tracker twice.
        Utils.findRequiredView(source, R.id.clickable_map_area_hack, "method 'onMapClicked'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onMapClicked();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
