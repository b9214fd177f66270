/*
 * Holds the text and outer layout of the load-more row that ScheduleAdapter binds, and turns a tap
 * anywhere on that layout into an event-bus post, so the row reaches the loading code only through
 * the bus.
 */
package app.schedule.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.helper.SeptaApplication;

import app.placeholder.EmptyHolder;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout outerLayout;
        public TextView text;

public LoadMoreViewHolder(View v) {

        super(v);
        ButterKnife.bind(v);
        // ScheduleAdapter writes the loading, idle and no-more messages into this text.
        this.text = v.findViewById(R.id.load_more_text);
        this.outerLayout = v.findViewById(R.id.load_more_outer_layout);

        outerLayout.setOnClickListener(new LoadMoreClickListener());

        }

/**
 * Each click posts a new EmptyHolder to SeptaApplication.eventBus. The row itself changes
 * nothing here.
 */
protected class LoadMoreClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {

        SeptaApplication.eventBus.post(new EmptyHolder());
    }

}

        }
