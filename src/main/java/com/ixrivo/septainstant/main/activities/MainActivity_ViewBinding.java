package com.ixrivo.septainstant.main.activities;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.b.c_2;

import com.ixrivo.septainstant.R;

/**
 * Binds MainActivity's spinner and its five buttons from the given root view. Every button click
 * goes to MainActivity.onClick.
 */
public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity_ViewBinding(final MainActivity target, View source) {


    // The spinner gets no click handler here; loadFavourites sets its selection listener.
    target.mFavouritesSpinner = c_2.b(source, R.id.main_toolbar_favourites_spinner, "field 'mFavouritesSpinner'", Spinner.class);
    View view;
    // Each button is bound to its field and given a listener that forwards to onClick, which tells
    // the buttons apart by view id.
    view = c_2.a(source, R.id.subway_button, "field 'mSubwayButton' and method 'onClick'");
    target.mSubwayButton = c_2.a(view, R.id.subway_button, "field 'mSubwayButton'", Button.class);
    view.setOnClickListener(new butterknife.b.b_2() {
      public void a(View clicked) {
        target.onClick(clicked);
      }
    });
    view = c_2.a(source, R.id.bus_button, "field 'mBusButton' and method 'onClick'");
    target.mBusButton = c_2.a(view, R.id.bus_button, "field 'mBusButton'", Button.class);
    view.setOnClickListener(new butterknife.b.b_2() {
      public void a(View clicked) {
        target.onClick(clicked);
      }
    });
    view = c_2.a(source, R.id.rail_button, "field 'mRailButton' and method 'onClick'");
    target.mRailButton = c_2.a(view, R.id.rail_button, "field 'mRailButton'", Button.class);
    view.setOnClickListener(new butterknife.b.b_2() {
      public void a(View clicked) {
        target.onClick(clicked);
      }
    });
    view = c_2.a(source, R.id.trolley_button, "field 'mTrolleyButton' and method 'onClick'");
    target.mTrolleyButton = c_2.a(view, R.id.trolley_button, "field 'mTrolleyButton'", Button.class);
    view.setOnClickListener(new butterknife.b.b_2() {
      public void a(View clicked) {
        target.onClick(clicked);
      }
    });
    view = c_2.a(source, R.id.alert_button, "field 'mAlertButton' and method 'onClick'");
    target.mAlertButton = c_2.a(view, R.id.alert_button, "field 'mAlertButton'", Button.class);
    view.setOnClickListener(new butterknife.b.b_2() {
      public void a(View clicked) {
        target.onClick(clicked);
      }
    });
  }
}
