/*
 * Wires MainActivity's views: the constructor finds each required view in source by id, casts it
 * to Spinner or Button and stores it in the matching field of target. Each of the five buttons
 * gets a ButterKnife DebouncingOnClickListener that forwards to target.onClick, so rapid repeat
 * taps are suppressed. The spinner gets no click listener. unbind does nothing, so the fields and
 * listeners stay set after it is called.
 */
package com.ixrivo.septainstant.main.activities;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixrivo.septainstant.R;

public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity_ViewBinding(final MainActivity target, View source) {


    // The description string is used only in the error ButterKnife raises when the id is missing
    // from the layout or the view has the wrong type.
    target.mFavouritesSpinner = Utils.findRequiredViewAsType(source, R.id.main_toolbar_favourites_spinner, "field 'mFavouritesSpinner'", Spinner.class);
    View view;
    view = Utils.findRequiredView(source, R.id.subway_button, "field 'mSubwayButton' and method 'onClick'");
    target.mSubwayButton = Utils.castView(view, R.id.subway_button, "field 'mSubwayButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.bus_button, "field 'mBusButton' and method 'onClick'");
    target.mBusButton = Utils.castView(view, R.id.bus_button, "field 'mBusButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rail_button, "field 'mRailButton' and method 'onClick'");
    target.mRailButton = Utils.castView(view, R.id.rail_button, "field 'mRailButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.trolley_button, "field 'mTrolleyButton' and method 'onClick'");
    target.mTrolleyButton = Utils.castView(view, R.id.trolley_button, "field 'mTrolleyButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.alert_button, "field 'mAlertButton' and method 'onClick'");
    target.mAlertButton = Utils.castView(view, R.id.alert_button, "field 'mAlertButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  /**
   * Left empty: neither the target's fields nor the click listeners are cleared.
   */
  @Override
  public void unbind() {
  }
}
