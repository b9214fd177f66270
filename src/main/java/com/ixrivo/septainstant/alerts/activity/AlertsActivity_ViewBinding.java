/*
 * Finds AlertsActivity's five views by id in the given source view and assigns them to the
 * activity's package-visible fields, which is why those fields are not private. Each lookup is
 * required, so a missing id or a view of the wrong type fails with an error that names the field.
 * unbind does nothing, so the fields keep their views.
 */
package com.ixrivo.septainstant.alerts.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnykov.fab.FloatingActionButton;
import com.ixrivo.septainstant.R;

public class AlertsActivity_ViewBinding implements Unbinder {

    public AlertsActivity_ViewBinding(AlertsActivity target, View source) {


        target.mActionBarToolbar = Utils.findRequiredViewAsType(source, R.id.alerts_toolbar, "field 'mActionBarToolbar'", Toolbar.class);
        target.fab = Utils.findRequiredViewAsType(source, R.id.alerts_add_fab, "field 'fab'", FloatingActionButton.class);
        target.alertsListView = Utils.findRequiredViewAsType(source, R.id.alerts_list, "field 'alertsListView'", ExpandableListView.class);
        target.listLoadingText = Utils.findRequiredViewAsType(source, R.id.alerts_empty_list_indicator, "field 'listLoadingText'", TextView.class);
        target.rootView = Utils.findRequiredViewAsType(source, R.id.alerts_root, "field 'rootView'", RelativeLayout.class);

    }

    @Override
    public void unbind() {
    }
}
