/*
 * Fills the fragment's package-private list and information-bar fields from the inflated layout;
 * ButterKnife.bind in StopTimesListFragment.onCreateView relies on it.
 */
package com.ixrivo.septainstant.busschedules.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixrivo.septainstant.R;

public class StopTimesListFragment_ViewBinding implements Unbinder {
  public StopTimesListFragment_ViewBinding(StopTimesListFragment target, View source) {
    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name goes into that error message.
    target.schedulesListView = Utils.findRequiredViewAsType(source, R.id.stop_times_fragment_schedules_list, "field 'schedulesListView'", RecyclerView.class);
    target.schedulesInformationBar = Utils.findRequiredViewAsType(source, R.id.stop_times_fragment_information_text, "field 'schedulesInformationBar'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
