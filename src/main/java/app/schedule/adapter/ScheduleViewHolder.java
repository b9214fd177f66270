/*
 * Looks up one departure row's icon, time, am/pm, relative-time and destination views once, so
 * ScheduleAdapter can bind them without searching again; fuzzyTimeText may be null when the layout
 * lacks that id, and the adapter checks for that before using it.
 */
package app.schedule.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.view.VehicleIconView;

public class ScheduleViewHolder extends RecyclerView.ViewHolder {

        public VehicleIconView icon;
        public TextView timeText;
        public TextView ampmText;
        public TextView fuzzyTimeText;
        public TextView endpointText;

public ScheduleViewHolder(View v) {

        super(v);

        this.timeText = v.findViewById(R.id.schedulelist_time_text);
        this.ampmText = v.findViewById(R.id.schedulelist_timeampm_text);
        this.fuzzyTimeText = v.findViewById(R.id.schedulelist_fuzzytime_text);
        this.endpointText = v.findViewById(R.id.schedulelist_endpoint);
        this.icon = v.findViewById(R.id.schedulelist_icon);
        }
        }
